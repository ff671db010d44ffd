package eu.galriro.clang;

/**
 * Stand-in for the unary operator kind enum (CXUnaryOperatorKind) of the native libclang binding (SWIG JNI), which is
 * not available here: only the constants that callers name, with libclang's names.
 */
public enum CXUnaryOperatorKind {

	/** CXUnaryOperator_Plus. */
	CXUnaryOperator_Plus,

	/** CXUnaryOperator_Minus. */
	CXUnaryOperator_Minus,

	/** CXUnaryOperator_Not (bitwise ~). */
	CXUnaryOperator_Not,

	/** CXUnaryOperator_LNot (logical !). */
	CXUnaryOperator_LNot;
}
