/*
 * Builds an immutable record of a Clang binary-operator or compound-assignment cursor, with the
 * essential types of its two operands and the operator's text. createFromCursor checks the cursor
 * kind and takes the cursor's direct children from ClangUtils as the operands. It returns empty if
 * the node text cannot be located in the main file or if either operand's essential type is
 * unknown. Otherwise it builds the object through the private constructor, so every instance has
 * both types set.
 */
package eu.galriro.check.util.clang;

import com.google.common.base.Preconditions;

import eu.galriro.check.util.clang.misra.EEssentialType;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * A binary operator expression together with the essential types of its operands.
 */
public class BinaryOperatorExpression {

    /**
     * Used only to warn when an operand's essential type cannot be determined.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The cursor given to createFromCursor, always a binary operator or compound assignment.
     */
    public final CXCursor binaryExpressionCursor;
    public final EEssentialType leftHandOperandEssentialType;
    public final EEssentialType rightHandOperandEssentialType;
    public final String operator;

    /** Private constructor. */
    private BinaryOperatorExpression(CXCursor cursor, EEssentialType leftHandOperandEssentialType,
            EEssentialType rightHandOperandEssentialType, String operator) {
        this.binaryExpressionCursor = cursor;
        this.leftHandOperandEssentialType = leftHandOperandEssentialType;
        this.rightHandOperandEssentialType = rightHandOperandEssentialType;
        this.operator = operator;
    }

    /** Creates an optional BinaryOperatorExpression from a Clang cursor of the appropriate kind. */
    @SuppressWarnings("restriction")
    public static Optional<BinaryOperatorExpression> createFromCursor(CXCursor cursor, String fileText,
            SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
        // Reject cursors that are not of the right kind.
        CCSMAssert.isTrue(ClangUtils.isBinaryOperatorOrCompoundAssignment(cursor),
                "Cursor must be of kind CXCursor_BinaryOperator or "
                        + "CXCursor_CompoundAssignOperator to use this method. It was "
                        + Clang.clang_getCursorKind(cursor).toString() + " instead.");

        // Assert a binary operator has exactly two children which are its
        // operands
        List<CXCursor> operands = ClangUtils.getDirectChildren(cursor);
        // Any other child count throws IllegalStateException instead of returning empty.
        Preconditions.checkState(operands.size() == 2, "Expected exactly two operands for binary operator.");

        // This is empty when the cursor does not start in the main file, so such expressions yield
        // empty before any operand types are computed.
        Optional<String> completeNodeText = ClangUtils.getCompleteNodeText(cursor, fileText);
        if (!completeNodeText.isPresent()) {
            return Optional.<BinaryOperatorExpression>empty();
        }

        // The child at index 0 is treated as the left operand and the child at index 1 as the
        // right.
        CXCursor leftHandSideOperandCursor = operands.get(0);
        CXCursor rightHandSideOperandCursor = operands.get(1);

        Optional<EEssentialType> leftHandOperandEssentialType = EEssentialType
                .getEssentialTypeOfCursor(leftHandSideOperandCursor);

        Optional<EEssentialType> rightHandOperandEssentialType = EEssentialType
                .getEssentialTypeOfCursor(rightHandSideOperandCursor);

        // A missing type on either side skips the expression with a warning that names the
        // translation unit's file, instead of failing.
        if (!leftHandOperandEssentialType.isPresent() || !rightHandOperandEssentialType.isPresent()) {
            String fileName = Clang.clang_getCString(Clang.clang_getTranslationUnitSpelling(translationUnit));
            LOGGER.warn("Unable to determine essential type for operands in binary operator: " + completeNodeText
                    + ", leftHandOperandEssentialType=" + leftHandOperandEssentialType
                    + ", rightHandOperandEssentialType=" + rightHandOperandEssentialType + ", fileName: " + fileName);
            return Optional.<BinaryOperatorExpression>empty();
        }
        // Text comes from Clang's spelling of the cursor's binary operator kind.
        String operator = ClangUtils.getOperatorText(cursor);
        return Optional.of(new BinaryOperatorExpression(cursor, leftHandOperandEssentialType.get(),
                rightHandOperandEssentialType.get(), operator));
    }
}
