/*
 * Holds the per-call context handed to a service: the caller's user and permissions, the resolved
 * project ids, and the storage, locking, messaging, authentication and AI services the call may
 * need. Every field is set once in the constructor and only read through getters, so an instance
 * does not change after it is built. The constructor opens the global storage system from the
 * given index layer. It also opens the project storage system up front when a usable project id is
 * present. The overloads taking a project open further storage systems on demand, through the same
 * layer and cache configuration.
 */
package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import java.net.URI;

import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.cache.StorageCacheConfiguration;
import org.conqat.engine.persistence.distribution.ILockProvider;
import org.conqat.engine.persistence.distribution.IMessageBroker;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

/** {@link IMelnevoServiceInfo} implementation. */
class MelnevoServiceInfo implements IMelnevoServiceInfo {

	/**
	 * Primary public id of the resolved project, or null when the info was built without a
	 * project.
	 */
	private final PublicProjectId publicId;

	private final StorageCacheConfiguration storageCacheConfiguration;

	private final ServicePermissions permissions;

	private final GlobalStorageSystem globalStorageSystem;

	private final InternalProjectId internalId;

	private final User user;

	/**
	 * Null when the constructor did not open a project storage system; callers of the no-argument
	 * getter must handle that.
	 */
	private final CommitResolvingStorageSystem projectStorageSystem;

	private final IndexLayer indexLayer;

	private final ServerConfiguration serverConfiguration;

	/**
	 * Taken from the index layer instead of passed in, so it belongs to the same layer that opened
	 * the storage systems.
	 */
	private final IMessageBroker messageBroker;

	private final ILockProvider lockProvider;

	private final boolean serviceLogIncludeUsers;

	private final AuthenticationRequestHandler authenticationRequestHandler;

	private final URI baseUri;

	private final IAiEngineProvider aiEngineProvider;

	/**
	 * Throws StorageException when opening the global or project storage system fails. Because
	 * opening happens here, the plain getters never touch storage.
	 */
	public MelnevoServiceInfo(ServicePermissions permissions, IndexLayer indexLayer, InternalProjectId internalId,
			PublicProjectId publicId, User user, ServerConfiguration serverConfiguration, ILockProvider lockProvider,
			StorageCacheConfiguration storageCacheConfiguration, boolean noProjectStorageSystem,
			boolean serviceLogIncludeUsers, AuthenticationRequestHandler authenticationRequestHandler, URI baseUri,
			IAiEngineProvider aiEngineProvider) throws StorageException {
		this.permissions = permissions;
		this.storageCacheConfiguration = storageCacheConfiguration;
		this.indexLayer = indexLayer;
		// Opened through the stored layer, so any decoration applied to that layer, such as a
		// per-request profiler, also covers this storage system. The layer must therefore be
		// assigned first.
		globalStorageSystem = this.indexLayer.openGlobalStorageSystem();
		this.internalId = internalId;
		this.publicId = publicId;
		this.user = user;
		this.authenticationRequestHandler = authenticationRequestHandler;
		this.baseUri = baseUri;

		// Project storage is opened only when all three conditions hold: a project id exists, it
		// is not the maintenance id, and the caller did not ask to skip it. For example, a call
		// with no project, or one with noProjectStorageSystem set to true, gets null from
		// getProjectStorageSystem().
		if (internalId != null && !SchedulingConstants.isMaintenance(internalId) && !noProjectStorageSystem) {
			projectStorageSystem = indexLayer.openProjectStorageSystem(internalId,
					storageCacheConfiguration);
		} else {
			projectStorageSystem = null;
		}

		this.serverConfiguration = serverConfiguration;
		this.lockProvider = lockProvider;
		messageBroker = indexLayer.getMessageBroker();
		this.serviceLogIncludeUsers = serviceLogIncludeUsers;
		this.aiEngineProvider = aiEngineProvider;
	}

	@Override
	public GlobalStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	@Override
	public ServicePermissions getPermissions() {
		return permissions;
	}

	public InternalProjectId getInternalId() {
		return internalId;
	}

	public PublicProjectId getPrimaryPublicId() {
		return publicId;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/**
	 * Opens a storage system for any project, not only the one this info was built for, with the
	 * same cache configuration. Each call asks the index layer again and ignores the field.
	 */
	public CommitResolvingStorageSystem getProjectStorageSystem(IProjectId projectId) throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId, storageCacheConfiguration);
	}

	/**
	 * Like the id overload, but keyed by the project's internal id; project must not be null.
	 */
	public CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo project) throws StorageException {
		return indexLayer.openProjectStorageSystem(project.getInternalId(), storageCacheConfiguration);
	}

	public StorageCacheConfiguration getStorageCacheConfiguration() {
		return storageCacheConfiguration;
	}

	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	public URI getRequestBaseUri() {
		return baseUri;
	}

	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}

	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return authenticationRequestHandler;
	}

	public IAiEngineProvider getAiEngineProvider() {
		return aiEngineProvider;
	}
}
