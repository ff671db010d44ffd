/*
 * Picks a shallow parser by language, runs it over a file's tokens and returns the top-level
 * entities it builds. `parse` is the only public method, and each branch returns at once. Most
 * languages go to their own parser class, and C and the SQL dialects go to one class shared by
 * several language values. Line-based text and work items get their entities from the two private
 * helpers below, which wrap the token list and build flat, childless entities. Any other language
 * ends in an UnsupportedOperationException.
 */
package eu.galriro.check.framework.shallowparser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser;
import eu.galriro.check.framework.shallowparser.languages.abap_cds.AbapCdsShallowParser;
import eu.galriro.check.framework.shallowparser.languages.ada.AdaShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cobol.CobolShallowParser;
import eu.galriro.check.framework.shallowparser.languages.delphi.DelphiShallowParser;
import eu.galriro.check.framework.shallowparser.languages.fortran.FortranShallowParser;
import eu.galriro.check.framework.shallowparser.languages.iec61131.Iec61131ShallowParser;
import eu.galriro.check.framework.shallowparser.languages.matlab.MatlabShallowParser;
import eu.galriro.check.framework.shallowparser.languages.ocaml.OCamlShallowParser;
import eu.galriro.check.framework.shallowparser.languages.oscript.OScriptShallowParser;
import eu.galriro.check.framework.shallowparser.languages.vb.VbShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cs.CsShallowParser;
import eu.galriro.check.framework.shallowparser.languages.go.GoShallowParser;
import eu.galriro.check.framework.shallowparser.languages.gosu.GosuShallowParser;
import eu.galriro.check.framework.shallowparser.languages.groovy.GroovyShallowParser;
import eu.galriro.check.framework.shallowparser.languages.java.JavaShallowParser;
import eu.galriro.check.framework.shallowparser.languages.javascript.JavaScriptShallowParser;
import eu.galriro.check.framework.shallowparser.languages.kotlin.KotlinShallowParser;
import eu.galriro.check.framework.shallowparser.languages.php.PhpShallowParser;
import eu.galriro.check.framework.shallowparser.languages.plsql.PlsqlShallowParser;
import eu.galriro.check.framework.shallowparser.languages.python.PythonShallowParser;
import eu.galriro.check.framework.shallowparser.languages.rust.RustShallowParser;
import eu.galriro.check.framework.shallowparser.languages.sql.SqlDialectShallowParser;
import eu.galriro.check.framework.shallowparser.languages.swift.SwiftShallowParser;
import eu.galriro.check.framework.shallowparser.languages.xml.XmlShallowParser;
import eu.galriro.check.framework.shallowparser.languages.xtend.XtendShallowParser;

/** Entry point for shallow parsing the tokens of a file. */
public final class ShallowParserFactory {

