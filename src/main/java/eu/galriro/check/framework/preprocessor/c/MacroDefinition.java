package eu.galriro.check.framework.preprocessor.c;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.js_export.ExportAsType;
import org.conqat.lib.commons.js_export.ExportToTypeScript;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.test.IndexValueClass;

/**
 * Contains the parsed definition of a macro.
 */
@ExportToTypeScript
@IndexValueClass
public class MacroDefinition implements Serializable {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * True if the text could be a macro name (and therefore a token).
	 */
	public static boolean textCouldBeMacroName(String text) {
		// Only the first character is checked, and only against ASCII letters and '_'. An empty
		// text is never a name, while "a-b" still passes.
		if (text.isEmpty()) {
			return false;
		}
		char first = text.charAt(0);
		return (first >= 'A' && first <= 'Z') || (first >= 'a' && first <= 'z') || first == '_';
	}

	/**
	 * Pattern for no valid identifier character (in C, only letters, numbers, and '_')
	 */
	private final static Pattern NO_CPP_IDENTIFIER_CHAR_PATTERN = Pattern.compile("[^A-Za-z0-9_]");

	/**
	 * Pattern that matches the "#define" directive including the end of the directive but not the name.
	 */
	private final static Pattern DEFINE_PATTERN = Pattern.compile("#\\s*define\\s+", Pattern.CASE_INSENSITIVE);

	/**
	 * The beginning of the "#define" directive that always matches the correct definition.
	 */
	public final static String DEFINE_DIRECTIVE_BEGIN = "#define ";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name of the macro.
	 */
	@JsonProperty("macroName")
	public final String macroName;

	/**
	 * The tokens of the replacement list. May be empty. Newlines in between tokens are indicated by the token offsets.
	 * Newlines spanned by a token (e.g. multi-line comments) are not included.
	 */
	@JsonProperty("replacementList")
	public final @ExportAsType("Array<{offset: number, lineNumber: number, text: string, originId: string}>") List<IToken> replacementList;

	/**
	 * True if the macro is a function.
	 */
	@JsonProperty("isFunctionMacro")
	public final boolean isFunctionMacro;

	/**
	 * The parameter names in case the macro is a function. May be empty, if the parameter list is empty. If the last
	 * parameter is an unnamed variadic parameter ('...'), it is named '__VA_ARGS__'.
	 */
	@JsonProperty("parameterNames")
	public final UnmodifiableList<String> parameterNames;

	/**
	 * True, if the macro is a variadic function. Always false for macros, that are not functions.
	 */
	@JsonProperty("hasVariadicParameter")
	public final boolean hasVariadicParameter;

	/**
	 * The declaration location of the macro. May be null.
	 */
	@JsonProperty("macroDeclarationLocation")
	public final TextRegionLocation macroDeclarationLocation;

	/** True if the macro may not be redefined or undefined */
	@JsonProperty("isImmutable")
	public final boolean isImmutable;

	/**
	 * Creates a macro definition. The source code location may be null.
	 *
	 * @param macroName
	 * 		The name of the macro.
	 * @param macroContentText
	 * 		The macro content (replacement list) as a String in the same way it is written after the macro name in the
	 * 		#define directive.
	 * @param language
	 * 		The language of the macro.
	 * @param isImmutable
	 * 		true, if the macro may not be redefined or undefined
	 */
	private MacroDefinition(String macroName, String macroContentText, boolean isFunctionMacro,
							List<String> parameterNames, boolean hasVariadicParameter,
							TextRegionLocation macroDeclarationLocation, ELanguage language, boolean isImmutable) {
		// The name is never null; content without any non-comment token gets the empty name.
		this.macroName = Objects.requireNonNull(macroName);
		this.isImmutable = isImmutable;
		this.replacementList = scanAndFixStringificationTokens(macroContentText, parameterNames, language);
		this.isFunctionMacro = isFunctionMacro;
		this.parameterNames = CollectionUtils.asUnmodifiable(parameterNames);
		this.hasVariadicParameter = hasVariadicParameter;
		this.macroDeclarationLocation = macroDeclarationLocation;
	}

