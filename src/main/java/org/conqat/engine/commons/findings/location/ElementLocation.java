package org.conqat.engine.commons.findings.location;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The location of a finding that covers a whole element (file), given by its uniform path. Subclasses narrow it down
 * to a part of the element. Locations are immutable; their JSON form names the concrete kind in {@code "type"}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ElementLocation.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = ElementLocation.class, name = "element"),
		@JsonSubTypes.Type(value = TextRegionLocation.class, name = "text-region") })
public class ElementLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the element. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Constructor. */
	@JsonCreator
	public ElementLocation(@JsonProperty("uniformPath") String uniformPath) {
		// A JSON object without uniformPath therefore fails to read instead of yielding a location
		// without a path.
		this.uniformPath = Objects.requireNonNull(uniformPath, "uniformPath");
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the location in a form for people to read, e.g. in log messages. */
	public String toLocationString() {
		return uniformPath;
	}

	@Override
	public boolean equals(Object other) {
		// The classes must match exactly, so an ElementLocation never equals a TextRegionLocation
		// with the same path. This keeps equals symmetric with the subclass override, which relies
		// on this check before it casts.
		return other != null && other.getClass() == getClass()
				&& uniformPath.equals(((ElementLocation) other).uniformPath);
	}

	@Override
	public int hashCode() {
		// Consistent with equals. A subclass that adds fields must override this too.
		return uniformPath.hashCode();
	}

	@Override
	public String toString() {
		return toLocationString();
	}
}