	/**
	 * The class holds only static methods, so the constructor is private.
	 */
	private ShallowParserFactory() {
		// Throwing as well stops instantiation that gets past the private modifier, such as
		// through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the tokens of a file of the given language and returns its top-level entities (to be wrapped in a
	 * {@link eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity}). Comment tokens are dropped: the
	 * entities refer to the remaining tokens. Languages without a shallow parser so far throw an
	 * {@link UnsupportedOperationException}.
	 */
	public static List<ShallowEntity> parse(List<IToken> tokens, ELanguage language) {
		// No language value appears in more than one branch, so the order of these checks does not
		// change the result.
		if (language == ELanguage.JAVA) {
			return new JavaShallowParser(tokens).parse();
		}
		// The five C-family language values all share one parser.
		if (EnumSet.of(ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP)
				.contains(language)) {
			return new CppShallowParser(tokens).parse();
		}
		if (language == ELanguage.PLSQL) {
			return new PlsqlShallowParser(tokens).parse();
		}
		// One parser class serves these three dialects, so it is handed the language to tell them
		// apart.
		if (EnumSet.of(ELanguage.ESQL, ELanguage.TSQL, ELanguage.SQLSCRIPT).contains(language)) {
			return new SqlDialectShallowParser(tokens, language).parse();
		}
		// HANA views are parsed as XML.
		if (language == ELanguage.XML || language == ELanguage.HANA_VIEW) {
			return new XmlShallowParser(tokens).parse();
		}
		// Line-based text needs no parser class; each line becomes a flat statement, see
		// parseLines.
		if (language == ELanguage.LINE) {
			return parseLines(tokens);
		}
		if (language == ELanguage.SWIFT) {
			return new SwiftShallowParser(tokens).parse();
		}
		if (language == ELanguage.GOSU) {
			return new GosuShallowParser(tokens).parse();
		}
		if (language == ELanguage.CS) {
			return new CsShallowParser(tokens).parse();
		}
		if (language == ELanguage.PYTHON) {
			return new PythonShallowParser(tokens).parse();
		}
		if (language == ELanguage.JAVASCRIPT) {
			return new JavaScriptShallowParser(tokens).parse();
		}
		if (language == ELanguage.PHP) {
			return new PhpShallowParser(tokens).parse();
		}
		if (language == ELanguage.KOTLIN) {
			return new KotlinShallowParser(tokens).parse();
		}
		if (language == ELanguage.GO) {
			return new GoShallowParser(tokens).parse();
		}
		if (language == ELanguage.RUST) {
			return new RustShallowParser(tokens).parse();
		}
		if (language == ELanguage.GROOVY) {
			return new GroovyShallowParser(tokens).parse();
		}
		if (language == ELanguage.XTEND) {
			return new XtendShallowParser(tokens).parse();
		}
		if (language == ELanguage.ABAP) {
			return new AbapShallowParser(tokens).parse();
		}
		if (language == ELanguage.ABAP_CDS) {
			return new AbapCdsShallowParser(tokens).parse();
		}
		if (language == ELanguage.ADA) {
			return new AdaShallowParser(tokens).parse();
		}
		if (language == ELanguage.DELPHI) {
			return new DelphiShallowParser(tokens).parse();
		}
		if (language == ELanguage.OSCRIPT) {
			return new OScriptShallowParser(tokens).parse();
		}
		if (language == ELanguage.MATLAB) {
			return new MatlabShallowParser(tokens).parse();
		}
		if (language == ELanguage.FORTRAN) {
			return new FortranShallowParser(tokens).parse();
		}
		if (language == ELanguage.IEC61131) {
			return new Iec61131ShallowParser(tokens).parse();
		}
		if (language == ELanguage.VB) {
			return new VbShallowParser(tokens).parse();
		}
		if (language == ELanguage.COBOL) {
			return new CobolShallowParser(tokens).parse();
		}
		if (language == ELanguage.OCAML) {
			return new OCamlShallowParser(tokens).parse();
		}
		// The three natural-language kinds are all handled as a single work-item entity, see
		// parseWorkItem.
		if (EnumSet.of(ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS, ELanguage.NL_ISSUES).contains(language)) {
			return parseWorkItem(tokens);
		}
		// The error names the language through getReadableName; a null language matches no branch
		// above and reaches this call.
		throw new UnsupportedOperationException("No shallow parser for " + language.getReadableName()
				+ " is available yet.");
	}

	/**
	 * Each line of line-based text with words is one {@link EShallowEntityType#STATEMENT} "line" of its words and the
	 * {@link ETokenType#EOL} that ends it.
	 */
	private static List<ShallowEntity> parseLines(List<IToken> tokens) {
		// The list is wrapped once so that all line entities share it, and their indices refer to
		// it.
		UnmodifiableList<IToken> fileTokens = CollectionUtils.asUnmodifiable(tokens);
		List<ShallowEntity> lines = new ArrayList<>();
		// Start index of the line being collected; it moves just past each line end.
		int start = 0;
		for (int i = 0; i < tokens.size(); i++) {
			// A line closes at an EOL token or at the last token, whichever comes first.
			boolean lineEnd = tokens.get(i).getType() == ETokenType.EOL;
			if (lineEnd || i + 1 == tokens.size()) {
				// This skips a line made only of its EOL, but keeps a trailing line without EOL
				// even if it has one token. For example, tokens [w, w, EOL, EOL, w] give lines
				// [0,3) and [4,5), and the lone EOL at index 3 gives none.
				if (i > start || !lineEnd) {
					// The end i + 1 keeps the EOL inside the line. Each line is marked completed
					// and not continued, with no name and no children.
					lines.add(new ShallowEntity(EShallowEntityType.STATEMENT, "line", null, fileTokens, start, i + 1,
							List.of(), true, false));
				}
				// The next line starts after this one, even when a lone EOL was skipped.
				start = i + 1;
			}
		}
		// An empty token list never enters the loop, so it yields an empty list.
		return lines;
	}

	/** The text of a work item is one {@link EShallowEntityType#TYPE} entity of all its tokens (none if it is empty). */
	private static List<ShallowEntity> parseWorkItem(List<IToken> tokens) {
		// Without this check an empty entity would be built whose line and offset lookups would
		// index an empty token list.
		if (tokens.isEmpty()) {
			return List.of();
		}
		// The single entity spans the whole token range [0, size) and has no children, so callers
		// see no inner structure of a work item.
		return List.of(new ShallowEntity(EShallowEntityType.TYPE, "work item", null,
				CollectionUtils.asUnmodifiable(tokens), 0, tokens.size(), List.of(), true, false));
	}
}
