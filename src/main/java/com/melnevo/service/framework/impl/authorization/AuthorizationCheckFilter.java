package com.melnevo.service.framework.impl.authorization;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.annotation.Priority;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Authorization check for the REST services based on the permission annotations of the service methods that specify
 * the required permissions.
 */
// JAX-RS filter are executed in ascending priority order in the ContainerRequest phase. This filter depends on a valid
// security context set by the AuthenticationFilter.
@Priority(2000)
public class AuthorizationCheckFilter implements ContainerRequestFilter {

	@Context
	private IMelnevoServiceInfo serviceInfo;
	@Context
	private ResourceInfo resourceInfo;
	@Context
	private UriInfo uriInfo;

	/** Registered permission checkers. */
	@SuppressWarnings("rawtypes")
	private final ArrayList<AnnotatedPermissionCheckerBase> permissionCheckers = new ArrayList<>();

	/** Constructor. */
	public AuthorizationCheckFilter() {
		permissionCheckers.add(new ProjectPermissionChecker());
		permissionCheckers.add(new GlobalPermissionChecker());
		permissionCheckers.add(new UserPermissionChecker());
		permissionCheckers.add(new BasicPermissionChecker());
		permissionCheckers.add(new ComplexPermissionChecker());
	}

	@Override
	public void filter(ContainerRequestContext requestContext) {
		try {
			// Every checker runs for every request. Each one checks only when its own annotation
			// is present, and the first failing check stops the request by throwing.
			for (AnnotatedPermissionCheckerBase checker : permissionCheckers) {
				checker.check(resourceInfo, uriInfo, serviceInfo);
			}
		} catch (StorageException e) {
			// Storage failures while looking up permissions become a 500 error rather than a
			// denial.
			throw new InternalServerErrorException(e);
		}
	}
}
