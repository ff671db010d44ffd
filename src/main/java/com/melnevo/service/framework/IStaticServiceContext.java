/*
 * Gives the request-independent parts of the service context: configuration, index layer, meta and
 * project indexes, authentication handlers, statistics recorder and AI provider. It also builds
 * the per-request IMelnevoServiceInfo from a project id, user, profiler, cache configuration,
 * user-logging flag and request base URI, which can fail with a StorageException.
 */
package com.melnevo.service.framework;

import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.authenticate.SsoRedirectionHandler;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.user.User;

import java.net.URI;

import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.persistence.cache.StorageCacheConfiguration;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Provides the static parts of the service context.
 */
public interface IStaticServiceContext {

	/**
	 * Constructs the {@link IMelnevoServiceInfo} for the given project and user.
	 */
	IMelnevoServiceInfo constructServiceInfo(IProjectId projectId, User user, IServiceProfiler profiler,
											   StorageCacheConfiguration storageCacheConfiguration,
											   boolean serviceLogIncludeUsers, URI requestBaseUri)
			throws StorageException;

	AuthenticationRequestHandler getAuthenticationRequestHandler();

	/**
	 * Handler for single sign-on redirects; unlike the authentication handler, IMelnevoServiceInfo
	 * has no getter for it, so it is reached only here.
	 */
	SsoRedirectionHandler getSsoRedirectionHandler();

	ServerConfiguration getServerConfiguration();

	IndexLayer getIndexLayer();

	MetaIndex getMetaIndex();

	ProjectIndex getProjectIndex();

	IServiceStatisticsRecorder getServiceStatisticsRecorder();

	IAiEngineProvider getAiEngineProvider();
}
