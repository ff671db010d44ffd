/*
 * A request filter that builds the per-request service info and attaches it to the request context
 * for later use. It combines the project taken from the request, the user stored in the context by
 * AuthenticationFilter, the base URI derived from forwarded headers, and settings read from
 * annotations on the matched resource. A @NoProjectStorageSystem annotation on the resource method
 * sets the no-project-storage flag. A @ReadCacheEnabled annotation on the method or class switches
 * on read caching. Storage failures are turned into HTTP errors: a missing schema gives 404 and
 * any other storage problem gives 500.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.core.user.User;
import com.melnevo.service.framework.IServiceProfiler;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.NoProjectStorageSystem;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.impl.authentication.AuthenticationFilter;
import com.melnevo.service.framework.impl.factory.ServiceInfoFactory;
import com.melnevo.service.framework.impl.logging.ServiceLogHandlerUtils;
import com.melnevo.service.framework.impl.util.ForwardedHeaderUtils;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.annotation.Priority;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import java.net.URI;
import java.util.Objects;
import java.util.stream.Stream;

import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.persistence.cache.StorageCacheConfiguration;
import org.conqat.engine.persistence.store.SchemaNotFoundException;
import org.conqat.engine.persistence.store.StorageException;

@Provider
@Priority(1002)
/**
 * Creates access to the {@link IMelnevoServiceInfo} before processing the request,
 * whenever the service is called for a project
 */
public class ServiceInfoProvider implements ContainerRequestFilter {
	
	@Context
	private IStaticServiceContext staticServiceContext;
	
	@Context
	private ResourceInfo resourceInfo;
	
	// The IServiceProfiler of the current request. It is injected via Jersey so that a proxy for the
	// current request is used in this filter.
	@Context
	private IServiceProfiler serviceProfiler;
	
	@Override
	public void filter(ContainerRequestContext requestContext) {
		// Resolved outside the try block so the 404 message can include it. It can be null when
		// the request names no project, and it is passed to constructServiceInfo as is.
		IProjectId projectId = ServiceLogHandlerUtils.determineProject(requestContext);
		
		try {
			User user = AuthenticationFilter.getUser(requestContext);
			URI baseUri = ForwardedHeaderUtils.getBaseUri(requestContext);
			boolean noProjectStorageSystem =
					ServiceAnnotationUtils.getMethodAnnotation(resourceInfo, NoProjectStorageSystem.class).isPresent();
			IMelnevoServiceInfo serviceInfo = staticServiceContext
					.constructServiceInfo(projectId, user, serviceProfiler, buildCacheConfiguration(resourceInfo),
							noProjectStorageSystem, baseUri);
			// Stores the result on the request context, where ServiceInfoFactory can later find it
			// for this request.
			ServiceInfoFactory.attachTo(requestContext, serviceInfo);
		} catch (SchemaNotFoundException e) {
			// The message does not say whether the project is missing or merely not visible to
			// this user.
			throw new NotFoundException("Project " + projectId
					+ " doesn't exist or you don’t have the necessary permissions!", e);
		} catch (StorageException e) {
			// The storage error's message is included in the 500 response text and the exception
			// is kept as the cause.
			throw new InternalServerErrorException(
					"Could not create service due to storage problems: " + e.getMessage(), e);
		}
		
	}
	
	private static StorageCacheConfiguration buildCacheConfiguration(ResourceInfo resourceInfo) {
		return Stream.of(resourceInfo.getResourceMethod(), resourceInfo.getResourceClass())
				.map(info -> info.getAnnotation(ReadCacheEnabled.class)).filter(Objects::nonNull).findFirst()
				.map(readCacheEnabled -> new StorageCacheConfiguration(true, true,
						readCacheEnabled.maximumStoreCacheSize()))
				.orElse(StorageCacheConfiguration.NO_CACHING);
	}
	
}
