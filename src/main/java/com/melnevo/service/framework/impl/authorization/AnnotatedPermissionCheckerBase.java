package com.melnevo.service.framework.impl.authorization;

import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriInfo;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Optional;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assertion.CCSMAssert;

/** Base class for using annotations at RS methods to perform authorization checks. */
/*default*/ abstract class AnnotatedPermissionCheckerBase<T extends Annotation> {

	/**
	 * The method annotation that triggers this checker. Methods without it are not checked by this
	 * checker.
	 */
	private final Class<T> annotationClass;
	/**
	 * These fields are set at the start of each check call and read by checkPermission and
	 * getPathOrQueryParameters during that same call.
	 */
	protected ResourceInfo resourceInfo;
	protected UriInfo uriInfo;
	protected IMelnevoServiceInfo serviceInfo;

	/** Constructor. */
	protected AnnotatedPermissionCheckerBase(Class<T> annotationClass) {
		this.annotationClass = annotationClass;
	}

	/** Checks the permission of the currently logged in user. */
	public void check(ResourceInfo resourceInfo, UriInfo uriInfo, IMelnevoServiceInfo serviceInfo)
			throws StorageException {

		this.resourceInfo = resourceInfo;
		this.uriInfo = uriInfo;
		this.serviceInfo = serviceInfo;

		// If the resource method lacks the annotation, this checker allows the request.
		Optional<T> annotation = ServiceAnnotationUtils.getMethodAnnotation(resourceInfo, annotationClass);
		if (annotation.isPresent()) {
			checkPermission(annotation.get());
		}

	}

	/**
	 * After the annotation was found in {@link #check(ResourceInfo, UriInfo, IMelnevoServiceInfo)} this checks
	 * whether the method permissions in the annotation allow the currently logged in user to perform the action.
	 */
	protected abstract void checkPermission(T annotation) throws StorageException;

	/**
	 * Gets the value of the path or query params, depending on which of the two is not empty. Throws an error if either
	 * both or none of them are not empty, or if no path/query parameter present in the uri with the given name exists.
	 *
	 * @param pathParameterName  The name of the path parameter.
	 * @param queryParameterName The name of the query parameter.
	 */
	protected List<String> getPathOrQueryParameters(String pathParameterName, String queryParameterName) {

		// Exactly one of the two names must be non-empty. If both or neither are given, the
		// annotation is misconfigured.
		CCSMAssert.isTrue(pathParameterName.isEmpty() ^ queryParameterName.isEmpty(),
				"Either a path or a query parameter must be given to check permissions on.");

		if (!pathParameterName.isEmpty()) {
			MultivaluedMap<String, String> pathParameters = uriInfo.getPathParameters();
			if (pathParameters.containsKey(pathParameterName)) {
				// May return several values when the parameter occurs more than once.
				return pathParameters.get(pathParameterName);
			} else {
				// A missing parameter means the annotation names a parameter the endpoint does not
				// have, so this is reported as a server error rather than a client error.
				throw new InternalServerErrorException("REST endpoint does not contain a " + pathParameterName
						+ " path parameter.");
			}
		} else {
			MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
			if (queryParameters.containsKey(queryParameterName)) {
				return queryParameters.get(queryParameterName);
			} else {
				throw new InternalServerErrorException("REST endpoint does not contain a " + queryParameterName
						+ " query parameter.");
			}
		}
	}

}
