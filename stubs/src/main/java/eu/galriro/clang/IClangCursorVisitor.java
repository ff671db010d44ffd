package eu.galriro.clang;

/**
 * Stand-in for the visitor callback of clang_visitChildren in the native libclang binding (SWIG JNI), which is not
 * available here, so no visitor is ever called.
 */
@FunctionalInterface
public interface IClangCursorVisitor {

	/** Visits a cursor with its parent and tells how to continue the traversal. */
	CXChildVisitResult visit(CXCursor cursor, CXCursor parent);
}
