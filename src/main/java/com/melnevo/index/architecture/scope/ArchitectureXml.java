package com.melnevo.index.architecture.scope;

/** The element and attribute names of the XML format of architectures. */
public final class ArchitectureXml {

	/** The root element. */
	public static final String ROOT = "conqat-architecture";

	/** The attribute of the root element naming the project. */
	public static final String PROJECT = "project";

	/** The attribute of the root element naming the creator. */
	public static final String CREATED_BY = "created-by";

	/** The attribute of the root element holding the creation time in milliseconds. */
	public static final String CREATION_DATE = "creation-date";

	/** A component. */
	public static final String COMPONENT = "component";

	/** The name of a component. */
	public static final String NAME = "name";

	/** A code mapping of a component. */
	public static final String CODE_MAPPING = "code-mapping";

	/** The regex of a code mapping. */
	public static final String REGEX = "regex";

	/** A policy allowing dependencies. */
	public static final String ALLOW = "allow";

	/** A policy denying dependencies. */
	public static final String DENY = "deny";

	/** The source component of a policy. */
	public static final String SOURCE = "source";

	/** The target component of a policy. */
	public static final String TARGET = "target";

	/**
	 * This class holds only constants and is never instantiated. The reader compares these names
	 * exactly and case-sensitively, so renaming one changes the accepted file format.
	 */
	private ArchitectureXml() {
	}
}
