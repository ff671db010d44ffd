package eu.galriro.clang;

/**
 * Stand-in for the type kind enum (CXTypeKind) of the native libclang binding (SWIG JNI), which is not available here:
 * only the constants that callers name, with libclang's names.
 */
public enum CXTypeKind {

	/** CXType_Bool. */
	CXType_Bool,

	/** CXType_Char_U. */
	CXType_Char_U,

	/** CXType_UChar. */
	CXType_UChar,

	/** CXType_UShort. */
	CXType_UShort,

	/** CXType_UInt. */
	CXType_UInt,

	/** CXType_ULong. */
	CXType_ULong,

	/** CXType_ULongLong. */
	CXType_ULongLong,

	/** CXType_Char_S. */
	CXType_Char_S,

	/** CXType_SChar. */
	CXType_SChar,

	/** CXType_Short. */
	CXType_Short,

	/** CXType_Int. */
	CXType_Int,

	/** CXType_Long. */
	CXType_Long,

	/** CXType_LongLong. */
	CXType_LongLong,

	/** CXType_Float. */
	CXType_Float,

	/** CXType_Double. */
	CXType_Double,

	/** CXType_LongDouble. */
	CXType_LongDouble,

	/** CXType_Float128. */
	CXType_Float128,

	/** CXType_Float16. */
	CXType_Float16,

	/** CXType_Enum. */
	CXType_Enum,

	/** CXType_Typedef. */
	CXType_Typedef,

	/** CXType_Elaborated. */
	CXType_Elaborated;
}
