package eu.galriro.check.util.clang;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXSourceLocation;
import eu.galriro.clang.CXSourceRange;
import eu.galriro.clang.CXType;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.ClangSpellingLocationProperties;
import eu.galriro.clang.SWIGTYPE_p_CXDiagnostic;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility functions for clang integration.
 */
public final class ClangUtils {

    /**
     * Languages for which Clang analysis is supported.
     */
    public static final Set<ELanguage> CLANG_ENABLED_LANGUAGES = EnumSet.of(
            ELanguage.CPP,
            ELanguage.CPP_MS_CLI,
            ELanguage.C,
            ELanguage.OBJECTIVE_C);

    /**
     * Returns a list of all direct children of the given cursor.
     */
    public static List<CXCursor> getDirectChildren(CXCursor cursor) {
        List<CXCursor> children = new ArrayList<>();
        // Returning Continue visits siblings only, so grandchildren are never collected.
        ClangBinding.visitChildren(cursor, (childCursor, parent) -> {
            children.add(childCursor);
            return CXChildVisitResult.CXChildVisit_Continue;
        });
        return children;
    }

    /** Returns a list of all descendants with the given {@link CXCursorKind}. */
    @SuppressWarnings("restriction")
    public static List<CXCursor> findChildrenWithKindRecursively(CXCursor cursor, CXCursorKind cursorKind) {
        List<CXCursor> matchingCursors = new ArrayList<>();
        ClangBinding.visitChildren(cursor, (childCursor, parent) -> {
            if (childCursor.getKind() == cursorKind) {
                matchingCursors.add(childCursor);
            }
            
            // Recursing on every node collects matching descendants at all depths, including ones
            // nested inside earlier matches.
            return CXChildVisitResult.CXChildVisit_Recurse;
        });
        return matchingCursors;
    }

    /**
     * Prints out the diagnostics (warnings/errors) for a given translation unit. Useful for debugging parse errors.
     * 
     * @param translationUnit
     *            A reference to the translation unit of interest.
     * @param out
     *            The stream to write to.
     */
    @SuppressWarnings("restriction")
    public static void debugPrintDiagnostics(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, PrintStream out) {
        long numDiagnostics = Clang.clang_getNumDiagnostics(translationUnit);
        for (long i = 0; i < numDiagnostics; ++i) {
            SWIGTYPE_p_CXDiagnostic diag = Clang.clang_getDiagnostic(translationUnit, i);
            out.println(diag);
        }
    }

    /** Prints out the abstract syntax tree for a given translation unit to the console. */
    @SuppressWarnings("restriction")
    public static void debugPrintTranslationUnitAST(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
        CXCursor topLevelCursor = Clang.clang_getTranslationUnitCursor(translationUnit);
        ClangBinding.visitChildren(topLevelCursor,
                new PrintVisitor(new CursorPrinter(translationUnit), System.out));

    }

    /** Returns the text region location of a Clang cursor, or empty if the cursor is not in the main file. */
    public static Optional<TextRegionLocation> createTextRegionLocation(CXCursor cursor) {
        CXSourceRange findingLocationExtent = Clang.clang_getCursorExtent(cursor);
        CXSourceLocation findingLocationStart = Clang.clang_getRangeStart(findingLocationExtent);

        // Only cursors starting in the main file are considered
        int isFromMainFile = Clang.clang_Location_isFromMainFile(findingLocationStart);
        // Cursors from included headers yield empty, so callers such as getCompleteNodeText skip
        // them.
        if (isFromMainFile == 0) {
            return Optional.empty();
        }

        ClangSpellingLocationProperties start = ClangBinding.getSpellingLocationProperties(findingLocationStart);

        ClangSpellingLocationProperties end = ClangBinding.getSpellingLocationProperties(Clang.clang_getRangeEnd(findingLocationExtent));

        // Offsets come from the spelling location, so for macro expansions they point at where the
        // text is written.
        return Optional.of(new TextRegionLocation(start.getFile(), start
                .getOffset(), end.getOffset(), start.getLine(), end.getLine()));
    }

    /** Get the node text from a given Clang cursor using java offsets. */
    public static Optional<String> getCompleteNodeText(CXCursor cursor, String mainFileContent) {
        return createTextRegionLocation(cursor).map(textLocation -> {
            // Assumes Clang offsets line up with indices into mainFileContent; a region beyond the
            // string throws StringIndexOutOfBoundsException.
            String textAtLocation = mainFileContent.substring(textLocation.getRawStartOffset(),
                    textLocation.getRawEndOffset());
            // Line breaks are removed, not replaced by a space, so a multi-line node collapses
            // into one line of text.
            return StringUtils.replaceLineBreaks(textAtLocation, "");
        });
    }