	/**
	 * Scans the replacement list in macroContentText and fixes the scanning of stringification tokens, i.e. tokens
	 * that start with a hash followed by a parameter name, but whose text extends beyond the parameter name.
	 */
	private static List<IToken> scanAndFixStringificationTokens(String macroContentText, List<String> parameterNames,
																ELanguage language) {
		// Empty content yields an immutable empty list; every other result is a fresh ArrayList.
		if (macroContentText.isEmpty()) {
			return Collections.emptyList();
		}
		List<IToken> replacementTokens = new ArrayList<>();

		macroContentText = removeMultilineCommentsAfterStringificationHash(macroContentText);

		List<IToken> preliminaryTokens = ScannerUtils.getTokens(macroContentText, language, "##macro##");
		for (IToken token : preliminaryTokens) {
			if (isStringificationToken(token, parameterNames)) {
				replacementTokens.addAll(fixStringificationScanning(token, parameterNames, language));
			} else {
				replacementTokens.add(token);
			}
		}

		return replacementTokens;
	}

	/**
	 * Removes any terminated multiline comments (and whitespace) that are written in between a stringification hash
	 * and the following text, so that the hash is directly followed by the parameter name.
	 *
	 * @see #isStringificationToken(IToken, List)
	 */
	private static String removeMultilineCommentsAfterStringificationHash(String macroContentText) {
		String preliminaryText = macroContentText;
		// The text is rewritten inside the loop, so the length bound is re-read on each pass and i
		// continues in the shortened text.
		for (int i = 0; i < preliminaryText.length(); i++) {
			if (preliminaryText.charAt(i) == '#' && preliminaryText.length() > i + 4 && !preliminaryText.startsWith("##", i)) {
				String remainderText = preliminaryText.substring(skipMultilineCommentsAndWhitespace(preliminaryText, i + 1));
				// Ensure that the stringification hash does not merge with another stringification hash
				if (remainderText.startsWith("#")) {
					preliminaryText = preliminaryText.substring(0, i + 1) + " " + remainderText;
				} else {
					preliminaryText = preliminaryText.substring(0, i + 1) + remainderText;
				}
			}
		}
		return preliminaryText;
	}

	/**
	 * Parses the macro definition if the macro is defined using a #define directive. The parameter macroContentText is
	 * the definition without the directive; e.g. "FOO(a, b) ((a)+(b))".
	 *
	 * @param macroContentText
	 * 		The text of the definition (e.g. "FOO(a, b) (a+b)", zero or more '\\\n' sequences must be included in
	 * 		case of a multiline macro definition).
	 * @param macroDeclarationLocation
	 * 		The declaration location of the macro or null if unknown.
	 * @param isImmutable
	 * 		True if the macro may not be redefined or undefined
	 */
	public static MacroDefinition parseMacroDefinition(String macroContentText, TextRegionLocation macroDeclarationLocation,
													   ELanguage language, boolean isImmutable) {
		try {
			// All offsets computed later refer to this normalized text. Line continuations and
			// tabs become single spaces, so a definition spread over continued lines is scanned as
			// one line.
			macroContentText = macroContentText.replace("\\\n", " ").replace("\t", " ").trim();

			List<IToken> definitionTokens = CPreprocessingUtils.scanMacroContent(macroContentText, language);

			List<IToken> definitionTokensWithoutComments = CollectionUtils.filter(definitionTokens,
					token -> !TokenUtils.isCommentToken(token));

			// Empty or comment-only content still yields a definition, with the empty name and no
			// replacement list, rather than failing.
			if (definitionTokensWithoutComments.isEmpty()) {
				String locationString = macroDeclarationLocation == null ? "unknown location"
						: macroDeclarationLocation.toLocationString();
				LOGGER.warn("Empty macro definition: " + macroContentText + " at " + locationString
						+ ". Ignoring this define.");
				return new MacroDefinition("", "", false,
						Collections.emptyList(), false, macroDeclarationLocation, language, isImmutable);
			}

			IToken macroNameToken = definitionTokensWithoutComments.get(0);
			// A lone name such as "DEBUG" is an object macro with an empty replacement list.
			if (definitionTokensWithoutComments.size() == 1) {
				return new MacroDefinition(macroNameToken.getText(), "", false,
						Collections.emptyList(), false, macroDeclarationLocation, language, isImmutable);
			}

			// Only a parenthesis starting right after the name's last character makes a function
			// macro. "F(x) x" takes parameter x, while "F (x) x" is an object macro whose
			// replacement list is "(x) x".
			boolean isFunctionMacro = definitionTokensWithoutComments.get(1).getType() == ETokenType.LPAREN
					&& definitionTokensWithoutComments.get(1).getOffset() == macroNameToken.getEndOffset() + 1;

			if (isFunctionMacro) {
				return parseFunctionMacroDefinition(macroContentText, definitionTokensWithoutComments,
						macroDeclarationLocation, language, isImmutable);
			} else {
				return parseObjectMacro(definitionTokens, definitionTokensWithoutComments, macroDeclarationLocation,
						language, isImmutable);
			}
		} catch (AssertionError e) {
			// Adds the error context (macro definition)
			throw new AssertionError("Error while parsing macro: " + macroContentText, e);
		}
	}

