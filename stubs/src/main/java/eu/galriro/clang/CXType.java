package eu.galriro.clang;

/**
 * Stand-in for the type struct (CXType) of the native libclang binding (SWIG JNI), which is not available here, so no
 * instance is ever created.
 */
public final class CXType {

	/** No instances without the native binding. */
	private CXType() {
	}

	/** Returns the kind of the type. */
	public CXTypeKind getKind() {
		// Throws here; the binding returns the kind.
		throw ClangJniLoader.notAvailable();
	}
}
