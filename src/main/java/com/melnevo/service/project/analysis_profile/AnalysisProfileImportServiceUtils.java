/*
 * Writes an imported analysis profile to the global index and turns off the template's checks that
 * the import did not switch on.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Collection;
import java.util.Set;

import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Stores imported analysis profiles. */
public final class AnalysisProfileImportServiceUtils {

	private AnalysisProfileImportServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Stores the profile; one of the same name is replaced only if the user may edit it. */
	public static void writeProfile(AnalysisProfile profile, GlobalStorageSystem globalStorageSystem,
			ServicePermissions permissions) throws StorageException {
		AnalysisProfileIndex index = globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
		// Storing under a new name needs no permission; replacing an existing profile of that name
		// first checks EDIT permission on that name.
		if (index.getProfile(profile.getName()) != null) {
			permissions.checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, profile.getName(),
					EBasicPermission.EDIT);
		}
		index.setProfile(profile);
	}

	/** Turns off every check of the template in the groups that the import did not activate. */
	public static void disableMelnevoDefaultChecks(Collection<AnalysisGroup> groups, ConfigurationTemplate template,
			Set<String> activatedChecks) {
		for (AnalysisGroup group : groups) {
			for (String id : template.getCheckIds()) {
				// Only checks that a group already holds as an option are changed. With template
				// checks {A, B}, activated {A} and a group holding A and B, only B is set to OFF;
				// a group without B gets no B option added.
				if (group.getOptions().containsKey(id) && !activatedChecks.contains(id)) {
					// The enablement is stored as the enum constant's name.
					group.setOptionValue(id, EFindingEnablement.OFF.name());
				}
			}
		}
	}
}
