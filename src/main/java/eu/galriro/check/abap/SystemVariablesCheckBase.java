package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Base class for checks on the system variables. It finds system variables
 * based on a default pattern of SY-* and allows subclasses to only define the
 * remaining system-variable specific behavior, such as building findings on
 * found system variables.
 */
public abstract class SystemVariablesCheckBase extends CheckImplementationBase {

	/** Pattern for class name CL_ABAP_CONTEXT_INFO */
	public static final Pattern ABAP_CONTEXT_INFO_CLASS_TEXT_PATTERN = Pattern
			.compile("(?i)cl_abap_context_info");

	/** Pattern for class name CL_ABAP_SYST */
	public static final Pattern ABAP_SYSTEM_CLASS_PATTERN = Pattern.compile("(?i)cl_abap_syst");

	/** Pattern for class name XCO_CP */
	public static final Pattern ABAP_XCO_LIBRARY_CLASS_TEXT_PATTERN = Pattern
			.compile("(?i)xco_cp");

	/**
	 * Token types which can precede the start of a branching condition (case, if,
	 * ...).
	 */
	private static final EnumSet<ETokenType> CONTROL_STATEMENT_TOKENS = EnumSet.of(ETokenType.IF,
			ETokenType.ELSEIF, ETokenType.CASE, ETokenType.WHEN, ETokenType.WHILE, ETokenType.SWITCH);

	/**
	 * Token types which can precede a declaration of a type. An example is when declaring a variable or a parameter of a similar type (<code>var_t LIKE sy-datum</code>).
	 */
	private static final EnumSet<ETokenType> TYPE_DECLARATION_TOKENS = EnumSet.of(ETokenType.TYPE,
			ETokenType.LIKE);

	/**
	 * Token types that indicate the end of a condition statement, such as the ends
	 * of if-, case-, when-, ... statements.
	 */
	private static final EnumSet<ETokenType> CONDITION_END_TOKENS = EnumSet.of(ETokenType.DOT,
			ETokenType.THEN);

	/**
	 * Token types of a static method call, such as CL_ABAP_CONTEXT_INFO=>username().
	 */
	private static final List<ETokenType> STATIC_METHOD_CALL_TOKENS = List.of(ETokenType.IDENTIFIER,
			ETokenType.EQGT, ETokenType.IDENTIFIER, ETokenType.LPAREN, ETokenType.RPAREN);

	/** Pattern for the instance name SY of the XCO library */
	private static final Pattern XCO_SY_LIBRARY_TEXT_PATTERN = Pattern.compile("(?i)sy");

	/**
	 * Token types of an XCO method call, such as xco=>sy->.
	 */
	private static final List<ETokenType> XCO_METHOD_CALL_TOKENS = List.of(ETokenType.IDENTIFIER,
			ETokenType.EQGT, ETokenType.IDENTIFIER, ETokenType.ARROW);

	/** Pattern for method name USER. */
	private static final Pattern ABAP_XCO_SY_USER_METHOD_TEXT_PATTERN = Pattern
			.compile("(?i)user");

	/** Pattern to find usage of system variables SY-XXX */
	private Pattern systemVariableTokenTextPattern = Pattern.compile("(?i)sy-[a-z]{2,5}");

	/** Pattern to find usages of static methods from CL_ABAP_CONTEXT_INFO */
	private Pattern abapContextInfoMethodTextPattern = Pattern.compile("(?i)[a-z_]{14,30}");

