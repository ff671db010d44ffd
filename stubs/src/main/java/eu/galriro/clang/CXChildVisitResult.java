package eu.galriro.clang;

/**
 * Stand-in for the traversal directive enum (CXChildVisitResult) of the native libclang binding (SWIG JNI), which is
 * not available here: only the constants that callers name, with libclang's names.
 */
public enum CXChildVisitResult {

	/** CXChildVisit_Break. */
	CXChildVisit_Break,

	/** CXChildVisit_Continue. */
	CXChildVisit_Continue,

	/** CXChildVisit_Recurse. */
	CXChildVisit_Recurse;
}
