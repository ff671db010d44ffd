package com.melnevo.core.utils;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;

/** Helpers for the data of a project. */
public final class ProjectUtils {

	private ProjectUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the configuration stored in the project's meta index, or {@code null} if none is stored. */
	public static ProjectConfiguration retrieveProjectConfig(MetaIndex metaIndex) throws StorageException {
		// The configuration is looked up by its class in the meta index. The result is null when
		// nothing is stored.
		return metaIndex.getValue(ProjectConfiguration.class);
	}

	/** Returns the configuration stored in the meta index of the project, or {@code null} if none is stored. */
	public static ProjectConfiguration retrieveProjectConfig(InternalProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		// This opens the project's meta index and reads the configuration through the method
		// above.
		return retrieveProjectConfig(indexLayer.openProjectIndex(projectId, MetaIndex.class, null));
	}
}
