package eu.galriro.check.cpp.misra.arrays;

/** The kind of the elements of an array whose initialization is parsed. */
enum EArrayType {

	/** Scalar elements (arithmetic types, pointers, enums). */
	PRIMITIVE,

	/** Elements of a struct (or class or union) type, initialized by braces of their own. */
	STRUCT,

	/** Elements of a type that could not be determined. */
	UNKNOWN
}
