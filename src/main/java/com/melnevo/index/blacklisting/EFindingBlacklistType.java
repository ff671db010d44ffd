package com.melnevo.index.blacklisting;

/** The kinds of flagging a finding can carry. */
public enum EFindingBlacklistType {

	/** The finding is real but accepted. */
	TOLERATION("Tolerated"),

	/** The finding is wrong, i.e. reported by mistake. */
	FALSE_POSITIVE("False positive");

	/** The name shown to users. */
	private final String readableName;

	/**
	 * Java serialization and Jackson store the constant name, so this text is free to change but
	 * the constant names are not.
	 */
	EFindingBlacklistType(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}
}
