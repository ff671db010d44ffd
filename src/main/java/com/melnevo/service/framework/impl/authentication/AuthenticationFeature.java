package com.melnevo.service.framework.impl.authentication;

import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.impl.authorization.AuthorizationCheckFilter;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;

/**
 * Protects every resource method: requires a logged-in user ({@link AuthenticationFilter}) unless the method is
 * marked with {@link RequiresNoLogin}, and checks the method's permission annotations
 * ({@link AuthorizationCheckFilter}) unless it is marked with {@link RequiresNoPermission}.
 */
@Provider
public class AuthenticationFeature implements DynamicFeature {

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		Method method = resourceInfo.getResourceMethod();
		// This runs per resource method, so methods marked RequiresNoLogin get no authentication
		// filter at all.
		if (ServiceAnnotationUtils.getMethodAnnotation(RequiresNoLogin.class, method).isEmpty()) {
			context.register(AuthenticationFilter.class);
		}
		// The two checks are independent: a method may skip login yet still have its permissions
		// checked, or the reverse.
		if (ServiceAnnotationUtils.getMethodAnnotation(RequiresNoPermission.class, method).isEmpty()) {
			context.register(AuthorizationCheckFilter.class);
		}
	}
}
