/*
 * Reports the bitwise complement operator `~` when its operand has a signed integer type in C and
 * C++ translation units. The check creates one visitor per translation unit. The visitor walks the
 * cursor tree and, at each `~`, unwraps parenthesized and unexposed wrapper expressions to reach
 * the operand. It then compares the operand's type kind with a fixed set and reports a finding at
 * the operator's location, naming the operand.
 */
package eu.galriro.check.cpp.clang;

import eu.galriro.check.cpp.clang.base.ClangCursorVisitorCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.CXUnaryOperatorKind;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.string.StringUtils;

/** Check for bitwise negation of signed integers */
@Check(id = "cqse-bitwise-operator", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C }, //
		parameters = { ECheckParameter.CLANG })
public class BitwiseOperatorCheck extends ClangCursorVisitorCheckBase {

	/** {@inheritDoc} */
	@Override
	protected FindingCollectingClangCursorVisitorBase createVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			String uniformPath,
			String fileText) {
		return new BitwiseOperatorCheckVisitor(translationUnit, uniformPath, fileText);
	}

	/** Visitor as convenience helper */
	private static class BitwiseOperatorCheckVisitor extends FindingCollectingClangCursorVisitorBase {

		/** List of signed integer types */
		private static final Set<CXTypeKind> SIGNED_INTEGER_TYPES = Set
				.of(CXTypeKind.CXType_Int,
						CXTypeKind.CXType_Short,
						CXTypeKind.CXType_Long,
						CXTypeKind.CXType_LongLong,
						CXTypeKind.CXType_SChar,
						CXTypeKind.CXType_Char_S);

		/** Create visitor */
		private BitwiseOperatorCheckVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String uniformPath,
				String fileText) {
			super(translationUnit, uniformPath, fileText);
		}

		/** {@inheritDoc} */
		@Override
		public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {

			// Other cursors are descended into, so a `~` nested anywhere inside statements or
			// expressions is still reached.
			if (Clang.clang_getCursorKind(cursor) != CXCursorKind.CXCursor_UnaryOperator) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}
			if (Clang.clang_getCursorUnaryOperatorKind(cursor) != CXUnaryOperatorKind.CXUnaryOperator_Not) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			// The type is read from the unwrapped operand, so for `~(x)` the kind of `x` decides,
			// not that of the wrapper cursors.
			CXCursor operand = getInnermostExpression(cursor);

			CXTypeKind originalType = Clang.clang_getCursorType(operand).getKind();
			// Unsigned, floating and other kinds fall through here, and traversal continues into
			// this operator's children.
			if (!SIGNED_INTEGER_TYPES.contains(originalType)) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			Optional<TextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);
			// Without a location no finding can be placed, and Continue skips this operator's
			// whole subtree.
			if (!cursorLocation.isPresent()) {
				return CXChildVisitResult.CXChildVisit_Continue;
			}

			String operandSpelling = Clang.clang_getCString(Clang.clang_getCursorSpelling(operand));

			reportFinding(cursorLocation.get(),
					"Finding: Must not use ~ on signed integer " + StringUtils.truncateWithThreeDots(
							operandSpelling, 8));

			// Continue rather than Recurse means `~(~x)` yields one finding: the outer operator is
			// reported, and the inner one, found as its operand, is never visited itself.
			return CXChildVisitResult.CXChildVisit_Continue;
		}

		/**
		 * This method tries to resolve inner cursors of unexposed and parenthesized
		 * expressions until it reaches a node that does not have exactly one child or
		 * a child of another kind. Example:
		 * UnaryExpr(ParenExpr(FirstExpr(ParenExpr(FirstExpr(VarExpr(foo)))))) ->
		 * VarExpr(foo)
		 */
		private static CXCursor getInnermostExpression(CXCursor cursor) {

			CXCursor current = cursor;
			while (true) {
				List<CXCursor> children = ClangUtils.getDirectChildren(current);

				// A cursor with zero or several children is returned as is.
				if (children.size() != 1) {
					return current;
				}

				CXCursor child = children.get(0);

				CXCursorKind kind = Clang.clang_getCursorKind(child);
				// For `~(a + b)` the paren cursor is unwrapped and the binary operator is
				// returned, so its type kind is tested.
				if (kind != CXCursorKind.CXCursor_FirstExpr && kind != CXCursorKind.CXCursor_ParenExpr) {
					return child;
				}

				current = child;
			}
		}
	}

}
