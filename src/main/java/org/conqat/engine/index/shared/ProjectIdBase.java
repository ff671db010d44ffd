package org.conqat.engine.index.shared;

import java.util.Objects;
import java.util.regex.Pattern;

import com.fasterxml.jackson.annotation.JsonValue;

/** Base class of the project ids: an immutable, non-empty string. */
public abstract class ProjectIdBase implements IProjectId {

	private static final long serialVersionUID = 1L;

	/** Format of internal ids (a UUID); public ids may not have this form, so both kinds can be told apart. */
	/* package */ static final Pattern INTERNAL_ID_PATTERN = Pattern
			.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	/** The id string; it is also the JSON form of the id. */
	@JsonValue
	public final String projectId;

	/** Constructor; fails with an {@link IllegalArgumentException} for an empty id. */
	protected ProjectIdBase(String projectId) {
		// Also rejects ids made only of whitespace, such as "  ".
		if (projectId == null || projectId.isBlank()) {
			throw new IllegalArgumentException("Project id must not be empty");
		}
		this.projectId = projectId;
	}

	/**
	 * Converts the string into an {@link InternalProjectId} if it has the form of one (a UUID), else into a
	 * {@link PublicProjectId}. Fails with an {@link IllegalArgumentException} for an invalid id.
	 */
	public static IProjectId convert(String projectId) {
		// The null check comes first because a matcher cannot take null; a null id then reaches
		// the PublicProjectId constructor, which rejects it.
		if (projectId != null && INTERNAL_ID_PATTERN.matcher(projectId).matches()) {
			return new InternalProjectId(projectId);
		}
		return new PublicProjectId(projectId);
	}

	@Override
	public boolean equals(Object other) {
		// Exact class comparison keeps an internal and a public id with the same string from being
		// equal.
		return other != null && other.getClass() == getClass() && projectId.equals(((ProjectIdBase) other).projectId);
	}

	@Override
	public int hashCode() {
		// Includes the class so the hash stays consistent with equals.
		return Objects.hash(getClass(), projectId);
	}

	@Override
	public String toString() {
		return projectId;
	}
}
