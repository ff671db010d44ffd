/*
 * Mirrors libclang's C functions as static methods, but each one throws the UnsatisfiedLinkError
 * from ClangJniLoader.notAvailable() instead of calling into libclang, so no index, translation
 * unit, cursor, type or string ever comes back and callers fail at their first call.
 */
package eu.galriro.clang;

/**
 * Stand-in for the static mirror of the libclang C API of the native libclang binding (SWIG JNI), which is not
 * available here: every function fails with the {@link UnsatisfiedLinkError} of {@link ClangJniLoader}, since there is
 * no library to call and no handle to pass.
 */
public final class Clang {

	/** No instances. */
	private Clang() {
	}

	/** clang_createIndex. */
	public static SWIGTYPE_p_void clang_createIndex(int excludeDeclarationsFromPch, int displayDiagnostics) {
		// In libclang, clang_createIndex returns a new index handle, but here the call throws
		// before any index exists, so no handle can reach the later functions.
		throw ClangJniLoader.notAvailable();
	}

	/** clang_disposeIndex. */
	public static void clang_disposeIndex(SWIGTYPE_p_void index) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_parseTranslationUnit. */
	public static SWIGTYPE_p_CXTranslationUnitImpl clang_parseTranslationUnit(SWIGTYPE_p_void index,
			String sourceFilename, String[] commandLineArgs, CXUnsavedFile[] unsavedFiles, int numUnsavedFiles,
			long options) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_disposeTranslationUnit. */
	public static void clang_disposeTranslationUnit(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getTranslationUnitCursor. */
	public static CXCursor clang_getTranslationUnitCursor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getTranslationUnitSpelling. */
	public static CXString clang_getTranslationUnitSpelling(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getNumDiagnostics. */
	public static long clang_getNumDiagnostics(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getDiagnostic. */
	public static SWIGTYPE_p_CXDiagnostic clang_getDiagnostic(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			long index) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getCursorKind. */
	public static CXCursorKind clang_getCursorKind(CXCursor cursor) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getCursorType. */
	public static CXType clang_getCursorType(CXCursor cursor) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getCursorSpelling. */
	public static CXString clang_getCursorSpelling(CXCursor cursor) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getCursorExtent. */
	public static CXSourceRange clang_getCursorExtent(CXCursor cursor) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getRangeStart. */
	public static CXSourceLocation clang_getRangeStart(CXSourceRange range) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getRangeEnd. */
	public static CXSourceLocation clang_getRangeEnd(CXSourceRange range) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_Location_isFromMainFile. */
	public static int clang_Location_isFromMainFile(CXSourceLocation location) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getCString (the binding disposes the string after reading it). */
	public static String clang_getCString(CXString string) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getTypeSpelling. */
	public static CXString clang_getTypeSpelling(CXType type) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getTypeDeclaration. */
	public static CXCursor clang_getTypeDeclaration(CXType type) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getTypedefDeclUnderlyingType. */
	public static CXType clang_getTypedefDeclUnderlyingType(CXCursor cursor) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_Type_getNamedType. */
	public static CXType clang_Type_getNamedType(CXType type) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getArgType. */
	public static CXType clang_getArgType(CXType type, int index) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getNumArgTypes. */
	public static int clang_getNumArgTypes(CXType type) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_isFunctionTypeVariadic. */
	public static long clang_isFunctionTypeVariadic(CXType type) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getCursorUnaryOperatorKind. */
	public static CXUnaryOperatorKind clang_getCursorUnaryOperatorKind(CXCursor cursor) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getCursorBinaryOperatorKind. */
	public static CXBinaryOperatorKind clang_getCursorBinaryOperatorKind(CXCursor cursor) {
		throw ClangJniLoader.notAvailable();
	}

	/** clang_getBinaryOperatorKindSpelling. */
	public static CXString clang_getBinaryOperatorKindSpelling(CXBinaryOperatorKind kind) {
		throw ClangJniLoader.notAvailable();
	}
}
