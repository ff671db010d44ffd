package com.melnevo.service.framework.impl.authentication;

import com.melnevo.core.user.User;

import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

/** The security context of a request whose user was authenticated. */
public class BasicSecurityContext implements SecurityContext {

	/** The principal of an authenticated user. */
	public static class UserPrincipal implements Principal {

		private final User user;

		/**
		 * Private, so principals are only created by BasicSecurityContext.
		 */
		private UserPrincipal(User user) {
			this.user = user;
		}

		/** Returns the user. */
		public User getUser() {
			return user;
		}

		@Override
		public String getName() {
			return user.getUsername();
		}
	}

	private final UserPrincipal principal;

	/** Constructor. */
	public BasicSecurityContext(User user) {
		// Created once per context; getUserPrincipal always returns this same instance.
		principal = new UserPrincipal(user);
	}

	@Override
	public UserPrincipal getUserPrincipal() {
		return principal;
	}

	/** Roles are not used; permissions are checked through the service permissions instead. */
	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	/** The connection's security is not known here; HTTPS is enforced by the server's redirect handler. */
	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public String getAuthenticationScheme() {
		// BASIC_AUTH is the SecurityContext constant for the Basic scheme.
		return BASIC_AUTH;
	}
}
