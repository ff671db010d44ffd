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

import org.checkerframework.checker.nullness.qual.NonNull;
import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.cache.StorageCacheConfiguration;
import org.conqat.engine.persistence.distribution.ILockProvider;
import org.conqat.engine.persistence.distribution.IMessageBroker;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Per-request view of the service: bundles the requested project, the calling user with their
 * permissions, and shared server infrastructure such as storage, locks and messaging.
 */
public interface IMelnevoServiceInfo extends IStorageInfo {

	/**
	 * Returns the {@link GlobalStorageSystem}.
	 */
	GlobalStorageSystem getGlobalStorageSystem();

	/**
	 * Returns the internal id of the requested project.
	 */
	InternalProjectId getInternalId();

	/**
	 * Returns the primary public id of the requested project.
	 */
	PublicProjectId getPrimaryPublicId();

	/**
	 * Returns the {@link ServicePermissions} of the user.
	 */
	ServicePermissions getPermissions();

	/**
	 * Returns the user of the request.
	 */
	User getUser();

	/**
	 * Returns the {@link CommitResolvingStorageSystem} of the requested project.
	 */
	@Override
	CommitResolvingStorageSystem getProjectStorageSystem();

	/**
	 * Returns the {@link CommitResolvingStorageSystem} of the given project.
	 */
	CommitResolvingStorageSystem getProjectStorageSystem(@NonNull IProjectId projectId) throws StorageException;

	/**
	 * Returns the {@link CommitResolvingStorageSystem} of the given {@link ProjectInfo}.
	 */
	CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo projectInfo) throws StorageException;

	/**
	 * Returns the {@link IndexLayer} of the melnevo service.
	 */
	IndexLayer getIndexLayer();

	/**
	 * Returns the {@link ServerConfiguration} of the melnevo service.
	 */
	ServerConfiguration getServerConfiguration();

	/**
	 * Broker for messages between distributed service instances.
	 */
	IMessageBroker getMessageBroker();

	/**
	 * Same kind of distributed lock provider that the server receives at startup.
	 */
	ILockProvider getLockProvider();

	/** Returns the base URI of the request the service has originated from */
	URI getRequestBaseUri();

	/**
	 * Whether service log entries for this request may contain user names.
	 */
	boolean isServiceLogIncludeUsers();

	/**
	 * Handler for authentication, available so services can authenticate within a request.
	 */
	AuthenticationRequestHandler getAuthenticationRequestHandler();

	/**
	 * Cache settings used when opening storage for this request.
	 */
	StorageCacheConfiguration getStorageCacheConfiguration();

	/**
	 * Provider of AI engines for services that need them.
	 */
	IAiEngineProvider getAiEngineProvider();
}
