package eu.galriro.clang;

/**
 * Stand-in for the opaque translation unit handle (CXTranslationUnit) of the native libclang binding (SWIG JNI), which
 * is not available here, so no instance is ever created.
 */
public final class SWIGTYPE_p_CXTranslationUnitImpl {

	/** No instances without the native binding. */
	private SWIGTYPE_p_CXTranslationUnitImpl() {
	}
}
