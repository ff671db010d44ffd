package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * Stores the {@link PermissionAssignments} of the principals: users (key {@link #userPrincipal(String)}) and groups
 * (key {@link #groupPrincipal(String)}). Every change increases a revision number, so derived data can be cached.
 */
@Index(name = PermissionIndex.NAME, valueClasses = PermissionAssignments.class)
public class PermissionIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "permissions";

	/**
	 * Every principal key carries this prefix, so all principals can be listed by prefix, apart
	 * from the revision key.
	 */
	private static final String PRINCIPAL_PREFIX = "principal/";

	private static final String REVISION_KEY = "revision";

	/** Serializes the read-modify-write cycles of all instances (they may share one store). */
	private static final Object WRITE_LOCK = new Object();

	private final ValueIndex<PermissionAssignments> assignments;

	private final ValueIndex<Long> revision;

	/** Constructor. */
	public PermissionIndex(IStore store) {
		assignments = ValueIndex.forSerializable(store);
		// The revision is a separate value index on the same store, read and written under its own
		// key.
		revision = ValueIndex.forSerializable(store);
	}

	/** Returns the principal key of a user. */
	public static String userPrincipal(String username) {
		// The prefixes keep a user and a group of the same name apart. User "dev" becomes
		// "user:dev", stored under "principal/user:dev".
		return "user:" + username;
	}

	/** Returns the principal key of a group. */
	public static String groupPrincipal(String groupName) {
		return "group:" + groupName;
	}

	/** Grants the global permissions to the principal. */
	public void grantGlobalPermissions(String principal, EGlobalPermission... permissions) throws StorageException {
		update(principal, assignments -> assignments.addGlobalPermissions(List.of(permissions)));
	}

	/** Grants the permissions for the project (with any of its public ids equal to the given one) to the principal. */
	public void grantProjectPermissions(String principal, PublicProjectId projectId,
			EProjectPermission... permissions) throws StorageException {
		update(principal, assignments -> assignments.addProjectPermissions(projectId, List.of(permissions)));
	}

	/** Grants the permissions on the entity of the scope to the principal. */
	/* package */ void grantBasicPermissions(String principal, EBasicPermissionScope scope, String entityName,
			List<EBasicPermission> permissions) throws StorageException {
		update(principal, assignments -> assignments.addBasicPermissions(scope, entityName, permissions));
	}

	/** Removes the basic permissions of all principals on the entity of the scope. */
	/* package */ void removeBasicPermissions(EBasicPermissionScope scope, String entityName)
			throws StorageException {
		// The whole scan runs under the lock, so no grant can slip in between reading and writing
		// back a principal.
		synchronized (WRITE_LOCK) {
			PairList<String, PermissionAssignments> entries = assignments.getEntriesStartingWith(PRINCIPAL_PREFIX);
			for (int i = 0; i < entries.size(); i++) {
				if (entries.getSecond(i).removeBasicPermissions(scope, entityName)) {
					// Only principals that actually lost permissions are written back.
					assignments.setValue(entries.getFirst(i), entries.getSecond(i));
				}
			}
			// The revision goes up even when no principal held anything on the entity. This
			// invalidates all cached permissions.
			increaseRevision();
		}
	}

	/** Returns the assignments of the principal (empty if there are none). */
	/* package */ PermissionAssignments getAssignments(String principal) throws StorageException {
		// For a missing principal, a new empty object is returned. It is stored only once an
		// update writes it.
		return Objects.requireNonNullElseGet(assignments.getValue(PRINCIPAL_PREFIX + principal),
				PermissionAssignments::new);
	}

	/** Returns the revision, which changes with every modification of this index. */
	/* package */ long getRevision() throws StorageException {
		// A store without a revision counts as 0, so the first change writes 1.
		return Objects.requireNonNullElse(revision.getValue(REVISION_KEY), 0L);
	}

	private void update(String principal, Consumer<PermissionAssignments> modification) throws StorageException {
		synchronized (WRITE_LOCK) {
			// This is a read-modify-write of the whole assignments object. The lock keeps
			// concurrent grants from overwriting each other.
			PermissionAssignments principalAssignments = getAssignments(principal);
			modification.accept(principalAssignments);
			assignments.setValue(PRINCIPAL_PREFIX + principal, principalAssignments);
			// The revision is raised after the assignments are written. A reader that sees the new
			// revision therefore also sees the new assignments, and cannot cache old data under
			// the new revision.
			increaseRevision();
		}
	}

	private void increaseRevision() throws StorageException {
		// On its own this is not atomic; every caller holds WRITE_LOCK.
		revision.setValue(REVISION_KEY, getRevision() + 1);
	}
}
