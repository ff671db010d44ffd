package com.melnevo.core.options;

import org.conqat.engine.persistence.store.StorageException;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

/**
 * Server option {@code blacklisting}: restrictions on flagging findings (and ignoring dependencies) as tolerated or
 * false positive. By default nothing is restricted.
 */
public class BlacklistingOption implements IOption {

	/**
	 * Changing this number affects reading option values stored in serialized form.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "blacklisting";

	/** Whether a flagging must give a rationale. */
	@JsonProperty("disableEmptyRationale")
	public boolean disableEmptyRationale = false;

	/** Whether findings may not be flagged as false positives. */
	@JsonProperty("disableFalsePositives")
	public boolean disableFalsePositives = false;

	/** Whether findings may not be flagged as tolerated. */
	@JsonProperty("disableTolerations")
	public boolean disableTolerations = false;

	/** Returns the configured option, or the default (no restriction) if none is set. */
	public static BlacklistingOption getBlacklistingOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		// The lookup yields null while the option was never saved.
		BlacklistingOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID,
				BlacklistingOption.class, serverOptionIndex);
		if (option == null) {
			// A fresh default object each call, so a caller changing its fields never alters the
			// defaults seen by others.
			return new BlacklistingOption();
		}
		return option;
	}
}
