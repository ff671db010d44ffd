package org.conqat.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** The name of a code scope, a part of a project's code that is analysed with its own analysis profile. */
public final class CodeScopeName implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name. */
	@JsonValue
	private final String name;

	/** Constructor. */
	@JsonCreator
	public CodeScopeName(String name) {
		// Rejecting null lets equals, hashCode and toString use the name without checks.
		this.name = Objects.requireNonNull(name, "name");
	}

	@Override
	public boolean equals(Object other) {
		// Case-sensitive: "Main" and "main" are different scopes.
		return other instanceof CodeScopeName codeScopeName && name.equals(codeScopeName.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
