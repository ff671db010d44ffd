package eu.galriro.clang;

/**
 * Stand-in for the unsaved file struct (CXUnsavedFile: file name and contents handed to the parser) of the native
 * libclang binding (SWIG JNI), which is not available here: allocating one fails with the {@link UnsatisfiedLinkError}
 * of {@link ClangJniLoader}, as do its setters.
 */
public class CXUnsavedFile {

	/** Allocates the native struct; fails here. */
	public CXUnsavedFile() {
		// Throws here; the binding allocates the struct.
		throw ClangJniLoader.notAvailable();
	}

	/** Sets the file name. */
	public void setFilename(String filename) {
		throw ClangJniLoader.notAvailable();
	}

	/** Sets the contents. */
	public void setContents(String contents) {
		throw ClangJniLoader.notAvailable();
	}

	/** Sets the length of the contents. */
	public void setLength(int length) {
		throw ClangJniLoader.notAvailable();
	}

	/** Frees the native struct. */
	public void delete() {
		throw ClangJniLoader.notAvailable();
	}
}
