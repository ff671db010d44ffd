package com.melnevo.core.index;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The global index of all projects: one {@link ProjectInfo} per internal project id. A public id normally belongs
 * to one project; while a project is reanalyzed, its old and its new incarnation share their public ids.
 */
@Index(name = ProjectIndex.NAME, valueClasses = ProjectInfo.class)
public class ProjectIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "projects";

	/** The project infos keyed by internal id. */
	private final ValueIndex<ProjectInfo> delegate;

	/** Constructor. */
	public ProjectIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the project info, replacing the one stored for the same internal id. */
	public void updateProjectInfo(ProjectInfo projectInfo) throws StorageException {
		// The key is only the internal id. Public ids are not keys, so resolving a public id scans
		// all projects.
		delegate.setValue(projectInfo.getInternalId().toString(), projectInfo);
	}

	/** Returns the infos of all projects, ordered by internal id. */
	public List<ProjectInfo> getAllProjectInfos() throws StorageException {
		// The empty prefix selects all entries, in the order of the key text, which is the
		// internal id.
		return delegate.getEntriesStartingWith("").getSecondList();
	}

	/** Returns the primary public ids of all projects. */
	public List<PublicProjectId> getAllPrimaryPublicProjectIds() throws StorageException {
		List<PublicProjectId> result = new ArrayList<>();
		for (ProjectInfo projectInfo : getAllProjectInfos()) {
			result.add(projectInfo.getPrimaryPublicId());
		}
		return result;
	}

	/**
	 * Returns the project with the given internal or public id. For a public id shared by several projects the one
	 * that is not being deleted or reanalyzed wins.
	 */
	public Optional<ProjectInfo> tryResolveProject(IProjectId projectId) throws StorageException {
		if (projectId instanceof InternalProjectId internalId) {
			// A direct lookup by internal id. Whether the project is being deleted or reanalyzed
			// does not matter here.
			return Optional.ofNullable(delegate.getValue(internalId.toString()));
		}
		ProjectInfo candidate = null;
		for (ProjectInfo projectInfo : getAllProjectInfos()) {
			if (!projectInfo.getPublicIds().contains(projectId)) {
				continue;
			}
			// For example, if an old reanalyzing and a new incarnation share "p", the new one wins
			// whatever their order.
			if (!projectInfo.isDeletingOrReanalyzing()) {
				return Optional.of(projectInfo);
			}
			// If every match is being deleted or reanalyzed, the first one in internal id order is
			// returned.
			if (candidate == null) {
				candidate = projectInfo;
			}
		}
		return Optional.ofNullable(candidate);
	}

	/** Returns the project with the given id; fails with a {@link StorageException} for an unknown project. */
	public ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		// Fails with a plain StorageException, while the index layer's lookup fails with a
		// SchemaNotFoundException.
		return tryResolveProject(projectId)
				.orElseThrow(() -> new StorageException("Could not find a project with ID " + projectId + "."));
	}

	/** Returns the name of the project with the given public id, or {@code null} for an unknown project. */
	public String findProjectName(PublicProjectId projectId) throws StorageException {
		// An unknown project gives null, not an exception.
		return tryResolveProject(projectId).map(ProjectInfo::getName).orElse(null);
	}

	/**
	 * Returns the given project and all projects that share a public id with it (the incarnations of a project while
	 * it is reanalyzed), the given one first.
	 */
	public Set<InternalProjectId> getRelatedInternalProjectIds(InternalProjectId internalId) throws StorageException {
		Set<InternalProjectId> result = new LinkedHashSet<>();
		// The given id is always in the result, first, even when no project has it.
		result.add(internalId);
		ProjectInfo project = delegate.getValue(internalId.toString());
		if (project == null) {
			return result;
		}
		for (ProjectInfo other : getAllProjectInfos()) {
			// One shared public id is enough. The project matches itself too, and the set keeps it
			// once.
			if (other.getPublicIds().stream().anyMatch(project.getPublicIds()::contains)) {
				result.add(other.getInternalId());
			}
		}
		return result;
	}
}
