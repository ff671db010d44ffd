/*
 * Maps a language to a fresh scanner and runs it over the whole text, returning that scanner's
 * token list. Some scanner classes serve several languages and receive the language to tell them
 * apart; languages not listed fail with an exception before any scanning.
 */
package eu.galriro.check.framework.scanner;

import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Entry point for scanning text into tokens. */
public final class ScannerUtils {

	/**
	 * Throws so that the utility class never gets an instance, not even through reflection.
	 */
	private ScannerUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Scans the text of the given language into a new, modifiable list of tokens that carry the given origin id.
	 * Offsets and line numbers are relative to the text. Languages without a scanner so far throw an
	 * {@link UnsupportedOperationException}.
	 */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		// Each call builds a new scanner, so position, line count and tokens are never shared
		// between calls.
		ScannerBase scanner = switch (language) {
		case JAVA -> new JavaScanner(text, originId);
		case PYTHON -> new PythonScanner(text, originId);
		case SWIFT -> new SwiftScanner(text, originId);
		case GOSU -> new GosuScanner(text, originId);
		case RUST -> new RustScanner(text, originId);
		case GROOVY -> new GroovyScanner(text, originId);
		case XTEND -> new XtendScanner(text, originId);
		case PLSQL -> new PlsqlScanner(text, originId);
		// SqlDialectScanner picks its word map from the language, and only T-SQL gets bracketed
		// names and "@"/"#" identifiers.
		case ESQL, TSQL, SQLSCRIPT -> new SqlDialectScanner(text, language, originId);
		case XML, HANA_VIEW -> new XmlScanner(text, language, originId);
		case LINE -> new LineScanner(text, originId);
		case CS -> new CsScanner(text, originId);
		case JAVASCRIPT -> new JavaScriptScanner(text, originId);
		case PHP -> new PhpScanner(text, originId);
		case KOTLIN -> new KotlinScanner(text, originId);
		case GO -> new GoScanner(text, originId);
		case C, CPP, CPP_MS_CLI, OBJECTIVE_C, OBJECTIVE_CPP, OPEN_CL -> new CScanner(text, language, originId);
		// The Javadoc and ABAPDoc cases share one scanner class, differing in the tag token type
		// and the last flag.
		case JAVADOC, JAVADOC_MARKDOWN -> new DocCommentScanner(text, language, originId, ETokenType.JAVADOC_TAG, true);
		case ABAP -> new ABAPScanner(text, originId);
		case ABAP_CDS -> new AbapCdsScanner(text, originId);
		case ADA -> new AdaScanner(text, originId);
		case DELPHI -> new DelphiScanner(text, originId);
		case OSCRIPT -> new OScriptScanner(text, originId);
		case MATLAB -> new MatlabScanner(text, originId);
		case FORTRAN -> new FortranScanner(text, originId);
		case IEC61131 -> new Iec61131Scanner(text, originId);
		case VB -> new VbScanner(text, originId);
		case COBOL -> new CobolScanner(text, originId);
		case OCAML -> new OCamlScanner(text, originId);
		case ABAPDOC -> new DocCommentScanner(text, language, originId, ETokenType.ABAPDOC_TAG, false);
		case TEXT, NL_REQUIREMENTS, NL_TESTS, NL_ISSUES -> new TextScanner(text, language, originId);
		default -> throw new UnsupportedOperationException(
				"No scanner for " + language.getReadableName() + " is available yet.");
		};
		// scan() loops until the position reaches the text length, so empty text gives an empty
		// list.
		return scanner.scan();
	}
}
