package com.melnevo.service.framework.impl.authorization;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

/**
 * Checks {@link RequiresBasicPermission}: the user needs all its permissions on every entity named by the
 * parameter.
 */
/* package */ class BasicPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresBasicPermission> {

	/** Constructor. */
	/* package */ BasicPermissionChecker() {
		super(RequiresBasicPermission.class);
	}

	@Override
	protected void checkPermission(RequiresBasicPermission annotation) {
		// Every permission is checked for every named entity; if the parameter names no entity,
		// the loops do nothing.
		for (String entityName : getPathOrQueryParameters(annotation.entityPathParameter(),
				annotation.entityQueryParameter())) {
			for (EBasicPermission permission : annotation.permissions()) {
				serviceInfo.getPermissions().checkBasicPermission(annotation.scope(), entityName, permission);
			}
		}
	}
}
