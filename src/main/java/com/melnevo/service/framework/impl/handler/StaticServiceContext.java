/*
 * Builds, once, the long-lived objects that service calls share, then creates a MelnevoServiceInfo
 * for each call. The constructor wraps the index layer for multi-threaded reads and opens the
 * global indexes it needs from one global storage system. From those indexes it builds the
 * authentication and SSO handlers, a statistics recorder and an AI engine provider.
 * constructServiceInfo computes the caller's permissions afresh each time and resolves the
 * optional project id to its public and internal ids. It then passes the shared objects, with a
 * profiler-decorated index layer, to the new info object.
 */
package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.ai.AiEngineUsageIndex;
import com.melnevo.core.ai.DefaultAiEngineProvider;
import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.authenticate.SsoRedirectionHandler;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.runtime.impl.worker.MultiThreadedReadsStorageSystemProviderDecorator;
import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserActivityIndex;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.service_log.ServiceLoadIndex;
import com.melnevo.index.usage_data.UserAgentsIndex;
import com.melnevo.service.framework.IServiceProfiler;
import com.melnevo.service.framework.IServiceStatisticsRecorder;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.NotFoundException;

import java.net.URI;
import java.util.Optional;

import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.cache.StorageCacheConfiguration;
import org.conqat.engine.persistence.distribution.ILockProvider;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

/** Static information that can be reused between multiple service calls. */
public class StaticServiceContext implements IStaticServiceContext {

	private final IndexLayer indexLayer;
	private final UserGroupIndex userGroupIndex;
	private final PermissionIndex permissionIndex;
	private final ProjectIndex projectIndex;
	private final MetaIndex metaIndex;
	private final ServerConfiguration serverConfiguration;
	private final AuthenticationRequestHandler authenticationRequestHandler;
	private final SsoRedirectionHandler ssoRedirectionHandler;
	private final ServiceStatisticsRecorder statisticsRecorder;
	private final ILockProvider lockProvider;
	private final IAiEngineProvider aiEngineProvider;

	public StaticServiceContext(IndexLayer indexLayer, ServerConfiguration serverConfiguration,
			ILockProvider lockProvider) throws StorageException {
		// The stored layer carries the multi-threaded reads decorator; getIndexLayer and the
		// per-call infos build on this decorated layer.
		this.indexLayer = indexLayer.decorate(new MultiThreadedReadsStorageSystemProviderDecorator());
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		metaIndex = globalStorageSystem.openGlobalIndex(MetaIndex.class);
		userGroupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		permissionIndex = globalStorageSystem.openGlobalIndex(PermissionIndex.class);
		ProjectUserActivityIndex projectActivityIndex = globalStorageSystem
				.openGlobalIndex(ProjectUserActivityIndex.class);
		projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);

		this.serverConfiguration = serverConfiguration;
		// The port comes from determinePort, so a server with only an HTTPS port configured still
		// passes that port to the handler.
		authenticationRequestHandler = new AuthenticationRequestHandler(globalStorageSystem,
				determinePort(serverConfiguration), serverConfiguration, this.indexLayer.getMessageBroker());
		ssoRedirectionHandler = new SsoRedirectionHandler(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));

		// Statistics recorder
		ServiceLoadIndex loadIndex = globalStorageSystem.openGlobalIndex(ServiceLoadIndex.class);
		UserLastActivityIndex userLastActivityIndex = globalStorageSystem
				.openGlobalIndex(UserLastActivityIndex.class);
		UserActivityIndex userActivityIndex = globalStorageSystem.openGlobalIndex(UserActivityIndex.class);
		UserAgentsIndex userAgentsIndex = globalStorageSystem.openGlobalIndex(UserAgentsIndex.class);
		// The recorder receives the four indexes opened just above plus the project activity and
		// project indexes. The project index is the same instance used for permission checks and
		// project resolution.
		statisticsRecorder = new ServiceStatisticsRecorder(loadIndex, userLastActivityIndex, userActivityIndex,
				projectActivityIndex, projectIndex, userAgentsIndex);
		this.lockProvider = lockProvider;
		aiEngineProvider = new DefaultAiEngineProvider(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class),
				globalStorageSystem.openGlobalIndex(AiEngineUsageIndex.class),
				indexLayer.getMessageBroker());
	}

	/**
	 * Treats an HTTP port of 0 as unset and falls back to the HTTPS port. For example, HTTP 0 and
	 * HTTPS 8443 give 8443, while HTTP 8080 gives 8080 whatever the HTTPS port is. If both are 0
	 * the result is 0.
	 */
	private static int determinePort(ServerConfiguration serverConfiguration) {
		int httpPort = serverConfiguration.getHttpPort();
		if (httpPort == 0) {
			return serverConfiguration.getHttpsPort();
		}
		return httpPort;
	}

	/**
	 * Runs once per service call: a new permissions object and a new info object are built every
	 * time, while the handlers, recorder and AI provider are shared. Throws StorageException when
	 * opening storage fails and NotFoundException for an unknown project id.
	 */
	@Override
	public IMelnevoServiceInfo constructServiceInfo(IProjectId projectId, User user,
			IServiceProfiler profilingSupport, StorageCacheConfiguration cacheConfiguration,
			boolean noProjectStorageSystem, URI baseUri) throws StorageException {
		// The provider reads through the PermissionCache access of the global cache provider, so
		// the user's permissions come from that shared cache rather than only the raw indexes.
		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(userGroupIndex, permissionIndex,
				indexLayer.getStorageCacheProvider().getCacheProvider("__global__")
						.getCacheAccess(PermissionCache.class));
		// Receives the project id as given by the caller, before it is resolved below.
		ServicePermissions permissions = new ServicePermissions(userPermissionsProvider.getUserPermissions(user),
				projectId, projectIndex, permissionIndex);

		// Both ids stay null when no project id is given, and the info object then opens no
		// project storage system.
		PublicProjectId publicProjectId = null;
		InternalProjectId internalProjectId = null;
		if (projectId != null) {
			Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);
			if (!projectInfo.isPresent()) {
				// The Jakarta REST NotFoundException leads to an HTTP 404 response for the
				// request.
				throw new NotFoundException(String.format("Could not find a project with ID %s.", projectId));
			}
			publicProjectId = projectInfo.get().getPrimaryPublicId();
			internalProjectId = projectInfo.get().getInternalId();
		}

		// Each call decorates the shared layer with its own profiler, so the storage the info
		// object opens is profiled per request. The include-users flag is read from the server
		// configuration on every call.
		return new MelnevoServiceInfo(permissions, indexLayer.decorate(profilingSupport), internalProjectId,
				publicProjectId, user, serverConfiguration, lockProvider, cacheConfiguration, noProjectStorageSystem,
				serverConfiguration.isServiceLogIncludeUsers(), authenticationRequestHandler, baseUri,
				aiEngineProvider);
	}

	@Override
	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return authenticationRequestHandler;
	}

	@Override
	public SsoRedirectionHandler getSsoRedirectionHandler() {
		return ssoRedirectionHandler;
	}

	@Override
	public IServiceStatisticsRecorder getServiceStatisticsRecorder() {
		return statisticsRecorder;
	}

	@Override
	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	@Override
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	@Override
	public MetaIndex getMetaIndex() {
		return metaIndex;
	}

	@Override
	public ProjectIndex getProjectIndex() {
		return projectIndex;
	}

	/**
	 * Returns the single provider built in the constructor, which every info from
	 * constructServiceInfo also receives.
	 */
	public IAiEngineProvider getAiEngineProvider() {
		return aiEngineProvider;
	}
}
