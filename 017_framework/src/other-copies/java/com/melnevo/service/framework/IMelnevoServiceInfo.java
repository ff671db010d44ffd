package com.melnevo.service.framework;

import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.User;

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
import org.jspecify.annotations.NonNull;

/**
 * Information about the current service.
 */
public interface IMelnevoServiceInfo extends IStorageInfo {

	/**
	 * @see GlobalStorageSystem
	 */
	GlobalStorageSystem getGlobalStorageSystem();

	/**
	 * Returns the internal ID of the current project.
	 */
	InternalProjectId getInternalId();

	/**
	 * Returns the primary public ID of the current project.
	 */
	PublicProjectId getPrimaryPublicId();

	/**
	 * @see ServicePermissions
	 */
	ServicePermissions getPermissions();

	/**
	 * @see User
	 */
	User getUser();

	/**
	 * Narrows the return type of the inherited getter so callers get commit resolution for the
	 * current project without casting.
	 */
	@Override
	CommitResolvingStorageSystem getProjectStorageSystem();

	/**
	 * Returns the {@link CommitResolvingStorageSystem} for the given project.
	 */
	CommitResolvingStorageSystem getProjectStorageSystem(@NonNull IProjectId project) throws StorageException;

	/** Same as {@link #getProjectStorageSystem(IProjectId)}. */
	CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo project) throws StorageException;

	/**
	 * Returns the {@link IndexLayer} for the current project.
	 */
	IndexLayer getIndexLayer();

	/**
	 * @see ServerConfiguration
	 */
	ServerConfiguration getServerConfiguration();

	/**
	 * Returns the broker used to exchange messages between server instances that share this
	 * storage.
	 */
	IMessageBroker getMessageBroker();

	/**
	 * Returns the provider of locks that coordinate work across server instances that share this
	 * storage.
	 */
	ILockProvider getLockProvider();

	/**
	 * Returns the base server URI for generating request URIs.
	 */
	URI getRequestBaseUri();

	/**
	 * Returns whether the user name should be included in log messages.
	 */
	boolean isServiceLogIncludeUsers();

	/**
	 * Gets the {@link AuthenticationRequestHandler} used for authenticating requests.
	 */
	AuthenticationRequestHandler getAuthenticationRequestHandler();

	/** Returns the current {@link StorageCacheConfiguration}. */
	StorageCacheConfiguration getStorageCacheConfiguration();

	/**
	 * Returns the current {@link IAiEngineProvider} used to perform AI related operations
	 */
	IAiEngineProvider getAiEngineProvider();
}
