package eu.galriro.check.java.comment;

import static eu.galriro.check.base.CommentCheckBase.EJavaDocParameter.OPTIONAL_TEXT;
import static eu.galriro.check.base.CommentCheckBase.EJavaDocParameter.PARAMETER_NAME;
import static eu.galriro.check.base.CommentCheckBase.EJavaDocParameter.REFERENCE;
import static eu.galriro.check.base.CommentCheckBase.EJavaDocParameter.TEXT;

import java.util.List;
import java.util.stream.Collectors;

import eu.galriro.check.base.CommentCheckBase.EJavaDocParameter;
import eu.galriro.check.base.CommentCheckBase.IJavaDocTag;

/** The JavaDoc block tags (which start a line of the comment) with their expected parameters. */
public enum EJavaDocBlockTag implements IJavaDocTag {

	/** Author of the documented element. */
	AUTHOR("@author", TEXT),

	/** Deprecation, usually with an explanation. */
	DEPRECATED("@deprecated", OPTIONAL_TEXT),

	/** An exception that may be thrown. */
	EXCEPTION("@exception", REFERENCE, OPTIONAL_TEXT),

	/** Hides the element from the documentation. */
	HIDDEN("@hidden"),

	/** A parameter or type parameter. */
	PARAM("@param", PARAMETER_NAME, TEXT),

	/** A service provided by a module. */
	PROVIDES("@provides", REFERENCE, OPTIONAL_TEXT),

	/** The return value. */
	RETURN("@return", TEXT),

	/** A reference to related documentation. */
	SEE("@see", TEXT),

	/** A serializable field. */
	SERIAL("@serial", OPTIONAL_TEXT),

	/** The data written by a serialization method. */
	SERIAL_DATA("@serialData", OPTIONAL_TEXT),

	/** A component of serialPersistentFields. */
	SERIAL_FIELD("@serialField", TEXT),

	/** The version since which the element exists. */
	SINCE("@since", TEXT),

	/** An exception that may be thrown. */
	THROWS("@throws", REFERENCE, OPTIONAL_TEXT),

	/** A service used by a module. */
	USES("@uses", REFERENCE, OPTIONAL_TEXT),

	/** The version of the element. */
	VERSION("@version", TEXT);

	/** The name with "@". */
	private final String name;

	/** The expected parameters. */
	private final List<EJavaDocParameter> parameters;

	/**
	 * List.of copies the varargs into an unmodifiable list, so getParameters cannot change a
	 * constant's parameters. A tag given no parameters, such as HIDDEN, gets an empty list, which
	 * means the tag must have no content.
	 */
	EJavaDocBlockTag(String name, EJavaDocParameter... parameters) {
		this.name = name;
		this.parameters = List.of(parameters);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<EJavaDocParameter> getParameters() {
		return parameters;
	}

	/** Returns the tag with its expected parameters, e.g. "@param PARAMETER_NAME TEXT". */
	@Override
	public String toString() {
		// Without parameters this is just the name, e.g. "@hidden". The parameter order shown is
		// the order the completeness check expects in the comment.
		return name + parameters.stream().map(parameter -> " " + parameter).collect(Collectors.joining());
	}
}
