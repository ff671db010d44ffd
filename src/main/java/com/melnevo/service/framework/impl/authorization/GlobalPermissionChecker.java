package com.melnevo.service.framework.impl.authorization;

import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

/** Checks {@link RequiresGlobalPermission}: the user needs its global permission. */
/* package */ class GlobalPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresGlobalPermission> {

	/** Constructor. */
	/* package */ GlobalPermissionChecker() {
		super(RequiresGlobalPermission.class);
	}

	@Override
	protected void checkPermission(RequiresGlobalPermission annotation) {
		// Only the annotated permission is checked; the request path and query play no part here.
		serviceInfo.getPermissions().checkGlobalPermission(annotation.value());
	}
}
