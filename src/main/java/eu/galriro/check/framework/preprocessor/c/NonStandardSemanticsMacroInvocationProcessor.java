package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.FilePreprocessorContext;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Evaluates the compiler-defined macros whose expansion is not their replacement list but depends on where they are
 * used: {@code __FILE__} (the uniform path as string), {@code __LINE__} (the 1-based line of the invocation),
 * {@code __INCLUDE_LEVEL__} (the include nesting) and {@code __MELNEVO_FILE_MATCHES(regex)} (1 if the uniform path
 * of the file matches the regular expression given as string literal, else 0).
 */
public class NonStandardSemanticsMacroInvocationProcessor {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The names of the macros with non-standard semantics. */
	private static final Set<String> MACRO_NAMES = Set.of(CompilerDefinedMacroNames.FILE.macroName,
			CompilerDefinedMacroNames.LINE.macroName, CompilerDefinedMacroNames.INCLUDE_LEVEL.macroName,
			CompilerDefinedMacroNames.MELNEVO_FILE.macroName);

	/** The escape sequences of a C string literal that can occur in a regular expression. */
	private static final Map<String, String> STRING_ESCAPES = Map.of("\\", "\\\\", "\"", "\\\"");

	private NonStandardSemanticsMacroInvocationProcessor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the macro is a compiler-defined one with non-standard semantics. */
	public static boolean isNonStandardSemanticsMacro(MacroDefinition macro, FilePreprocessorContext context) {
		// Only the built-in definition counts. A macro of the same name defined at any other
		// location expands normally.
		return MACRO_NAMES.contains(macro.macroName)
				&& CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES.equals(macro.macroDeclarationLocation);
	}

	/**
	 * Returns the tokens the macro evaluates to in the context, instead of its expansion.
	 *
	 * @param expandedArguments
	 *            the macro-expanded arguments by parameter name
	 */
	public static List<IToken> evaluateNonStandardSemanticsMacro(List<IToken> macroExpansion,
			PairList<String, List<IToken>> expandedArguments, MacroDefinition macro, FilePreprocessorContext context) {
		String value;
		if (macro.macroName.equals(CompilerDefinedMacroNames.FILE.macroName)) {
			// Backslashes and quotes in the path are escaped so the value scans as a single string
			// literal. For example, a"b becomes "a\"b".
			value = "\"" + StringUtils.escapeChars(context.uniformPath, STRING_ESCAPES) + "\"";
		} else if (macro.macroName.equals(CompilerDefinedMacroNames.LINE.macroName)) {
			// The context line number is 0-based while __LINE__ is 1-based, so line number 9 gives
			// "10".
			value = String.valueOf(context.lineNumber + 1);
		} else if (macro.macroName.equals(CompilerDefinedMacroNames.INCLUDE_LEVEL.macroName)) {
			value = String.valueOf(context.includeLevel);
		} else if (fileMatches(expandedArguments, context)) {
			value = "1";
		} else {
			value = "0";
		}
		// The value is scanned in the file's language so the result is tokens, like a regular
		// expansion.
		return CPreprocessingUtils.scanMacroContent(value, context.language);
	}

	/** Returns whether the uniform path of the file matches the regular expression given as the single argument. */
	private static boolean fileMatches(PairList<String, List<IToken>> expandedArguments,
			FilePreprocessorContext context) {
		// Exactly one argument is required, and it must have expanded to exactly one
		// string-literal token. Anything else evaluates to 0.
		if (expandedArguments.size() != 1 || expandedArguments.getSecond(0).size() != 1
				|| expandedArguments.getSecond(0).get(0).getType() != ETokenType.STRING_LITERAL) {
			LOGGER.debug("Expected a string literal as argument of {} in {}",
					CompilerDefinedMacroNames.MELNEVO_FILE.macroName, context.uniformPath);
			return false;
		}
		String literal = expandedArguments.getSecond(0).get(0).getText();
		// The surrounding quotes are stripped and the escapes undone. For example, the literal
		// text "a\\.c" gives the regex a\.c.
		String regex = StringUtils.unescapeChars(literal.substring(1, literal.length() - 1), STRING_ESCAPES);
		try {
			// matches() requires the whole uniform path to match, not just part of it. The pattern
			// is compiled on every call.
			return Pattern.compile(regex).matcher(context.uniformPath).matches();
		} catch (PatternSyntaxException e) {
			// An invalid regular expression evaluates to 0 instead of failing the preprocessing.
			LOGGER.warn("Invalid regular expression in {} in {}: {}", CompilerDefinedMacroNames.MELNEVO_FILE.macroName,
					context.uniformPath, e.getMessage());
			return false;
		}
	}
}
