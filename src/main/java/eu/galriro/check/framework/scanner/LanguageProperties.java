/*
 * Builds a fixed registry at class initialization that maps each language to one
 * LanguageProperties instance holding a token factory, a statement oracle, a compiled
 * comment-trimming pattern and a C-like flag. The static block fills the map through the two
 * register overloads: one wraps a delimiter set in a new StatementOracle, the other takes a ready
 * oracle. Callers reach an instance through of(), then use it to create tokens of the language's
 * own token class, to ask for statement boundaries, or to strip comment markers from comment text
 * line by line.
 */
package eu.galriro.check.framework.scanner;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Properties for {@link ELanguage}s (a {@link IStatementOracle}, the regex used to
 * compute the comment content, whether the language is C-like and a token factory).
 */
public class LanguageProperties {

	/**
	 * Filled only by register during class initialization; a second register call for the same
	 * language would replace the earlier entry, since HashMap.put overwrites.
	 */
	private static final Map<ELanguage, LanguageProperties> LANGUAGE_PROPERTIES_MAPPING = new HashMap<>();

	/**
	 * Strips leading spaces plus a run of dashes or a slash followed by asterisks, or a trailing
	 * asterisk run with slash and spaces; for example "  -- note" becomes " note", which
	 * getCommentContent then trims to "note".
	 */
	private static final String SQL_LIKE_COMMENT_LINE_TRIM_PATTERN = "(^ *(--+|/[*]+))|([*]+/ *$)";

