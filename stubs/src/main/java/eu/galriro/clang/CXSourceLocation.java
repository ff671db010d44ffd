package eu.galriro.clang;

/**
 * Stand-in for the source location struct (CXSourceLocation) of the native libclang binding (SWIG JNI), which is not
 * available here, so no instance is ever created.
 */
public final class CXSourceLocation {

	/** No instances without the native binding. */
	private CXSourceLocation() {
	}
}