	/** Pattern to find usages of static methods from CL_ABAP_SYST */
	private Pattern abapSystemMethodTextPattern = Pattern.compile("(?i)[a-z_]{10,30}");

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		// The superclass is initialized first, then the patterns are rebuilt from the subclass
		// getters, so the getters are read once per initialize call and later changes to the sets
		// are not picked up.
		super.initialize();
		buildTokenTextPattern();
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Works on the filtered, preprocessed token view, so index arithmetic below refers to that
		// view only.
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);

		// The three tests run independently at each index, so one token position can trigger more
		// than one perform method.
		for (int i = 0; i < tokens.size(); i++) {
			if (isSystemVariable(tokens, i)) {
				performSystemVariableCheck(tokens, i);
			}
			// The context-info test is tried first; because of the short-circuit the CL_ABAP_SYST
			// test only runs when it fails, and at most one finding call happens for this index.
			if (hasCriticalMethodCall(tokens, i, ABAP_CONTEXT_INFO_CLASS_TEXT_PATTERN,
					abapContextInfoMethodTextPattern) || hasCriticalMethodCall(tokens, i,
							ABAP_SYSTEM_CLASS_PATTERN, abapSystemMethodTextPattern)) {
				performAbapSystemVariableMethodCheck(tokens, i);
			}
			// An XCO call such as XCO_CP=>SY->USER( ) starts with the same identifier and EQGT
			// prefix, but its ARROW at index+3 keeps it from matching the static call sequence.
			if(hasXcoSyLibraryMethodCall(tokens, i)) {
				performAbapXcoLibraryMethodCheck(tokens, i);
			}
		}	
	}

	/** Build pattern for tokens that should be checked for. */
	private void buildTokenTextPattern() {
		// Each builder keeps the default loose pattern when its getter returns an empty set, which
		// is what "empty means all" relies on.
		buildSystemVariableTextPattern();

		buildAbapContextInfoMethodPattern();

		buildAbapSystemMethodPattern();
	}

	/** Builds the pattern to find system variables */
	private void buildSystemVariableTextPattern() {
		// Entries are stripped of a leading "SY-" in any case, so "UNAME" and "sy-uname" both
		// become "UNAME"; with {"UNAME","SYSID"} the result is "(?i)sy-(UNAME|SYSID)".
		String patternForFieldsToCheck = getSystemFieldsToCheck().stream()
				.map(systemVariable -> systemVariable.replaceFirst("(?i)sy-", ""))
				.collect(Collectors.joining("|"));

		// An empty set gives an empty string, leaving the default sy- plus 2 to 5 letters pattern
		// in place.
		if (!patternForFieldsToCheck.isEmpty()) {
			systemVariableTokenTextPattern = Pattern
					.compile("(?i)sy-(" + patternForFieldsToCheck + ")");
		}
	}

	/** Builds the pattern to find static methods from CL_ABAP_CONTEXT_INFO */
	private void buildAbapContextInfoMethodPattern() {
		// Names are joined unescaped, so each entry is used as regular expression syntax, not as a
		// literal.
		String patternForMethodsToCheck = String.join("|", getAbapContextInfoMethodsToCheck());

		if (!patternForMethodsToCheck.isEmpty()) {
			abapContextInfoMethodTextPattern = Pattern
					.compile("(?i)(" + patternForMethodsToCheck + ")");
		}
	}

	/** Builds the pattern to find static methods from CL_ABAP_SYST */
	private void buildAbapSystemMethodPattern() {
		String patternForMethodsToCheck = String.join("|", getAbapSystemMethodsToCheck());

		if (!patternForMethodsToCheck.isEmpty()) {
			abapSystemMethodTextPattern = Pattern.compile("(?i)(" + patternForMethodsToCheck + ")");
		}
	}

	/**
	 * Returns whether the given token is a system variable that corresponds to the
	 * broadly defined criteria for a system variable and is not part of a type
	 * declaration.
	 */
	private boolean isSystemVariable(List<IToken> tokens, int index) {
		// Index 0 has no predecessor, so it is accepted without the TYPE/LIKE test.
		if (!hasSystemVariableName(tokens.get(index))) {
			return false;
		}

		if (index == 0) {
			return true;
		}

		// Excludes "TYPE sy-datum" and "LIKE sy-datum", which only borrow the type of the field.
		return !TYPE_DECLARATION_TOKENS.contains(tokens.get(index - 1).getType());
	}

	/**
	 * Returns whether the given token is an identifier with a system variable
	 * name.
	 */
	private boolean hasSystemVariableName(IToken token) {
		if (!token.getType().isIdentifier()) {
			return false;
		}

		// matches() requires the whole token text, so "sy-unamex" does not match the pattern for
		// UNAME.
		return systemVariableTokenTextPattern.matcher(token.getText()).matches();
	}

	/**
	 * Returns whether the token at index is the start of a call to a function from
	 * a given class.
	 *
	 * @param classPattern The pattern for the class/interface name.
	 * @param methodPattern The pattern for the method name.
	 */
	private static boolean hasCriticalMethodCall(List<IToken> tokens, int startTokenIndex,
			Pattern classPattern, Pattern methodPattern) {

		// The sequence test is done first so the fixed offsets read below (index+2) exist in the
		// list.
		if (!TokenStreamUtils.hasTokenTypeSequence(tokens, startTokenIndex, STATIC_METHOD_CALL_TOKENS)) {
			return false;
		}

		String classTokenText = tokens.get(startTokenIndex).getText();
		if (!classPattern.matcher(classTokenText).matches()) {
			return false;
		}

		// Offset 2 is the identifier after EQGT, the method name.
		String methodTokenText = tokens.get(startTokenIndex + 2).getText();
		return methodPattern.matcher(methodTokenText).matches();
	}

	/**
	 * Returns whether the token at index is the start of a call to the XCO library
	 * method 'XCO_CP=>SY->USER'.
	 */
	private static boolean hasXcoSyLibraryMethodCall(List<IToken> tokens, int startTokenIndex) {

		// The sequence guarantees index+3, but index+4 is read below without being checked by this
		// test.
		if (!TokenStreamUtils.hasTokenTypeSequence(tokens, startTokenIndex, XCO_METHOD_CALL_TOKENS)) {
			return false;
		}

		String classTokenText = tokens.get(startTokenIndex).getText();
		String instanceTokenText = tokens.get(startTokenIndex + 2).getText();
		if (!ABAP_XCO_LIBRARY_CLASS_TEXT_PATTERN.matcher(classTokenText).matches()
				|| !XCO_SY_LIBRARY_TEXT_PATTERN.matcher(instanceTokenText).matches()) {
			return false;
		}

		// Offset 4 is the token after ARROW, expected to be the method name.
		String methodTokenText = tokens.get(startTokenIndex + 4).getText();
		return ABAP_XCO_SY_USER_METHOD_TEXT_PATTERN.matcher(methodTokenText).matches();
	}

	/**
	 * Returns whether the token at index is inside an if-/case-condition or is part
	 * of a control statement.
	 */
	protected static boolean isInControlStatement(List<IToken> tokens, int index) {
		// Scans backwards to the nearest DOT or THEN; a control keyword seen before that boundary
		// makes the result true.
		boolean result = false;
		for (int tokenIndex = index - 1; tokenIndex >= 0; tokenIndex--) {
			ETokenType tokenType = tokens.get(tokenIndex).getType();
			// A VALUE token before any boundary always yields false, even if a control keyword was
			// already seen.
			if (tokenType == ETokenType.VALUE) {
				return false;
			}
			if (CONDITION_END_TOKENS.contains(tokenType)) {
				return result;
			}
			if (CONTROL_STATEMENT_TOKENS.contains(tokenType)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns all fields of the SY structure to consider. If all fields should be
	 * considered, this method should return an empty set.
	 */
	protected abstract Set<String> getSystemFieldsToCheck();

	/**
	 * Returns all static methods of the <code>CL_ABAP_CONTEXT_INFO</code> class to
	 * consider. If all methods should be considered, this method should return an
	 * empty set.
	 */
	protected abstract Set<String> getAbapContextInfoMethodsToCheck();

	/**
	 * Returns all static methods of the <code>CL_ABAP_SYST</code> class to consider.
	 * If all methods should be considered, this method should return an empty set.
	 */
	protected abstract Set<String> getAbapSystemMethodsToCheck();

	/**
	 * Performs the subclass-specific system variable check on the given token.
	 * 
	 * @param tokens The tokens of the element being executed on.
	 * @param index  The index of the current SY- system variable token.
	 */
	protected abstract void performSystemVariableCheck(List<IToken> tokens, int index)
			throws CheckException;

	/**
	 * Performs the subclass-specific system variable check on the given token.
	 *
	 * @param tokens The tokens of the element being executed on.
	 * @param index  The index of the class token of a static method call on
	 *               'CL_ABAP_CONTEXT_INFO' or 'CL_ABAP_SYST'.
	 */
	protected abstract void performAbapSystemVariableMethodCheck(List<IToken> tokens, int index)
			throws CheckException;

	/**
	 * Performs the subclass-specific system variable check on the given token.
	 * 
	 * @param tokens The tokens of the element being executed on.
	 * @param index  The index of the tokens XCO_CP=>SY->
	 */
	protected abstract void performAbapXcoLibraryMethodCheck(List<IToken> tokens, int index)
 			throws CheckException;
}