	static {
		// Static initializers run in textual order, so this block relies on the map field being
		// declared above it; moved above that declaration, the register calls would find the map
		// still null.
		registerCLikeLanguages();
		registerSqlLanguages();

		// Here statements end at a colon or line end, and the pattern removes a leading
		// apostrophe, so "' note" becomes "note" after trimming.
		register(ELanguage.VB, VBToken::new, CollectionUtils.asHashSet(ETokenType.COLON, ETokenType.EOL),
				"^ *'", false);
		// COBOL passes its own oracle object, so it goes through the overload that takes an oracle
		// instead of building a StatementOracle from delimiters.
		register(ELanguage.COBOL, CobolToken::new, new CobolStatementOracle(), "^ *[*/]+", false);
		// Only the first alternative is anchored; the second removes every run of asterisks or
		// double quotes anywhere in the line, so "* a \"b\"" ends up as "a b".
		register(ELanguage.ABAP, ABAPToken::new, CollectionUtils.asHashSet(ETokenType.DOT), "^ *(\"\\!)|([*\"]+)",
				false);
		// An empty regex matches only empty positions, so replaceAll changes nothing and comment
		// lines for this language are just trimmed.
		register(ELanguage.ABAP_DDIC, TextToken::new, CollectionUtils.asHashSet(ETokenType.EOL), "", false);
		register(ELanguage.ADA, AdaToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.THEN),
				"^ *--+", false);
		// Plain text splits statements at sentence punctuation and at runs of blank lines.
		register(ELanguage.TEXT, TextToken::new, CollectionUtils.asHashSet(ETokenType.DOT, ETokenType.QUESTION,
				ETokenType.EXCLAMATION, ETokenType.COLON, ETokenType.MULTIPLE_EOL), "", false);
		// XML and HANA_VIEW use the same token class, delimiters and pattern, which removes a
		// leading "<!--" run or a trailing "-->" run.
		register(ELanguage.XML, XMLToken::new, CollectionUtils.asHashSet(ETokenType.LEFT_ANGLE_BRACKET,
				ETokenType.SLASH, ETokenType.RIGHT_ANGLE_BRACKET), "(^ *<!--+)|(--+>$)", false);
		register(ELanguage.HANA_VIEW, XMLToken::new, CollectionUtils.asHashSet(ETokenType.LEFT_ANGLE_BRACKET,
				ETokenType.SLASH, ETokenType.RIGHT_ANGLE_BRACKET), "(^ *<!--+)|(--+>$)", false);
		register(ELanguage.PYTHON, PythonToken::new, CollectionUtils.asHashSet(ETokenType.EOL, ETokenType.EOF),
				"^ *#+", false);
		register(ELanguage.MATLAB, MatlabToken::new, CollectionUtils.asHashSet(ETokenType.EOL, ETokenType.SEMICOLON),
				"^ *%+", false);
		// The pattern is the one used by C-like languages, yet the flag is false, so isCLike
		// reports false for PHP.
		register(ELanguage.PHP, PHPToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", false);
		register(ELanguage.LINE, LineToken::new, CollectionUtils.asHashSet(ETokenType.EOL), "", false);
		register(ELanguage.KUBERNETES, LineToken::new, CollectionUtils.asHashSet(ETokenType.EOL), "", false);
		register(ELanguage.DELPHI, DelphiToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON),
				"(^ *([(][*]+|[{]|//+)|([*]+[)]|[}])$)", false);
		register(ELanguage.IEC61131, Iec61131Token::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.ELEMENT), "(^ *([(][*]+|//+)|([*]+[)])$)",
				false);
		register(ELanguage.FORTRAN, FortranToken::new, CollectionUtils.asHashSet(ETokenType.EOL), "^ *!+", false);
		register(ELanguage.OCAML, OCamlToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE), "", false);
		register(ELanguage.OSCRIPT, OScriptToken::new,
				CollectionUtils.asHashSet(ETokenType.EOL, ETokenType.EOF),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", false);
		register(ELanguage.SIMULINK, TextToken::new, CollectionUtils.asHashSet(ETokenType.EOL), "", false);
		register(ELanguage.JAVADOC, JavaDocToken::new, CollectionUtils.asHashSet(), "", false);
		register(ELanguage.JAVADOC_MARKDOWN, JavaDocToken::new, CollectionUtils.asHashSet(), "", false);
		register(ELanguage.ABAPDOC, AbapDocToken::new, CollectionUtils.asHashSet(), "", false);
		register(ELanguage.GO, GoToken::new,
				CollectionUtils.asHashSet(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.EOL, ETokenType.EOF), "",
				false);
		register(ELanguage.POWERSHELL, PowershellToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON,
				ETokenType.EOL, ETokenType.RBRACE), "", false);

		// TOY is flagged C-like even though it is registered outside registerCLikeLanguages.
		register(ELanguage.TOY, ToyToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);

		// Work item languages are registered last, each with its own oracle rather than a
		// delimiter set.
		registerWorkItemLanguages();
	}

	private static void registerCLikeLanguages() {
		// C-like languages have the same comment line trimming.
		register(ELanguage.JAVA, JavaToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		register(ELanguage.CPP, CPPToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		register(ELanguage.CPP_MS_CLI, CppMsCliToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		register(ELanguage.C, CToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		register(ELanguage.OPEN_CL, OpenCLToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		register(ELanguage.RUST, RustToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		// No angle bracket is trimmed after the "//" comment marker for C#.
		register(ELanguage.CS, CSToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?|[*]+(?!/)))|([*]+/$)", true);
		register(ELanguage.JAVASCRIPT, JavaScriptToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		register(ELanguage.XTEND, XtendToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.EOL),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		register(ELanguage.SWIFT, SwiftToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.EOL),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		register(ELanguage.GROOVY, GroovyToken::new,
				CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		register(ELanguage.GOSU, GosuToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.LBRACE),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		// Kotlin also ends statements at line ends and end of file, since semicolons are optional
		// there.
		register(ELanguage.KOTLIN, KotlinToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE,
				ETokenType.LBRACE, ETokenType.EOL, ETokenType.EOF), "(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)",
				true);
		// Objective-C and Objective-C++ also treat the interface, implementation and end keywords
		// as statement boundaries.
		register(ELanguage.OBJECTIVE_C, ObjectiveCToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE,
						ETokenType.LBRACE, ETokenType.EOL, ETokenType.EOF, ETokenType.INTERFACE, ETokenType.IMPLEMENTATION, ETokenType.END),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		register(ELanguage.OBJECTIVE_CPP, ObjectiveCppToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE,
						ETokenType.LBRACE, ETokenType.EOL, ETokenType.EOF, ETokenType.INTERFACE, ETokenType.IMPLEMENTATION, ETokenType.END),
				"(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
		// End-of-file token is also a statement delimiter for ABAP CDS.
		register(ELanguage.ABAP_CDS, AbapCdsToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE,
						ETokenType.LBRACE, ETokenType.EOF), "(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)",
						true);
		register(ELanguage.DART, DartToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.RBRACE,
				ETokenType.LBRACE), "(^[ \\t]*(/[*]+\\!?\\<?|//+\\!?\\<?|[*]+(?!/)))|([*]+/$)", true);
	}

	/**
	 * All four SQL dialects share the constant trim pattern and are not flagged C-like; they
	 * differ only in whether end of file also ends a statement.
	 */
	private static void registerSqlLanguages() {
		// SQL-like languages have the same comment line trimming.
		register(ELanguage.PLSQL, PLSQLToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON),
				SQL_LIKE_COMMENT_LINE_TRIM_PATTERN, false);
		register(ELanguage.TSQL, TSQLToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.EOF),
				SQL_LIKE_COMMENT_LINE_TRIM_PATTERN, false);
		register(ELanguage.SQLSCRIPT, HanaSQLScriptToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON),
				SQL_LIKE_COMMENT_LINE_TRIM_PATTERN, false);
		register(ELanguage.ESQL, ESQLToken::new, CollectionUtils.asHashSet(ETokenType.SEMICOLON, ETokenType.EOF),
				SQL_LIKE_COMMENT_LINE_TRIM_PATTERN, false);
	}

	private static void registerWorkItemLanguages() {
		// Each work item language gets its own new WorkItemStatementOracle instance rather than
		// sharing one.
		register(ELanguage.NL_REQUIREMENTS, NLRequirementToken::new, new WorkItemStatementOracle(), "", false);
		register(ELanguage.NL_TESTS, NLTestToken::new, new WorkItemStatementOracle(), "", false);
		register(ELanguage.NL_ISSUES, NLIssueToken::new, new WorkItemStatementOracle(), "", false);
	}

	/**
	 * Delimiter-based overload: wraps the given set in a fresh StatementOracle per language.
	 */
	private static void register(ELanguage language, ITokenFactory tokenFactory,
			Set<ETokenType> statementDelimiters, String commentTrimLineRegex, boolean cLike) {
		// The constructor compiles the regex, so an invalid pattern here would throw during class
		// initialization and make the whole class unusable.
		LANGUAGE_PROPERTIES_MAPPING.put(language, new LanguageProperties(tokenFactory,
				new StatementOracle(statementDelimiters), commentTrimLineRegex, cLike));
	}

	private static void register(ELanguage language, ITokenFactory tokenFactory,
			IStatementOracle oracle, String commentTrimLineRegex, boolean cLike) {
		LANGUAGE_PROPERTIES_MAPPING.put(language,
				new LanguageProperties(tokenFactory, oracle, commentTrimLineRegex, cLike));
	}

	/** Returns the {@link LanguageProperties} for the given language. */
	public static LanguageProperties of(ELanguage language) {
		// A language for which no register call exists yields null here, so callers must handle a
		// missing entry.
		return LANGUAGE_PROPERTIES_MAPPING.get(language);
	}

	/** Statement oracle for this language. */
	private final IStatementOracle statementOracle;
	/** Pattern used for cleaning up comment lines. */
	private final Pattern commentLineTrimPattern;
	/** Indicates this is a C-like language. */
	private final boolean cLike;
	/** Token factory for this language. */
	private final ITokenFactory tokenFactory;

	/** Constructor. */
	private LanguageProperties(ITokenFactory tokenFactory,
			IStatementOracle statementOracle, String commentTrimLineRegex, boolean cLike) {
		this.statementOracle = statementOracle;
		// Compiled once per language and reused by every getCommentContent call.
		this.commentLineTrimPattern = Pattern.compile(commentTrimLineRegex);
		this.cLike = cLike;
		this.tokenFactory = tokenFactory;
	}

	/** Returns the statement oracle for this language. */
	public IStatementOracle getStatementOracle() {
		return statementOracle;
	}

	/**
	 * Takes comment text with multiple lines and returns the respective content.
	 * Subsequent lines are concatenated using newline separation. Language-specific
	 * comment markers are removed from the content. Leading and trailing whitespace
	 * is removed for each line.
	 */
	public String getCommentContent(String commentText) {
		StringBuilder content = new StringBuilder();
		for (String line : StringUtils.splitLinesAsList(commentText)) {
			if (content.length() > 0) {
				content.append(StringUtils.LINE_SEPARATOR);
			}
			// Marker removal runs before trim, so whitespace left between the marker and the text
			// is removed too.
			content.append(commentLineTrimPattern.matcher(line).replaceAll("").trim());
		}
		return content.toString();
	}

	/** Whether this is a C-like language. */
	public boolean isCLike() {
		return cLike;
	}

	/**
	 * Creates a new token of the correct class such that it never needs to be cast.
	 */
	public IToken createToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Delegates to the constructor reference given at registration, so the returned token
		// already has the language's own token class.
		return tokenFactory.create(type, offset, lineNumber, text, originId);
	}

	/**
	 * A token factory which creates a new token of the correct class such that it never needs to be cast.
	 */
	@FunctionalInterface
	private static interface ITokenFactory {

		/** Creates a new token of the appropriate type. For details, see {@link IToken}. */
		public IToken create(ETokenType type, int offset, int lineNumber, String text, String originId);
	}
}
