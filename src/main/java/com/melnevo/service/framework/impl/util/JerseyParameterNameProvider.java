package com.melnevo.service.framework.impl.util;

import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.MatrixParam;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.lang.annotation.Annotation;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Names request parameters for messages, from the JAX-RS annotations of the method parameter. */
public final class JerseyParameterNameProvider {

	/**
	 * Utility class. The constructor throws, so even reflective instantiation fails.
	 */
	private JerseyParameterNameProvider() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the name of the parameter, e.g. "Query parameter 'branch'", or "Parameter" if it has none. */
	public static String getParameterNameFromAnnotations(Annotation[] annotations) {
		for (Annotation annotation : annotations) {
			// The first JAX-RS parameter annotation wins, and others such as @DefaultValue map to
			// null and are skipped. For example, [@DefaultValue, @QueryParam("branch")] gives
			// "Query parameter 'branch'".
			String name = switch (annotation) {
				case PathParam pathParam -> "Path parameter '" + pathParam.value() + "'";
				case QueryParam queryParam -> "Query parameter '" + queryParam.value() + "'";
				case FormParam formParam -> "Form parameter '" + formParam.value() + "'";
				case HeaderParam headerParam -> "Header '" + headerParam.value() + "'";
				case CookieParam cookieParam -> "Cookie '" + cookieParam.value() + "'";
				case MatrixParam matrixParam -> "Matrix parameter '" + matrixParam.value() + "'";
				default -> null;
			};
			if (name != null) {
				return name;
			}
		}
		// An empty array, or one with none of these kinds, gives this generic name.
		return "Parameter";
	}
}
