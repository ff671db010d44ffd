package eu.galriro.clang;

/**
 * Stand-in for the hand-written helpers of the native libclang binding (SWIG JNI) around libclang's callback and
 * out-parameter functions, which is not available here: both fail with the {@link UnsatisfiedLinkError} of {@link
 * ClangJniLoader}.
 */
public final class ClangBinding {

	/** No instances. */
	private ClangBinding() {
	}

	/** Visits the children of the cursor with the visitor (clang_visitChildren). */
	public static void visitChildren(CXCursor cursor, IClangCursorVisitor visitor) {
		// Throws, so unlike clang_visitChildren the visitor is never called.
		throw ClangJniLoader.notAvailable();
	}

	/** Returns file, line and offset of the spelling location (clang_getSpellingLocation). */
	public static ClangSpellingLocationProperties getSpellingLocationProperties(CXSourceLocation location) {
		throw ClangJniLoader.notAvailable();
	}
}
