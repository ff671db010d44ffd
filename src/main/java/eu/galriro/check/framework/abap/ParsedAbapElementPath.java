package eu.galriro.check.framework.abap;

import java.util.Arrays;
import java.util.Locale;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.lib.commons.string.StringUtils;

/**
 * The uniform path of an ABAP repository object, parsed. The last path segment is named after the object and its
 * type, optionally followed by an include and the file extension: "&lt;name&gt;.&lt;type&gt;[.&lt;include&gt;].&lt;ext&gt;"
 * (e.g. "src/zcl_a.clas.abap", "src/zcl_a.clas.locals_imp.abap" for the local classes of a global class,
 * "src/zi_view.ddls.asddls" or "src/zi_view.bdef.asbdef").
 */
public class ParsedAbapElementPath {

	/** The name of the object. */
	private final String objectName;

	/** The type of the object. */
	private final EAbapObjectType type;

	/**
	 * Parses the given uniform path. With lenient parsing, a path whose object type is missing or not one of
	 * {@link EAbapObjectType} has a null type; otherwise such a path is an error.
	 *
	 * @throws ConQATException
	 *             if the path does not name an ABAP object (of a known type, unless lenient).
	 */
	public ParsedAbapElementPath(String uniformPath, boolean lenient) throws ConQATException {
		// Only the last path segment is parsed; "src/zcl_a.clas.locals_imp.abap" gives zcl_a,
		// clas, locals_imp and abap.
		String[] parts = StringUtils.getLastPart(uniformPath, "/").split("\\.");
		objectName = parts[0];
		EAbapObjectType parsedType = null;
		// With fewer than three parts, e.g. "zcl_a.abap", there is no type segment and the type
		// stays null.
		if (parts.length >= 3) {
			// The type is matched against the enum names ignoring case, so "clas" gives CLAS.
			parsedType = Arrays.stream(EAbapObjectType.values()).filter(value -> value.name().equalsIgnoreCase(parts[1]))
					.findFirst().orElse(null);
		}
		// An empty name, as for a segment starting with a dot, fails even with lenient parsing.
		if (objectName.isEmpty() || (parsedType == null && !lenient)) {
			throw new ConQATException("Not the path of an ABAP object of known type: " + uniformPath);
		}
		type = parsedType;
	}

	/** Returns the type of the object, null for a lenient path without known type. */
	public EAbapObjectType getType() {
		return type;
	}

	/** Returns the name of the object in upper case, e.g. the name of the class for {@link EAbapObjectType#CLAS}. */
	public String getClassName() {
		return objectName.toUpperCase(Locale.ROOT);
	}
}
