package eu.galriro.check.java.comment;

import static eu.galriro.check.base.CommentCheckBase.EJavaDocParameter.OPTIONAL_TEXT;
import static eu.galriro.check.base.CommentCheckBase.EJavaDocParameter.REFERENCE;
import static eu.galriro.check.base.CommentCheckBase.EJavaDocParameter.TEXT;

import java.util.List;
import java.util.stream.Collectors;

import eu.galriro.check.base.CommentCheckBase.EJavaDocParameter;
import eu.galriro.check.base.CommentCheckBase.IJavaDocTag;

/** The JavaDoc inline tags (written in braces, e.g. "{@link Foo}") with their expected parameters. */
public enum EJavaDocInlineTag implements IJavaDocTag {

	/** Text in code font. */
	CODE("@code", OPTIONAL_TEXT),

	/** The relative path to the root of the generated documentation. */
	DOC_ROOT("@docRoot"),

	/** A term for the index. */
	INDEX("@index", TEXT),

	/** Copies the documentation of the overridden element. */
	INHERIT_DOC("@inheritDoc"),

	/** A link to a program element, optionally with a label. */
	LINK("@link", REFERENCE, OPTIONAL_TEXT),

	/** A link in plain text font. */
	LINKPLAIN("@linkplain", REFERENCE, OPTIONAL_TEXT),

	/** Text that is not interpreted as HTML or tags. */
	LITERAL("@literal", OPTIONAL_TEXT),

	/** The description of the return value. */
	RETURN("@return", TEXT),

	/** A code snippet. */
	SNIPPET("@snippet", OPTIONAL_TEXT),

	/** The summary of the element. */
	SUMMARY("@summary", TEXT),

	/** A system property. */
	SYSTEM_PROPERTY("@systemProperty", REFERENCE),

	/** The value of a constant, optionally referenced. */
	VALUE("@value", OPTIONAL_TEXT);

	/** The name with "@". */
	private final String name;

	/** The expected parameters. */
	private final List<EJavaDocParameter> parameters;

	/**
	 * The parameters are kept in declaration order, which is the order they must appear in after
	 * the tag. DOC_ROOT and INHERIT_DOC get an empty list and so accept no content.
	 */
	EJavaDocInlineTag(String name, EJavaDocParameter... parameters) {
		this.name = name;
		this.parameters = List.of(parameters);
	}

	@Override
	public String getName() {
		// The name has no opening brace; JavaDocTagCompletenessCheck prefixes "{" for its lookup,
		// so RETURN here and the block tag RETURN stay separate.
		return name;
	}

	@Override
	public List<EJavaDocParameter> getParameters() {
		return parameters;
	}

	/** Returns the tag with its expected parameters, e.g. "@link REFERENCE OPTIONAL_TEXT". */
	@Override
	public String toString() {
		return name + parameters.stream().map(parameter -> " " + parameter).collect(Collectors.joining());
	}
}
