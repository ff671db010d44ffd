package org.conqat.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The entry of a project in the global project index: its stable internal id, its public ids (the first is the
 * primary one), its name, its branches of interest and whether it is being deleted or reanalyzed.
 */
public final class ProjectInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The internal id. */
	private final InternalProjectId internalId;

	/** The public ids, the primary one first; never empty. */
	private final ArrayList<PublicProjectId> publicIds;

	/** The name shown to users. */
	private final String name;

	/** The default branch of the project. */
	private final String defaultBranch;

	/** The branch the UI shows first, or {@code null} to show the default branch. */
	private final String preselectedUIBranch;

	/** Whether the project is being deleted. */
	private final boolean deleting;

	/** Whether the project is being reanalyzed. */
	private final boolean reanalyzing;

	/** Constructor. */
	public ProjectInfo(InternalProjectId internalId, List<PublicProjectId> publicIds, String name,
			String defaultBranch, String preselectedUIBranch, boolean deleting, boolean reanalyzing) {
		// An empty list is rejected because getPrimaryPublicId reads the first element; a null
		// list fails here with a NullPointerException.
		if (publicIds.isEmpty()) {
			throw new IllegalArgumentException("A project needs at least one public id");
		}
		this.internalId = Objects.requireNonNull(internalId, "internalId");
		// The list is copied, so later changes to the caller's list do not alter this entry.
		// Callers only ever get a read-only view of it.
		this.publicIds = new ArrayList<>(publicIds);
		this.name = name;
		this.defaultBranch = defaultBranch;
		this.preselectedUIBranch = preselectedUIBranch;
		this.deleting = deleting;
		this.reanalyzing = reanalyzing;
	}

	/** Returns the internal id. */
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/** Returns the primary public id. */
	public PublicProjectId getPrimaryPublicId() {
		// Cannot fail, since the constructor rejects an empty list.
		return publicIds.getFirst();
	}

	/** Returns all public ids, the primary one first. */
	public List<PublicProjectId> getPublicIds() {
		return Collections.unmodifiableList(publicIds);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the default branch. */
	public String getDefaultBranch() {
		return defaultBranch;
	}

	/** Returns the branch the UI shows first, or {@code null} if it shows the default branch. */
	public String getPreselectedUIBranch() {
		return preselectedUIBranch;
	}

	/** Returns whether the project is being deleted. */
	public boolean isDeleting() {
		return deleting;
	}

	/** Returns whether the project is being deleted or reanalyzed. */
	public boolean isDeletingOrReanalyzing() {
		// Callers that must skip projects in either state use this rather than checking isDeleting
		// alone.
		return deleting || reanalyzing;
	}

	@Override
	public String toString() {
		// Gives e.g. "my-project (0f3a…)": the primary public id, then the internal id.
		return getPrimaryPublicId() + " (" + internalId + ")";
	}
}
