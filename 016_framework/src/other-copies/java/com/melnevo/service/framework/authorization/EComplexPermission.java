/*
 * Defines access rules for whole sections of the product. Each constant pairs a check on a
 * ServicePermissions object with text stating what that check requires. Callers pass their
 * ServicePermissions to hasPermission, which runs the stored check, and can read the matching
 * requirement text from getDescription.
 */
package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.ServicePermissions;

import java.util.function.Function;

/**
 * In contrast to {@link ESimplePermission}, these permissions depend on several
 * other permissions and allow access to entire sections of Melnevo.
 */
public enum EComplexPermission {
    /**
     * Each constant stores a method reference that runs on every call. The outcome therefore
     * reflects whatever the given ServicePermissions answers at check time, while the description
     * text stays fixed.
     */
    MAY_ACCESS_ADMIN_PERSPECTIVE(ServicePermissions::mayAccessAdminPerspective,
            "User must have permissions to configure users or groups or have permissions "
                    + "to edit global notification settings or to create backups."),
    MAY_ACCESS_PROJECTS_PERSPECTIVE(ServicePermissions::mayAccessProjectsPerspective, "User must have permission to " +
            "either configure projects, analysis profiles, metric threshold configurations or permission to edit " +
            "external findings or metrics schemas."),
    MAY_CONFIGURE_ANALYSIS_PROFILES(ServicePermissions::mayConfigureAnalysisProfiles,
            "User must either have the permission to create analysis profiles, "
                    + "or the permission to view any existing analysis profile."),
    MAY_ACCESS_AUDIT_PERSPECTIVE(ServicePermissions::mayAccessAuditPerspective,
            "User must have audit support included in the license."),

    MAY_RETRIEVE_GLOBAL_ANALYSIS_PROGRESS(ServicePermissions::mayRetrieveGlobalAnalysisProgress,
            "User must either have the permission to view system status or " +
                    "the permission to access administrative services."),

    MAY_CONFIGURE_PROJECTS(ServicePermissions::mayConfigureProjects, "User must either have the global permission to " +
            "create projects, or the permission to view any existing project."),

    MAY_CONFIGURE_EXTERNAL_CREDENTIALS(ServicePermissions::mayConfigureExternalCredentials,
            "User must have the permission to configure external " +
                    "accounts."),

    MAY_VIEW_AUTHENTICATION_SERVERS(ServicePermissions::mayViewAuthenticationServers,
            "User must have the permission to edit or create groups or users to view authentication servers."),

    /**
     * The lone semicolon ends the constant list, so a new constant can be added above it without
     * editing the previous line's trailing comma.
     */
    ;

    /**
     * The check is kept as a function rather than a precomputed flag, so one constant serves any
     * user's permissions.
     */
    private final Function<ServicePermissions, Boolean> permissionCheck;
    private final String description;

    EComplexPermission(Function<ServicePermissions, Boolean> permissionCheck, String description) {
        this.permissionCheck = permissionCheck;
        this.description = description;
    }

    /**
     * Returns whether the user has permission for the specified section.
     */
    public boolean hasPermission(ServicePermissions servicePermissions) {
        // Delegates to the stored method reference, and the Boolean it returns is unboxed into the
        // primitive result.
        return permissionCheck.apply(servicePermissions);
    }

    /**
     * @return A description of what is required to fulfill this permission.
     */
    public String getDescription() {
        return description;
    }

}