	/**
	 * {@link #parseMacroDefinition(String, TextRegionLocation, ELanguage, boolean)}, with isImmutable false
	 */
	public static MacroDefinition parseMacroDefinition(String macroContentText, TextRegionLocation macroDeclarationLocation,
													   ELanguage language) {
		return parseMacroDefinition(macroContentText, macroDeclarationLocation, language, false);
	}

	private static MacroDefinition parseObjectMacro(List<IToken> definitionTokens,
													List<IToken> definitionTokensWithoutComments,
													TextRegionLocation macroDeclarationLocation, ELanguage language,
													boolean isImmutable) {
		// The replacement list is cut from the token list that includes comments. Comments inside
		// it are kept, but comments between the name and the first replacement token are dropped.
		int replacementListStartIndex = 1;

		List<IToken> replacementList = Collections.emptyList();
		// might be a macro without replacement list
		if (replacementListStartIndex < definitionTokensWithoutComments.size()) {
			// taken from the tokens including comments
			replacementList = definitionTokens.subList(definitionTokens.indexOf(
					definitionTokensWithoutComments.get(replacementListStartIndex)), definitionTokens.size());
		}

		IToken macroNameToken = definitionTokensWithoutComments.get(0);
		// The tokens are turned back into text because the constructor scans the replacement list
		// again to fix stringification tokens.
		return new MacroDefinition(macroNameToken.getText(), rebuildTextFromTokens(replacementList), false,
				Collections.emptyList(), false, macroDeclarationLocation, language, isImmutable);
	}

	private static MacroDefinition parseFunctionMacroDefinition(String macroDeclaration,
																List<IToken> definitionTokensWithoutComments,
																TextRegionLocation macroDeclarationLocation,
																ELanguage language, boolean isImmutable) {

		// The search starts at index 2, the first token after the opening parenthesis.
		int parameterListEndIndex = TokenStreamUtils.findMatchingClosingToken(definitionTokensWithoutComments, 2,
				ETokenType.LPAREN, ETokenType.RPAREN);
		CCSMAssert.isTrue(parameterListEndIndex > 0, "Did not find closing parenthesis in function macro definition.");

		String replacementList = "";
		// The replacement list is the raw text after ")", so its spacing and comments are kept.
		// For "FOO(a, b) ((a)+(b))" it is " ((a)+(b))". The offset is valid only because
		// macroDeclaration is the same normalized text that was scanned.
		replacementList = macroDeclaration.substring(definitionTokensWithoutComments.get(parameterListEndIndex)
				.getOffset() + 1);

		// Indices 2 up to the closing index exclude both parentheses.
		Pair<List<String>, Boolean> parameterInfo = parseParameterList(
				definitionTokensWithoutComments.subList(2, parameterListEndIndex));

		List<String> parameterNames = parameterInfo.getFirst();
		boolean hasVariadicParameter = parameterInfo.getSecond();

		IToken macroNameToken = definitionTokensWithoutComments.get(0);
		return new MacroDefinition(macroNameToken.getText(), replacementList,
				true, parameterNames, hasVariadicParameter, macroDeclarationLocation, language, isImmutable);
	}

