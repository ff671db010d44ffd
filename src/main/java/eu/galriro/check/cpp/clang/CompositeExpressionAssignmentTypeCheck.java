package eu.galriro.check.cpp.clang;

import eu.galriro.check.cpp.clang.base.ClangCursorVisitorCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.check.util.clang.misra.EEssentialType;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXType;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Check for composite expressions that are assigned to wider essential types
 */
@Check(id = "cqse-composite-expression-assignment-type", languages = ELanguage.C, parameters = ECheckParameter.CLANG)
public class CompositeExpressionAssignmentTypeCheck extends ClangCursorVisitorCheckBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Type spelling clang uses for some implicitly declared functions */
	private static final String CLANG_BUILTIN_FN_TYPE = "<builtin fn type>";

	/** {@inheritDoc} */
	@Override
	protected FindingCollectingClangCursorVisitorBase createVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			String uniformPath, String fileText) {
		return new CompositeExpressionAssignmentTypeCheckVisitor(translationUnit, uniformPath, fileText);
	}

	/** Visitor that collects the findings */
	private static class CompositeExpressionAssignmentTypeCheckVisitor
			extends FindingCollectingClangCursorVisitorBase {

		/** Create visitor */
		private CompositeExpressionAssignmentTypeCheckVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
				String uniformPath, String fileText) {
			super(translationUnit, uniformPath, fileText);
		}

		/** {@inheritDoc} */
		@Override
		public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {

			// Both checks run on every cursor, and the visitor always recurses, so nested
			// assignments and calls inside arguments are also checked.
			findAssignmentToWiderType(cursor);
			findCallWithWiderParameterType(cursor);

			return CXChildVisitResult.CXChildVisit_Recurse;
		}

		/** Looks for calls with wider essential parameter types */
		private void findCallWithWiderParameterType(CXCursor cursor) {

			if (Clang.clang_getCursorKind(cursor) != CXCursorKind.CXCursor_CallExpr) {
				return;
			}

			List<CXCursor> children = ClangUtils.getDirectChildren(cursor);

			if (children.isEmpty()) {
				return;
			}

			Optional<CXType> resolvedFunctionType = resolveFunctionType(children.get(0));

			// introduce variable for clarity. Children[0] is the function name cursor,
			// rest are parameters
			List<CXCursor> actualParameters = children.subList(1, children.size());

			// The builtin check compares the spelling of the type that clang reports for
			// implicitly declared functions; such functions have no usable argument types.
			if ((resolvedFunctionType.isEmpty()) || (CLANG_BUILTIN_FN_TYPE
					.equals(Clang.clang_getCString(Clang.clang_getTypeSpelling(resolvedFunctionType.get()))))) {
				// Can't do much if we don't find the function definition. Clang uses
				// <builtin fn type> for some implicitly imported functions.
				return;
			} else if (actualParameters.isEmpty()) {
				return;
			}

			// Expect to find the formalParameters from within the functionCallTypes argTypes
			// array! There is no specifc function type cursor, as its already implicitly resolved
			int numFormalParameters = Clang.clang_getNumArgTypes(resolvedFunctionType.get());
			// clang_isFunctionTypeVariadic returns 1 for variadic; any other value is treated as
			// non-variadic.
			boolean functionIsVariadic = 1L == Clang.clang_isFunctionTypeVariadic(resolvedFunctionType.get());

			// Check that the number parameters match
			if (!checkNumberOfParametersMatch(cursor, actualParameters, numFormalParameters, functionIsVariadic)) {
				return;
			}

			// We make sure to skip the function name cursor, which is hopefully the first
			// child always
			List<Integer> parameterIndicesWithWiderType = getParameterIndicesWithWiderType(
					resolvedFunctionType.get(), actualParameters, numFormalParameters, functionIsVariadic);

			if (parameterIndicesWithWiderType.isEmpty()) {
				// no parameters of composite expressions found.
				return;
			}
			String message = buildParameterFindingMessage(parameterIndicesWithWiderType);
			Optional<TextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);
			cursorLocation.ifPresent(textRegionLocation -> reportFinding(textRegionLocation, message));
		}

		/**
		 * This method checks that the number of parameters match, with respect to variadic functions
		 *
		 * @return true if the number of function arguments is valid.
		 */
		private boolean checkNumberOfParametersMatch(CXCursor cursor, List<CXCursor> actualParameters,
				int numFormalParameters, boolean functionIsVariadic) {

			// Zero formal parameters also covers unprototyped functions and those without declared
			// arguments, so calls to them are never analysed.
			if (numFormalParameters == 0) {
				// We can't do much if the function signature of this call is not well-known
				// 'implicitly declared'.
				return false;
			}

			// An extra argument in a variadic call is compared against the type of the last named
			// parameter.
			if (functionIsVariadic && actualParameters.size() < numFormalParameters) {
				// A variadic call needs at least the number of formal parameters.
				// More parameters are okay, because ... variadic!
				// So we just warn and don't analyse this call.
				String startLine = ClangUtils.createTextRegionLocation(cursor)
						.map(loc -> String.valueOf(loc.getRawStartLine()))
						.orElse("?");
				LOGGER.warn("Found inconsistent number of parameters in (variadic) function call in " +
						uniformPath + ":" + startLine + " " + numFormalParameters + " >" + actualParameters.size());
				return false;
			}

			if (!functionIsVariadic && actualParameters.size() != numFormalParameters) {
				// We can't do much if the function signature of this call is not well-known
				// 'implicitly declared'.
				String startLine = ClangUtils.createTextRegionLocation(cursor)
						.map(loc -> String.valueOf(loc.getRawStartLine()))
						.orElse("?");
				LOGGER.warn("Found inconsistent number of parameters in function call in " + uniformPath + ":" + startLine + " " + numFormalParameters +
						" vs " + actualParameters.size());
				return false;
			}
			return true;
		}

		/**
		 * @return a list of parameter indices that are wider composite expressions. Zero based indexing.
		 */
		private static List<Integer> getParameterIndicesWithWiderType(CXType resolvedFunctionType,
				List<CXCursor> actualParameters, int numFormalParameters, boolean isVariadicFunction) {

			List<Integer> parameterIndicesWithWiderType = new ArrayList<>(numFormalParameters);

			for (int i = 0; i < actualParameters.size(); i++) {

				CXType formalParameterType;

				// For example, with f(int a, long b, ...) called as f(x, y, p + q), argument index
				// 2 is compared against long.
				if (isVariadicFunction && i >= numFormalParameters) {
					// whenever we have more argument parameters than function parameters in a variadic
					// function we assume that the additional parameters are of the last function type
					formalParameterType = ClangUtils
							.resolveTypedefs(Clang.clang_getArgType(resolvedFunctionType, numFormalParameters - 1));
				} else {
					formalParameterType = ClangUtils
							.resolveTypedefs(Clang.clang_getArgType(resolvedFunctionType, i));
				}

				if (isCompositeExpression(actualParameters.get(i)) &&
						formalParameterIsEssentiallyWiderThanActualParameter(formalParameterType, actualParameters.get(i))) {

					parameterIndicesWithWiderType.add(i);
				}

			}
			return parameterIndicesWithWiderType;
		}

		/**
		 * Tests if the formal parameter is essentially wider than the actual parameter
		 * of the function.
		 */
		private static boolean formalParameterIsEssentiallyWiderThanActualParameter(CXType formalParameterType,
				CXCursor actualParameter) {

			Optional<EEssentialType> formalParameterEssentialType = EEssentialType
					.fromClangResolvedType(formalParameterType);

			Optional<EEssentialType> actualParameterEssentialType = EEssentialType.getEssentialTypeOfCursor(
					actualParameter);

			// If either essential type cannot be determined, no finding is raised for that
			// argument.
			return formalParameterEssentialType.isPresent() && actualParameterEssentialType.isPresent() &&
					formalParameterEssentialType.get().isWiderThan(actualParameterEssentialType.get());
		}

		/**
		 * Builds the finding message. The given indices are zero based, the message
		 * shows them one based.
		 */
		private static String buildParameterFindingMessage(List<Integer> findingIndices) {

			return StringUtils.pluralize("Assignment to wider essential parameter type in parameter",
					findingIndices.size()) + " " +
					findingIndices.stream()
							.map(x -> String.valueOf(x + 1))
							.collect(Collectors.joining(", "));
		}

		/** Resolves the type of the called function, if a referenced declaration is found */
		private static Optional<CXType> resolveFunctionType(CXCursor functionCallNameCursor) {

			// getAny picks an arbitrary DeclRefExpr below the callee cursor, so a callee
			// expression containing several references may resolve to any one of them.
			CXCursor functionNameCursor = CollectionUtils
					.getAny(ClangUtils.findChildrenWithKindRecursively(
							functionCallNameCursor, CXCursorKind.CXCursor_DeclRefExpr));

			if (functionNameCursor == null) {
				return Optional.empty();
			}

			return Optional.of(ClangUtils.resolveTypedefs(Clang.clang_getCursorType(functionNameCursor)));
		}

		/** Looks for assignments of a composite expressions to wider essential types */
		private void findAssignmentToWiderType(CXCursor cursor) {

			// Only plain "=" is handled; compound assignments such as += are not checked.
			if ((Clang.clang_getCursorKind(cursor) == CXCursorKind.CXCursor_BinaryOperator)
					&& ("=".equals(ClangUtils.getOperatorText(cursor)))) {
			} else {
				return;
			}

			List<CXCursor> children = ClangUtils.getDirectChildren(cursor);
			// A BinaryOperator cursor is expected to have exactly two children, left then right.
			CXCursor lhs = children.get(0);
			CXCursor rhs = children.get(1);

			if (!isCompositeExpression(rhs)) {
				return;
			}

			Optional<EEssentialType> lhsEssentialType = EEssentialType.getEssentialTypeOfCursor(lhs);
			Optional<EEssentialType> rhsEssentialType = EEssentialType.getEssentialTypeOfCursor(rhs);

			if (lhsEssentialType.isPresent() && rhsEssentialType.isPresent() &&
					lhsEssentialType.get().isWiderThan(rhsEssentialType.get())) {

				Optional<TextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);
				Optional<String> nameOrExpression = ClangUtils.getCompleteNodeText(lhs, fileText);

				if (cursorLocation.isPresent() && nameOrExpression.isPresent()) {

					reportFinding(cursorLocation.get(),
							"Assignment to wider essential type " +
									StringUtils.truncateWithThreeDots(nameOrExpression.get(), 8));
				}
			}
		}

		/** Returns true if cursor is a binary operator or has one as child */
		private static boolean isCompositeExpression(CXCursor cursor) {

			// Any binary operator counts, including comparisons and comma, either at the top level
			// or nested anywhere below, even inside a call argument.
			if (cursor.getKind() == CXCursorKind.CXCursor_BinaryOperator) {
				return true;
			}

			return !ClangUtils.findChildrenWithKindRecursively(cursor, CXCursorKind.CXCursor_BinaryOperator).isEmpty();
		}
	}
}
