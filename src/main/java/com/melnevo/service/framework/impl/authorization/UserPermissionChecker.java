/*
 * Enforces RequiresUserPermission by checking each user name read from the annotated path or query
 * parameter; the call fails with 403 Forbidden at the first name that is neither the current
 * user's own nor covered by the CREATE_USERS global permission.
 */
package com.melnevo.service.framework.impl.authorization;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.authorization.RequiresUserPermission;

import jakarta.ws.rs.ForbiddenException;

/**
 * Checks {@link RequiresUserPermission}: users may act on themselves; acting on other users requires the permission
 * to manage users.
 */
/* package */ class UserPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresUserPermission> {

	/** Constructor. */
	/* package */ UserPermissionChecker() {
		super(RequiresUserPermission.class);
	}

	@Override
	protected void checkPermission(RequiresUserPermission annotation) {
		User currentUser = serviceInfo.getUser();
		for (String username : getPathOrQueryParameters(annotation.userPathParameter(),
				annotation.userQueryParameter())) {
			// When there is no current user, no name counts as self, so such a request passes only
			// with the global permission.
			boolean isSelf = currentUser != null && currentUser.getUsername().equals(username);
			if (!isSelf && !serviceInfo.getPermissions().userHasGlobalPermission(EGlobalPermission.CREATE_USERS)) {
				throw new ForbiddenException("Missing permission to act on user " + username + ".");
			}
		}
	}
}
