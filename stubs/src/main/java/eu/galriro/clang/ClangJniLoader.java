package eu.galriro.clang;

/**
 * Stand-in for the loader of the native libclang binding (SWIG JNI), which is not available here. No native library is
 * ever loaded: {@link #ensureLoaded()} and every function of this package that would call into libclang fail with an
 * {@link UnsatisfiedLinkError}, as a JNI binding without its library does. So no translation unit is ever created and
 * the clang-based paths report that clang is unavailable.
 */
public final class ClangJniLoader {

	/** No instances. */
	private ClangJniLoader() {
	}

	/** Loads the native libclang binding; always fails here. */
	public static void ensureLoaded() {
		// Always throws here, where the binding's loader loads libclang.
		throw notAvailable();
	}

	/** Returns the error that every call into the missing native library raises. */
	static UnsatisfiedLinkError notAvailable() {
		return new UnsatisfiedLinkError(
				"The native libclang binding is not available: eu.galriro.clang is a stand-in without libclang");
	}
}
