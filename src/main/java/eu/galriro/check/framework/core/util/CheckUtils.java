package eu.galriro.check.framework.core.util;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * A class that provides common functions that may be used by both
 * {@link ICheckScannerTokenListener} and {@link ISyntaxElementCheck}.
 */
public final class CheckUtils {

	/** Operator token types that connect two conditions/expressions in boolean expressions */
	public static final UnmodifiableSet<ETokenType> BOOLEAN_OPERATOR_TYPES = CollectionUtils
			.asUnmodifiable(EnumSet.of(ETokenType.ANDAND, ETokenType.OROR, ETokenType.AND, ETokenType.OR, ETokenType.XOR));

	/** Token types that are considered string literals */
	public static final UnmodifiableSet<ETokenType> STRING_LITERALS = CollectionUtils
			.asUnmodifiable(EnumSet.of(ETokenType.CHARACTER_LITERAL, ETokenType.STRING_LITERAL));

	/** Separator for constructing check identifiers */
	private static final String SEPARATOR = "#:#";

	/**
	 * Builds the hierarchical identifier of a check from the categoryName, the groupName,
	 * and the checkName.
	 */
	public static String buildCheckIdentifier(String categoryName, String groupName, String checkName) {
		// No escaping is done, so a name that itself contains the separator yields an identifier
		// that cannot be split back into the same three parts.
		return categoryName + SEPARATOR + groupName + SEPARATOR + checkName;
	}

	/**
	 * Determines the text inside the string literal represented by the given token. The string literal
	 * can be specified within any of these types of quotes / delimeters: ', ", ` or |
	 *
	 * @param token
	 *            the token type, either {@link ETokenType.STRING_LITERAL} or
	 *            {@link ETokenType.CHARACTER_LITERAL}
	 *
	 * @return the unquoted string or null if and only if the token type does not match any of the
	 *         string literal types
	 */
	public static String getUnquotedTextForCharacterLiteral(IToken token) {
		// Any other token type yields null rather than its raw text, so callers can tell a
		// non-literal from an empty literal.
		if (!STRING_LITERALS.contains(token.getType())) {
			return null;
		}

		// Each strip removes one delimiter kind from both ends; the four run in sequence, so text
		// such as '"a"' loses both quote layers and ends up as a.
		String unquotedTokenText = StringUtils.strip(token.getText(), "'");
		unquotedTokenText = StringUtils.strip(unquotedTokenText, "\"");
		unquotedTokenText = StringUtils.strip(unquotedTokenText, "`");
		// Quote characters that belong to the content are also removed when they sit at either
		// end, since nothing checks that the delimiters pair up.
		unquotedTokenText = StringUtils.strip(unquotedTokenText, "|");
		return unquotedTokenText;
	}

	/**
	 * Returns a {@link Pattern} built from the passed string. Recommended usage is from the
	 * {@code setUpInternal} method of checks when building patterns for check options.
	 *
	 * @param regex
	 *            The pattern string this method builds the compiled pattern for.
	 * @param checkName
	 *            The name of the check for which the pattern is compiled. Used only for generating
	 *            an informative error message.
	 * @param optionName
	 *            The name of the check option for which the pattern is compiled. Used only for
	 *            generating an informative error message.
	 *
	 * @return The compiled pattern. <code>null</code> if the regular expression is empty.
	 * @throws CheckException
	 *             if there is a syntax error in the regular expression.
	 */
	public static Pattern compilePatternFromCheckOptionRegex(String regex, String checkName, String optionName)
			throws CheckException {
		// Trimming first means an option made only of whitespace counts as empty and disables the
		// pattern instead of matching blanks.
		regex = regex.trim();

		if (StringUtils.isEmpty(regex)) {
			// Callers must treat null as "option not set" and skip matching.
			return null;
		}

		try {
			// Option patterns always match case-insensitively, so users cannot request
			// case-sensitive matching through the option text.
			return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			// The cause is kept so the exact syntax error position stays available beside the
			// check and option names.
			throw new CheckException("Syntax error in regular expression '" + regex + "' for option '" + optionName
					+ "' of check '" + checkName + "'", e);
		}
	}

	/**
	 * Static helper class, thus this constructor is private.
	 */
	private CheckUtils() {
		// Throwing as well as being private also blocks instantiation through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

}
