package com.melnevo.core.option;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;

import java.io.Serializable;

import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** An option stored in an option index (Java-serialized); its class is described by an {@link Option} annotation. */
public interface IOption extends Serializable {

	/**
	 * Validates the option before it is stored and returns an error message, or {@code null} if the option is valid.
	 * By default, every option is valid.
	 */
	default @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Options that need checks override this. Returning null lets the option be stored.
		return null;
	}
}
