/*
 * Enforces RequiresComplexPermission: the annotation's value judges the current user's
 * permissions, and a failed check rejects the call with 403 Forbidden.
 */
package com.melnevo.service.framework.impl.authorization;

import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import jakarta.ws.rs.ForbiddenException;

/** Checks {@link RequiresComplexPermission}: the user's permissions must satisfy its combination. */
/* package */ class ComplexPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresComplexPermission> {

	/** Constructor. */
	/* package */ ComplexPermissionChecker() {
		super(RequiresComplexPermission.class);
	}

	@Override
	protected void checkPermission(RequiresComplexPermission annotation) {
		if (!annotation.value().hasPermission(serviceInfo.getPermissions())) {
			// The description of the combination becomes the message, naming what the caller
			// lacks.
			throw new ForbiddenException(annotation.value().getDescription());
		}
	}
}
