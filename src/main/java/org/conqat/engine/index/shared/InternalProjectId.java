package org.conqat.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;

/** The stable id of a project (a UUID); it never changes, unlike its public ids. */
public final class InternalProjectId extends ProjectIdBase {

	private static final long serialVersionUID = 1L;

	/** Constructor; fails with an {@link IllegalArgumentException} if the id is not a UUID. */
	@JsonCreator
	public InternalProjectId(String projectId) {
		// The base constructor must run first, so the id is checked after it. A failing check
		// throws, and no instance is returned.
		super(projectId);
		if (!INTERNAL_ID_PATTERN.matcher(projectId).matches()) {
			throw new IllegalArgumentException("Invalid internal project id '" + projectId + "'");
		}
	}

	@Override
	public boolean isInternal() {
		return true;
	}
}
