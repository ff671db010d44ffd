package eu.galriro.clang;

/**
 * Stand-in for the cursor kind enum (CXCursorKind) of the native libclang binding (SWIG JNI), which is not available
 * here: only the constants that callers name, with libclang's names.
 */
public enum CXCursorKind {

	/** CXCursor_FirstExpr. */
	CXCursor_FirstExpr,

	/** CXCursor_DeclRefExpr. */
	CXCursor_DeclRefExpr,

	/** CXCursor_CallExpr. */
	CXCursor_CallExpr,

	/** CXCursor_CharacterLiteral. */
	CXCursor_CharacterLiteral,

	/** CXCursor_ParenExpr. */
	CXCursor_ParenExpr,

	/** CXCursor_UnaryOperator. */
	CXCursor_UnaryOperator,

	/** CXCursor_BinaryOperator. */
	CXCursor_BinaryOperator,

	/** CXCursor_CompoundAssignOperator. */
	CXCursor_CompoundAssignOperator;
}
