package eu.galriro.clang;

/**
 * Stand-in for the binary operator kind enum (CXBinaryOperatorKind) of the native libclang binding (SWIG JNI), which is
 * not available here, so no instance is ever created.
 */
public final class CXBinaryOperatorKind {

	/** No instances without the native binding. */
	private CXBinaryOperatorKind() {
	}
}
