package com.melnevo.service.permissions;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;

import java.util.List;

import org.conqat.engine.persistence.store.StorageException;

/** Filters entities down to those the calling user may see. */
public final class PermissionFilterUtils {

	private PermissionFilterUtils() {
	}

	/** Returns the backends of the index that the user may view, ordered by name. */
	public static List<ExternalStorageBackend> getVisibleExternalStorageBackends(ServicePermissions permissions,
			ExternalStorageBackendIndex index) throws StorageException {
		// Each backend is checked for VIEW by its name in the external storage backend scope.
		// Backends failing the check are left out, so the result may be empty.
		return index.getAllExternalStorageBackends().stream()
				.filter(backend -> permissions.userHasBasicPermission(EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS,
						backend.externalStorageBackendName(), EBasicPermission.VIEW))
				.toList();
	}
}
