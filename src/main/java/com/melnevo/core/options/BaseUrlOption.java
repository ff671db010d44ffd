package com.melnevo.core.options;

import org.conqat.engine.persistence.store.StorageException;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

/** Server option {@code base-url}: the URL under which users reach the server, used in links that point back. */
public class BaseUrlOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "base-url";

	/** The URL used while no option is set. */
	private static final String DEFAULT_BASE_URL = "http://localhost:8080";

	/** The base URL. */
	@JsonProperty("baseUrl")
	public String baseUrl = DEFAULT_BASE_URL;

	/** Returns the configured base URL, or {@value #DEFAULT_BASE_URL} if none is set. */
	public static String getBaseUrl(ServerOptionIndex serverOptionIndex) throws StorageException {
		// The registry lookup may yield null when the option was never stored.
		BaseUrlOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, BaseUrlOption.class,
				serverOptionIndex);
		// A blank or null URL counts as unset, so links never start with an empty base.
		if (option == null || option.baseUrl == null || option.baseUrl.isBlank()) {
			return DEFAULT_BASE_URL;
		}
		return option.baseUrl;
	}
}
