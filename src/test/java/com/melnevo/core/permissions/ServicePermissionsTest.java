/*
 * Builds a fresh index layer holding one project, "demo", and checks that user bob's EDIT
 * permission on it is refused with a ForbiddenException until bob joins a group that is granted
 * EDIT. User permissions come from a UserPermissionsProvider that reads the group index, the
 * permission index and a permission cache. A ServicePermissions then answers
 * checkProjectPermission from those permissions and the two indexes. The check after the grant
 * runs on a newly built ServicePermissions, not on the first one.
 */
package com.melnevo.core.permissions;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import jakarta.ws.rs.ForbiddenException;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.cache.SynchronizedCacheAccess;
import org.junit.jupiter.api.Test;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;

/** Tests the project permission rule as a service call's permissions answer it. */
class ServicePermissionsTest {

	/** A user is refused a project permission until it is granted to a group of the user. */
	@Test
	void projectPermissionIsRefusedUntilGrantedThroughGroup() throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		PublicProjectId project = new PublicProjectId("demo");
		// Registers the project with a random internal id so the project index knows the public id
		// "demo" used by every check below.
		projectIndex.updateProjectInfo(new ProjectInfo(new InternalProjectId(UUID.randomUUID().toString()),
				List.of(project), "Demo", "main", "main", false, false));
		PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);
		UserGroupIndex groupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		// The same cache object goes to both providers, so the second lookup runs after the cache
		// has already served bob once.
		SynchronizedCacheAccess<PermissionCache> cache = indexLayer.getStorageCacheProvider()
				.getCacheProvider("__global__").getCacheAccess(PermissionCache.class);
		User bob = new User("bob", "Bob", "Builder", "bob@example.org", "local");

		ServicePermissions before = new ServicePermissions(
				new UserPermissionsProvider(groupIndex, permissionIndex, cache).getUserPermissions(bob), project,
				projectIndex, permissionIndex);
		// No membership or grant exists yet, so the check must throw.
		assertThrows(ForbiddenException.class, () -> before.checkProjectPermission(project, EProjectPermission.EDIT));

		groupIndex.addUserToGroup("developers", "bob");
		// The grant goes to the group principal, not to bob, so the later check can pass only
		// through the membership added first.
		permissionIndex.grantProjectPermissions(PermissionIndex.groupPrincipal("developers"), project,
				EProjectPermission.EDIT);
		// Passes only if this check returns without throwing.
		new ServicePermissions(new UserPermissionsProvider(groupIndex, permissionIndex, cache).getUserPermissions(bob),
				project, projectIndex, permissionIndex).checkProjectPermission(project, EProjectPermission.EDIT);
	}
}
