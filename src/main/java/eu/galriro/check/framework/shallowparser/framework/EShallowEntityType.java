package eu.galriro.check.framework.shallowparser.framework;

/** The kinds of entities a shallow parser recognizes. The finer kind is the entity's subtype. */
public enum EShallowEntityType {

	/** Modules, namespaces and similar containers of types. */
	MODULE,

	/** Types such as classes, interfaces, enums, annotations and records. */
	TYPE,

	/** Methods, constructors, initializers and lambdas. */
	METHOD,

	/** Fields, enum literals and other members holding a value. */
	ATTRIBUTE,

	/** Statements inside methods, including blocks such as if, loops and try. */
	STATEMENT,

	/** Information about the code, such as package and import declarations and annotations. */
	META
}
