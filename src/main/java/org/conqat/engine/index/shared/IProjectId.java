package org.conqat.engine.index.shared;

import java.io.Serializable;

/** Identifies a project, either by one of its public ids or by its stable internal id. */
public interface IProjectId extends Serializable {

	/** Returns whether this is an {@link InternalProjectId}. */
	boolean isInternal();
}
