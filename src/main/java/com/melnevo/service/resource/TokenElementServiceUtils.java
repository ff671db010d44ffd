package com.melnevo.service.resource;

import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Reads token elements for the services. */
public final class TokenElementServiceUtils {

	/**
	 * The class only has static methods, so instantiation fails.
	 */
	private TokenElementServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the element of the uniform path as the history access option sees it, {@code null} if there is none. */
	public static @Nullable TokenElementInfo retrieveElement(UniformPath uniformPath,
			ProjectStorageSystem storageSystem, HistoryAccessOption option) throws StorageException {
		// The index is opened anew on each call with the given option, so the option decides which
		// version of the element is read.
		return TokenElementIndex.open(storageSystem, option).getTokenElementByPath(uniformPath);
	}
}
