package com.melnevo.service.framework;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * The storage of one project, accessed on behalf of a user outside of a service call (e.g. by a background job).
 */
public interface IStorageQueryContext extends IStorageInfo {

	/** Returns the user on whose behalf the storage is accessed. */
	User getUser();

	/** Returns the global storage system. */
	GlobalStorageSystem getGlobalStorageSystem();

	/**
	 * Narrowed to the commit-resolving system, which the default openProjectIndex delegates to.
	 */
	@Override
	CommitResolvingStorageSystem getProjectStorageSystem();

	/** Opens the index of the project as seen through the history access option ({@code null}: non-historised). */
	default <T> T openProjectIndex(Class<T> indexClass, HistoryAccessOption option) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, option);
	}

	/** Creates the context for the project and the user. */
	static IStorageQueryContext create(IndexLayer indexLayer, InternalProjectId projectId, User user)
			throws StorageException {
		// Both storage systems are opened once here and reused by every call on the returned
		// context; if either cannot be opened, no context is created.
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		return new IStorageQueryContext() {
			@Override
			public User getUser() {
				return user;
			}

			@Override
			public GlobalStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}

			@Override
			public CommitResolvingStorageSystem getProjectStorageSystem() {
				return projectStorageSystem;
			}
		};
	}
}
