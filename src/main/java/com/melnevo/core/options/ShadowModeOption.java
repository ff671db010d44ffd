package com.melnevo.core.options;

import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

/**
 * Server option {@code shadow-mode}: a server in shadow mode runs beside the one in production and must not change
 * outside systems or send mails. Off by default.
 */
public class ShadowModeOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "shadow-mode";

	/** Whether shadow mode is on. */
	@JsonProperty("enabled")
	public boolean enabled = false;

	/** Returns whether the server is in shadow mode. */
	public static boolean isShadowModeEnabled(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The server option index is opened anew on each call. A missing option yields null.
		ShadowModeOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, ShadowModeOption.class,
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		// Without a stored option, shadow mode counts as off.
		return option != null && option.enabled;
	}
}
