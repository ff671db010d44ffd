package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;

/**
 * Server option {@code default-external-storage-backend}: the external storage backend that projects use unless
 * their configuration names another; an option without name means none.
 */
public class ExternalStorageBackendOption implements IOption {

	/**
	 * Changing this makes options serialized before unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "default-external-storage-backend";

	/** The name of the default backend, or {@code null}. */
	@JsonProperty("defaultExternalStorageBackend")
	public String defaultExternalStorageBackend;
}
