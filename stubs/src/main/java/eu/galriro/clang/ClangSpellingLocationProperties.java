package eu.galriro.clang;

/**
 * Stand-in for the spelling location (file, line, offset) that the native libclang binding (SWIG JNI) returns; that
 * binding is not available here, so no instance is ever created.
 */
public final class ClangSpellingLocationProperties {

	/** The file name. */
	private final String file;

	/** The line (1-based). */
	private final int line;

	/** The offset (0-based) in the file. */
	private final int offset;

	/** Constructor. */
	ClangSpellingLocationProperties(String file, int line, int offset) {
		this.file = file;
		this.line = line;
		this.offset = offset;
	}

	/** Returns the file name. */
	public String getFile() {
		return file;
	}

	/** Returns the line (1-based). */
	public int getLine() {
		return line;
	}

	/** Returns the offset (0-based) in the file. */
	public int getOffset() {
		return offset;
	}
}
