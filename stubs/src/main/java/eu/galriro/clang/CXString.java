package eu.galriro.clang;

/**
 * Stand-in for the string struct (CXString) of the native libclang binding (SWIG JNI), which is not available here, so
 * no instance is ever created.
 */
public final class CXString {

	/** No instances without the native binding. */
	private CXString() {
	}
}