	private static Pair<List<String>, Boolean> parseParameterList(List<IToken> parameterList) {

		boolean hasVariadicParameter = false;

		// Each comma-separated group is collapsed into one name by concatenating its token texts.
		// Commas inside nested parentheses do not split.
		List<String> parameterNames = CollectionUtils.map(eu.galriro.check.framework.shallowparser.TokenStreamUtils
						.splitWithNesting(parameterList, ETokenType.COMMA, ETokenType.LPAREN, ETokenType.RPAREN),
				TokenStreamTextUtils::concatTokenTexts);

		// Remove empty parameters in case of multiple commas in a row
		parameterNames.removeIf(String::isEmpty);

		// A named variadic parameter "args..." becomes "args", and an unnamed "..." becomes
		// "__VA_ARGS__". Either way the variadic flag is set, and toString reverses this mapping.
		if (!parameterNames.isEmpty() && CollectionUtils.getLast(parameterNames).endsWith("...")) {
			hasVariadicParameter = true;
			String variadicParameterName = CollectionUtils.getLast(parameterNames);
			if (variadicParameterName.equals("...")) {
				// The last parameter solely consists of '...'
				parameterNames.set(parameterNames.size() - 1, "__VA_ARGS__");
			} else {
				parameterNames.set(parameterNames.size() - 1,
						variadicParameterName.substring(0, variadicParameterName.length() - 3));
			}
		}
		return new Pair<>(parameterNames, hasVariadicParameter);
	}

