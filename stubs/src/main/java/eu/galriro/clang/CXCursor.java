package eu.galriro.clang;

/**
 * Stand-in for the cursor struct (CXCursor) of the native libclang binding (SWIG JNI), which is not available here, so
 * no instance is ever created.
 */
public final class CXCursor {

	/** No instances without the native binding. */
	private CXCursor() {
	}

	/** Returns the kind of the cursor. */
	public CXCursorKind getKind() {
		// Throws here; the binding returns the kind.
		throw ClangJniLoader.notAvailable();
	}
}