    /**
     * Resolves typedefs and elaborated types to the most underlying type.
     */
    public static CXType resolveTypedefs(CXType type) {
        CXType resolvedType = type;

        // Loops because a typedef may name another typedef or an elaborated type; for example
        // "typedef struct S T;" goes through Typedef and then Elaborated to the record type.
        while (resolvedType.getKind() == CXTypeKind.CXType_Typedef || resolvedType.getKind() == CXTypeKind.CXType_Elaborated) {
            if (resolvedType.getKind() == CXTypeKind.CXType_Typedef) {
                resolvedType = Clang.clang_getTypedefDeclUnderlyingType(Clang.clang_getTypeDeclaration(resolvedType));
            } else {
                resolvedType = Clang.clang_Type_getNamedType(resolvedType);
            }
        }

        return resolvedType;
    }
    
    /**
     * Returns the textual representation of the operator of a binary operator or compound assignment.
     * 
     * @param operatorCursor
     *            Cursor of kind {@link CXCursorKind#CXCursor_CompoundAssignOperator} or
     *            {@link CXCursorKind#CXCursor_BinaryOperator}.
     */
    public static String getOperatorText(CXCursor operatorCursor) {
        CCSMAssert.isTrue(isBinaryOperatorOrCompoundAssignment(operatorCursor),
                () -> "Cursor must be of kind CXCursor_BinaryOperator or "
                        + "CXCursor_CompoundAssignOperator to use this method. It was "
                        + Clang.clang_getCursorKind(operatorCursor).toString() + " instead.");
        return Clang.clang_getCString(Clang.clang_getBinaryOperatorKindSpelling(Clang.clang_getCursorBinaryOperatorKind(operatorCursor)));
    }

    /**
     * Returns the cursor that exactly spans the given token.
     * 
     * @param token
     *            The token for which to find a cursor in the current translation unit.
     * @param rootCursor
     *            The cursor to start the search from.
     * @return A cursor if a match was found within the given root cursor.
     */
    public static Optional<CXCursor> getCursorForToken(IToken token, CXCursor rootCursor) {
        // The token's end offset is inclusive, so one is added to get the exclusive end the search
        // expects; a token at 10..12 searches 10 to 13.
        return getCursorForStartEndOffset(token.getOffset(), token.getEndOffset() + 1, rootCursor);
    }

    /**
     * Returns a cursor that exactly spans a start and end offset.
     * 
     * @param inclusiveStartOffset
     *            The start offset of the node that is looked for (inclusive).
     * @param exclusiveEndOffset
     *            The end offset of the node that is looked for (also zero-based but not inclusive). This follows the
     *            notion of (start, length) positions.
     * @param rootCursor
     *            The cursor to start the search from.
     */
    @SuppressWarnings("restriction")
    private static Optional<CXCursor> getCursorForStartEndOffset(int inclusiveStartOffset, int exclusiveEndOffset, CXCursor rootCursor) {

        List<CXCursor> matches = new ArrayList<>();
        ClangBinding.visitChildren(rootCursor, (childCursor, parent) -> {
            CXSourceRange extent = Clang.clang_getCursorExtent(childCursor);
            try {
                int cursorStartOffset = ClangBinding
                        .getSpellingLocationProperties(Clang.clang_getRangeStart(extent)).getOffset();
                int cursorEndOffset = ClangBinding
                        .getSpellingLocationProperties(Clang.clang_getRangeEnd(extent)).getOffset();

                // The visitor goes into a preorder depth-first mode, i.e., the cursors in top-down left-right order.

                if (cursorStartOffset > inclusiveStartOffset) {
                    // the cursor starts after the token, so stop the traversal
                    return CXChildVisitResult.CXChildVisit_Break;
                }

                // Such a cursor cannot contain the token, so its subtree is skipped and its
                // siblings are still visited.
                if (cursorEndOffset < exclusiveEndOffset) {
                    // skip this node (cursor ends before the end of the looked-for token)
                    return CXChildVisitResult.CXChildVisit_Continue;
                }

                // cursor node encloses the token but is larger, so search its children
                if (cursorStartOffset < inclusiveStartOffset || cursorEndOffset > exclusiveEndOffset) {
                    return CXChildVisitResult.CXChildVisit_Recurse;
                }

                matches.add(childCursor);
                // The first exact match in preorder is the outermost one, so nested nodes with the
                // same extent are never returned.
                return CXChildVisitResult.CXChildVisit_Break;

            } catch (RuntimeException ex) {
                // stop the traversal if the location of a cursor cannot be determined
                return CXChildVisitResult.CXChildVisit_Break;
            }
        });

        // The list holds at most one element because the traversal breaks right after adding.
        return matches.stream().findAny();

    }

    /** Returns {@code true} if and only if the given cursor is a {@link CXCursorKind#CXCursor_BinaryOperator} or {@link CXCursorKind#CXCursor_CompoundAssignOperator}. */
    public static boolean isBinaryOperatorOrCompoundAssignment(CXCursor cursor) {
        CXCursorKind cursorKind = Clang.clang_getCursorKind(cursor);

        return cursorKind == CXCursorKind.CXCursor_BinaryOperator || cursorKind == CXCursorKind.CXCursor_CompoundAssignOperator;
    }

    /** Private constructor, prevents instantiation. */
    private ClangUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }

}