	/**
	 * Returns true if the token is a stringification token, i.e. a single hash followed by a parameter name.
	 *
	 * @param token
	 * 		The token to check; whitespace between the '#' and the parameter name is ignored
	 */
	public static boolean isStringificationToken(IToken token, List<String> parameterNames) {
		String tokenText = token.getText();
		// A lone "#" and the "##" paste operator are not stringification.
		if (!tokenText.startsWith("#") || tokenText.startsWith("##") || tokenText.length() <= 1) {
			return false;
		}

		tokenText = tokenText.substring(1).trim();

		// Starts with a '#'. Check, if the remainder starts with a parameter name that is not followed by further
		// identifier characters (digits, letters or underscores)
		for (String parameterName : parameterNames) {
			// The parameter name must not be followed by another identifier character. With
			// parameter "a", "#a" and "#a+1" match but "#ab" does not. The first matching
			// parameter decides.
			if (tokenText.startsWith(parameterName)) {
				if (tokenText.length() == parameterName.length()) {
					return true;
				}
				char nextChar = tokenText.charAt(parameterName.length());

				if (!Character.isLetter(nextChar) && !Character.isDigit(nextChar) && nextChar != '_') {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Skips multiline comments and whitespace in the given text.
	 *
	 * @param tokenText
	 * 		The text of the token potentially containing comments
	 * @param startIndex
	 * 		The index to start at within the text
	 * @return The index after the comments and the following whitespace (if any) or - in case of an unterminated comment -
	 * the index of the unterminated comment start, i.e. the index of '/'
	 */
	private static int skipMultilineCommentsAndWhitespace(String tokenText, int startIndex) {
		int currentIndex = startIndex;
		currentIndex = findNextNonWhitespaceIndex(tokenText, currentIndex);

		// Each terminated comment is skipped together with the whitespace after it. An
		// unterminated one stops the scan at its "/".
		while (tokenText.startsWith("/*", currentIndex)) {
			int indexOfCommentClosing = tokenText.indexOf("*/", currentIndex + 2);
			if (indexOfCommentClosing == -1) {
				return currentIndex;
			}
			currentIndex = indexOfCommentClosing + 2;
			currentIndex = findNextNonWhitespaceIndex(tokenText, currentIndex);
		}
		currentIndex = findNextNonWhitespaceIndex(tokenText, currentIndex);
		return currentIndex;
	}

	/**
	 * Finds the next index in tokenText from start which is not a whitespace within tokenText, but not larger than the
	 * length of tokenText
	 */
	private static int findNextNonWhitespaceIndex(String tokenText, int start) {
		// The result never exceeds the text length, so callers can pass it to substring.
		while (tokenText.length() > start && Character.isWhitespace(tokenText.charAt(start))) {
			start++;
		}
		return start;
	}

	/**
	 * Fixes the scanning of a stringification token whose text continues after the parameter name following the
	 * stringification hash.
	 *
	 * @param token
	 * 		The stringification token with potentially wrong scanning
	 * @param parameterNames
	 * 		The parameter names
	 */
	private static List<? extends IToken> fixStringificationScanning(IToken token, List<String> parameterNames,
																	 ELanguage language) {

		List<IToken> result = new ArrayList<>();
		Deque<IToken> tokensToFix = new ArrayDeque<>(Collections.singletonList(token));

		// Each split removes at least the hash and the parameter name from the queued text, so the
		// loop ends.
		while (!tokensToFix.isEmpty()) {
			IToken currentToken = tokensToFix.poll();
			if (!isStringificationToken(currentToken, parameterNames)) {
				result.add(currentToken);
				continue;
			}
			String text = currentToken.getText();
			// Skip the stringification hash and following spaces
			int indexOfNonWhitespace = 1;
			// Only spaces are skipped here, since parseMacroDefinition has already turned tabs
			// into spaces.
			while (indexOfNonWhitespace < text.length() && text.charAt(indexOfNonWhitespace) == ' ') {
				indexOfNonWhitespace++;
			}
			// find the next char, which is not a C/C++ identifier char, i.e. the next char, which cannot be part of a
			// parameter name
			int indexOfNonIdentifierChar = StringUtils.indexOfMatch(text.substring(indexOfNonWhitespace),
					NO_CPP_IDENTIFIER_CHAR_PATTERN) + indexOfNonWhitespace;

			// A negative match index means no non-identifier character follows, so the token is
			// already just the hash and the name.
			if (indexOfNonIdentifierChar < indexOfNonWhitespace) {
				result.add(currentToken);
				continue;
			}
			// the substring before the index is a stringification token,
			// the rest must be tokenized normally (but may contain stringification tokens again)
			result.add(CPreprocessingUtils.scanMacroContent(text.substring(0, indexOfNonIdentifierChar),
					language).get(0));

			CPreprocessingUtils.scanMacroContent(text.substring(indexOfNonIdentifierChar),
					language).forEach(tokensToFix::add);
		}
		return result;
	}

	/**
	 * Returns the names of all parameters of this macro that occur within the replacement tokens.
	 */
	public List<String> getParametersThatRequireExpansion() {
		// Only tokens whose whole text equals a parameter count, so a parameter used only as "#a"
		// is not returned. Names keep the order of their first occurrence, without duplicates.
		return replacementList.stream().map(IToken::getText).filter(parameterNames::contains).distinct()
				.collect(Collectors.toList());
	}

	@Override
	public String toString() {
		if (isFunctionMacro) {
			String parameterList = "";
			for (int i = 0; i < parameterNames.size(); i++) {
				if (i != 0) {
					parameterList += ", ";
				}

				String parameter = parameterNames.get(i);
				boolean isLastAndVariadicParameter = hasVariadicParameter && i == parameterNames.size() - 1;

				if (isLastAndVariadicParameter && parameter.equals("__VA_ARGS__")) {
					// '...', if the variadic parameter is unnamed
					parameterList += "...";
				} else if (isLastAndVariadicParameter) {
					parameterList += parameter + "...";
				} else {
					parameterList += parameter;
				}
			}
			return DEFINE_DIRECTIVE_BEGIN + macroName + "(" + parameterList + ") "
					+ rebuildTextFromTokens(replacementList);
		} else {
			return DEFINE_DIRECTIVE_BEGIN + macroName + " " + rebuildTextFromTokens(replacementList);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MacroDefinition that = (MacroDefinition) o;
		// isImmutable is not part of equality, so definitions that differ only in it are equal and
		// hash alike.
		return isFunctionMacro == that.isFunctionMacro && hasVariadicParameter == that.hasVariadicParameter &&
				macroName.equals(that.macroName) && replacementList.equals(that.replacementList) &&
				parameterNames.equals(that.parameterNames) &&
				Objects.equals(macroDeclarationLocation, that.macroDeclarationLocation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(macroName, replacementList, isFunctionMacro, parameterNames, hasVariadicParameter,
				macroDeclarationLocation);
	}

	/**
	 * Rebuilds the text of a macro from a list of tokens.
	 *
	 * <b>Warning:</b> New line characters are not part of {@link IToken#getText()}. The offsets of the tokens, however,
	 * are aware of new lines. This method uses the tokens' offsets to insert spaces wherever the offsets show a gap
	 * between tokens.
	 */
	public static String rebuildTextFromTokens(List<IToken> tokens) {
		// Offsets are measured from the first token, and any gap, including a newline, becomes
		// spaces. For example, "a" at 10 and "+" at 12 give "a +". A token at or before the
		// current end gets no padding.
		if (tokens.isEmpty()) {
			return "";
		}
		// we know the offset of all tokens up until now. Therefore, if we find a token whose offset is larger than ours,
		// we have had whitespace or newline character(s) in between.
		StringBuilder text = new StringBuilder();
		int startOffset = tokens.get(0).getOffset();

		for (IToken token : tokens) {
			if (startOffset + text.length() < token.getOffset()) {
				text.append(" ".repeat(token.getOffset() - (text.length() + startOffset)));
			}

			text.append(token.getText());
		}

		return text.toString();
	}

	/**
	 * Returns true iff the macro token is a definition of a macro.
	 */
	public static boolean isMacroDefinition(IToken token) {
		// Because of find() and case-insensitivity, any directive containing "#define" followed by
		// whitespace is accepted, including "# DEFINE X".
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				&& DEFINE_PATTERN.matcher(token.getText()).find();
	}

	/**
	 * Parses a macro definition from this token. The token must be a DEFINE directive.
	 */
	public static MacroDefinition fromToken(IToken token) {
		CCSMAssert.isTrue(isMacroDefinition(token), "The token is not a macro definition.");

		// The token carries no location, so the definition gets a null location.
		String tokenWithoutDirective = token.getText().trim().replaceFirst(DEFINE_PATTERN.pattern(), "").trim();
		return parseMacroDefinition(tokenWithoutDirective, null, token.getLanguage());
	}

	/**
	 * Formats this macro definition as parameter suitable for parsing from command line.
	 */
	public String formatAsDCompilerParameter() {
		// Function macros and multi-token replacement lists are quoted as one argument, e.g.
		// -D"MAX(a,b)=((a)>(b)?(a):(b))". A single token stays unquoted, and an empty list gives
		// "-DNAME=".
		if (this.isFunctionMacro) {
			List<String> formattedParameters = new ArrayList<>(this.parameterNames);
			if (this.hasVariadicParameter) {
				int lastIndex = formattedParameters.size() - 1;
				String variadicParameter = formattedParameters.get(lastIndex);
				formattedParameters.set(lastIndex,
						variadicParameter.equals("__VA_ARGS__") ? "..." : variadicParameter + "...");
			}
			String parameterList = "(" + StringUtils.concat(formattedParameters, ",") + ")";
			return "-D\"" + this.macroName + parameterList + "=" + rebuildTextFromTokens(this.replacementList) + "\"";
		} else {
			if (this.replacementList.isEmpty()) {
				return "-D" + this.macroName + "=";
			}

			if (this.replacementList.size() == 1) {
				return "-D" + this.macroName + "=" + this.replacementList.get(0).getText();
			}

			return "-D\"" + this.macroName + "=" + rebuildTextFromTokens(this.replacementList) + "\"";
		}
	}
}
