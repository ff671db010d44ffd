package com.melnevo.core.analysis.configuration.index.model;

import com.melnevo.core.index.IndexLayer;

import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Reads the {@link ProjectConfiguration} that a project keeps in its {@link MetaIndex}. */
public final class ProjectConfigurationUtils {

	private ProjectConfigurationUtils() {
		// Throws so the class cannot be instantiated, not even by reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the configuration of the project, or {@code null} if none is stored. */
	public static @Nullable ProjectConfiguration getProjectConfiguration(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		// This reads the single ProjectConfiguration value from the project's meta index. It
		// returns null if none has been stored.
		return indexLayer.openProjectIndex(projectId, MetaIndex.class, null).getValue(ProjectConfiguration.class);
	}

	/** Returns the configuration of the project, or {@code null} if none is stored. */
	public static @Nullable ProjectConfiguration getProjectConfiguration(ProjectInfo projectInfo, IndexLayer indexLayer)
			throws StorageException {
		// The lookup goes by the project's internal id, not by a public id.
		return getProjectConfiguration(projectInfo.getInternalId(), indexLayer);
	}

	/** Returns the configuration of the project of the storage system, or {@code null} if none is stored. */
	public static @Nullable ProjectConfiguration getProjectConfiguration(ProjectStorageSystem storageSystem)
			throws StorageException {
		// This is the same read as the IndexLayer variant, but through a storage system that is
		// already open.
		return storageSystem.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);
	}

	/**
	 * Returns the project configuration stored in the project's meta index; if none is stored, {@code null} if
	 * {@code nullIfMissing}, else fails.
	 */
	public static @Nullable ProjectConfiguration getProjectConfiguration(MetaIndex metaIndex, boolean nullIfMissing)
			throws StorageException {
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		// A missing configuration fails only when nullIfMissing is false. A stored configuration
		// is returned in both cases.
		if (configuration == null && !nullIfMissing) {
			throw new StorageException("No project configuration stored");
		}
		return configuration;
	}
}
