/*
 * Finds comparisons of an operand with itself by plugging language-specific hooks into
 * `AvoidObjectComparisonWithSelfCheckBase`. The hooks supply the indices of the comparison
 * operators, the second operand's index relative to the operator, the code view, and per-operand
 * exceptions. Operators are chosen from the current language, so one check serves Java,
 * JavaScript, Python and the C family. In C, C++ and C++/CLI, operands of a floating-point type
 * are exempted, since under IEEE 754 a NaN compares unequal to itself.
 */
package eu.galriro.check.cross_language;

import eu.galriro.check.base.AvoidObjectComparisonWithSelfCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.Clang;

import java.util.List;
import java.util.Optional;

import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * Avoid object reference comparison with self.
 */
@Check(id = "cqse-avoid-object-reference-comparison-with-self", languages = { ELanguage.JAVASCRIPT, ELanguage.CPP,
		ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.CS, ELanguage.JAVA, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP,
		ELanguage.PYTHON }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.CLANG })
public class AvoidObjectReferenceComparisonWithSelfCheck extends AvoidObjectComparisonWithSelfCheckBase {

	/** The equality matcher for Java and C-like languages */
	private static final ITokenMatcher CLIKE_DEFAULT_COMPARISON_OPERATORS = ITokenMatcher
			.anyOfType(ETokenType.EQEQ, ETokenType.NOTEQ);

	/** The equality matcher only for {@link ELanguage#JAVASCRIPT} */
	private static final ITokenMatcher JAVASCRIPT_COMPARISON_OPERATORS = ITokenMatcher.anyOfType(ETokenType.EQEQ,
			ETokenType.NOTEQ, ETokenType.EQEQEQ, ETokenType.NOTEQEQ);

	/** The equality matcher only for {@link ELanguage#PYTHON} */
	private static final ITokenMatcher PYTHON_COMPARISON_OPERATORS = ITokenMatcher.anyOfType(ETokenType.EQEQ,
			ETokenType.NOTEQ, ETokenType.IS);

	/** Retrieved depending on the current language */
	private ITokenMatcher getComparisonOperators() {
		// Java and the C-like languages share `==` and `!=`. JavaScript adds the strict `===` and
		// `!==`, and Python adds `is`.
		switch (context.getLanguage()) {
		case CPP, CPP_MS_CLI, C, CS, JAVA, OBJECTIVE_C, OBJECTIVE_CPP:
			return CLIKE_DEFAULT_COMPARISON_OPERATORS;
		case JAVASCRIPT:
			return JAVASCRIPT_COMPARISON_OPERATORS;
		case PYTHON:
			return PYTHON_COMPARISON_OPERATORS;
		default:
			// Reached only for a language outside the list in the `@Check` annotation. Its result
			// is returned so that every path of the switch yields a matcher.
			return CCSMAssert.fail("Language is not supported by check: " + context.getLanguage());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<Integer> getIndicesOfComparisonExpression(List<IToken> tokens) {
		// Every position of a matching operator token is returned, so a statement with two
		// comparisons contributes two indices.
		return TokenStreamUtils.findAll(tokens, getComparisonOperators());
	}

	/** {@inheritDoc} */
	@Override
	protected int getSecondOperandIndex(int index) {
		// relative to the comparison operator
		return index + 1;
	}

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isRuleException(IToken operand) {

		// Other languages never get the exception, and they return before the Clang translation
		// unit is accessed.
		if (!LanguageGroups.C_CPP_AND_MS_CLI.contains(operand.getLanguage())) {
			return false;
		}

		CXCursor rootCursor = context.getClangTranslationUnitWrapper().getMainRootCursor();
		Optional<CXCursor> cursor = ClangUtils.getCursorForToken(operand, rootCursor);
		// If no cursor can be found for the operand token, no exemption applies and the finding
		// stands.
		if (cursor.isEmpty()) {
			return false;
		}

		// Only the cursor type's own kind is compared against the five floating-point kinds. For
		// example, `d != d` on a double is exempt, while `i == i` on an int is reported.
		CXTypeKind type = Clang.clang_getCursorType(cursor.get()).getKind();
		return type == CXTypeKind.CXType_Float || type == CXTypeKind.CXType_Float16 || type == CXTypeKind.CXType_Float128
				|| type == CXTypeKind.CXType_Double || type == CXTypeKind.CXType_LongDouble;
	}
}
