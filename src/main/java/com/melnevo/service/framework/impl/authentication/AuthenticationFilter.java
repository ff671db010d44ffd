package com.melnevo.service.framework.impl.authentication;

import com.melnevo.core.user.User;
import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.service.framework.IServiceStatisticsRecorder;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.error.ExceptionMapperBase;
import com.melnevo.service.framework.impl.logging.ServiceLogHandlerUtils;
import com.melnevo.service.framework.impl.util.ForwardedHeaderUtils;
import com.melnevo.service.framework.impl.util.JaxRsFormDataProvider;

import jakarta.annotation.Priority;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.ext.Providers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.engine.index.shared.IProjectId;
import org.conqat.lib.commons.net.UrlUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Filter that checks the authentication.
 */
// JAX-RS filter are executed in ascending priority order in the ContainerRequest phase. Later filters depend on this
// filter having finished, as they assume a valid security context has been set.
@Priority(1000)
public class AuthenticationFilter implements ContainerRequestFilter {

	@Context
	private IStaticServiceContext staticServiceContext;

	@Context
	private Providers providers;

	@Context
	private ResourceInfo resourceInfo;

	/**
	 * Runs before the authorization filter, which relies on the security context set here.
	 */
	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		SecurityContext securityContext = createVerifiedSecurityContext(requestContext);
		if (securityContext == null) {
			// When authentication fails, the request is aborted with a redirect or a 401 response
			// instead of reaching the resource.
			requestContext.abortWith(handleUnauthenticatedUser(resourceInfo.getResourceMethod(), requestContext));
		}
		requestContext.setSecurityContext(securityContext);
	}

	/**
	 * @return a {@link SecurityContext} for the user if the user could be authenticated via Basic Authentication
	 * headers or HTML form data (i.e. via the {@value IAuthenticationConstants#TS_USERNAME_PARAMETER} request
	 * parameter and the {@value IAuthenticationConstants#TS_PASSWORD_PARAMETER} request parameter). Returns
	 * <code>null</code> if authentication was unsuccessful.
	 */
	private @Nullable SecurityContext createVerifiedSecurityContext(ContainerRequestContext requestContext) {
		// A null user means the credentials were missing or invalid.
		User user = authenticateUser(requestContext, staticServiceContext, providers);
		if (user == null) {
			return null;
		}
		// Access and user-agent statistics are recorded only for requests that authenticated
		// successfully.
		IProjectId projectId = ServiceLogHandlerUtils.determineProject(requestContext);
		IServiceStatisticsRecorder statisticsRecorder = staticServiceContext.getServiceStatisticsRecorder();
		statisticsRecorder.updateUserAccess(projectId, user.getUsername());
		statisticsRecorder.updateUserAgent(user.getUsername(), requestContext.getHeaderString(HttpHeaders.USER_AGENT));
		// Wrapping the user in a BasicSecurityContext is what lets getUser find the user again
		// later.
		return new BasicSecurityContext(user);
	}

	/**
	 * Checks whether the request comes from a browser and returns either a redirection response if true else
	 * returns an unauthorized response.
	 */
	private Response handleUnauthenticatedUser(Method resourceMethod, ContainerRequestContext requestContext) {
		String target = requestContext.getUriInfo().getRequestUri().toString();

		target = StringUtils.stripPrefix(target, requestContext.getUriInfo().getBaseUri().toString());

		// Browser requests are redirected to a login page. All other clients get a 401 response
		// built by the exception mapper.
		if (HttpRequestUtils.isHtmlRequest(requestContext)) {
			String encodedTarget = UrlUtils.encodeQueryParameter(target);
			URI baseUri = ForwardedHeaderUtils.getBaseUri(requestContext);

			// A configured SSO handler supplies the redirect URL. Otherwise the built-in login
			// page under the base URI is used, with a single slash between them.
			String redirectUrl = staticServiceContext.getSsoRedirectionHandler()
					.getRedirectUrl(encodedTarget, baseUri)
					.orElseGet(() -> StringUtils.ensureEndsWith(baseUri.toString(), "/") + "login?target=" +
							encodedTarget);
			// 303 See Other makes the browser follow the redirect with a GET request.
			return Response.seeOther(parseToURI(redirectUrl)).build();
		}
		return ExceptionMapperBase.buildResponse(requestContext, resourceMethod, Response.Status.UNAUTHORIZED,
				new NotAuthorizedException("Not authorized!"));
	}

	/**
	 * A redirect URL that cannot be parsed is reported as a 500 error rather than an
	 * authentication failure.
	 */
	private static URI parseToURI(String redirectUrl) {
		try {
			return new URI(redirectUrl);
		} catch (URISyntaxException e) {
			// This can only happen due to misconfiguration, so throwing an exception is acceptable and we don't have to handle it
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Like {@link #getUser(ContainerRequestContext)}, however, will try to authenticate the user if no user was found in
	 * the request context.
	 */
	public static @Nullable User getOrAuthenticateUser(ContainerRequestContext requestContext,
													   IStaticServiceContext staticServiceContext,
													   Providers providers) {
		// Reuses a user already set by the authentication filter, so credentials are not checked
		// twice in the same request.
		User user = getUser(requestContext);
		if (user != null) {
			return user;
		}
		return authenticateUser(requestContext, staticServiceContext, providers);
	}

	/**
	 * Attempts to authenticate the user.
	 *
	 * @return a {@link User} if the user could be authenticated via Basic Authentication headers or HTML
	 * form data (i.e. via the {@value IAuthenticationConstants#TS_USERNAME_PARAMETER} request parameter and the
	 * {@value IAuthenticationConstants#TS_PASSWORD_PARAMETER} request parameter). Returns <code>null</code> if
	 * authentication was unsuccessful.
	 */
	private static @Nullable User authenticateUser(ContainerRequestContext requestContext,
												   IStaticServiceContext staticServiceContext,
												   Providers providers) {
		// Form data is read through the JAX-RS providers, so credentials may come from the Basic
		// Authentication header or from the username and password form fields.
		return staticServiceContext.getAuthenticationRequestHandler()
				.authenticate(requestContext, new JaxRsFormDataProvider(requestContext, providers));
	}

	/**
	 * @return the user that was added to the security context of the {@link ContainerRequestContext} by the
	 * {@link AuthenticationFilter}. Can return <code>null</code> if the user was not authenticated successfully.
	 */
	public static @Nullable User getUser(ContainerRequestContext requestContext) {
		SecurityContext securityContext = requestContext.getSecurityContext();
		// Any other kind of security context, or none at all, counts as unauthenticated.
		if (securityContext instanceof BasicSecurityContext) {
			return ((BasicSecurityContext) securityContext).getUserPrincipal().getUser();
		}
		return null;
	}

}
