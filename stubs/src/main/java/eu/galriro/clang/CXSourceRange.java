package eu.galriro.clang;

/**
 * Stand-in for the source range struct (CXSourceRange) of the native libclang binding (SWIG JNI), which is not
 * available here, so no instance is ever created.
 */
public final class CXSourceRange {

	/** No instances without the native binding. */
	private CXSourceRange() {
	}
}
