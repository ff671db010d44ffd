package org.conqat.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;

/** A project id as users see it. A project may have several; they may change over time. */
public final class PublicProjectId extends ProjectIdBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public PublicProjectId(String projectId) {
		// The base constructor rejects null and blank ids with an IllegalArgumentException.
		super(projectId);
	}

	@Override
	public boolean isInternal() {
		return false;
	}
}
