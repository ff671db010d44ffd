package com.melnevo.core.findings;

import java.io.Serializable;

/** The description of a finding type (the check that reports the findings), in markdown. */
public class FindingTypeDescription implements Serializable {

	/**
	 * The findings schema index stores this class by Java serialization. Changing this value makes
	 * already stored descriptions unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the finding type. */
	private final String typeId;

	/** The description. */
	private final String description;

	/** Constructor. */
	public FindingTypeDescription(String typeId, String description) {
		this.typeId = typeId;
		this.description = description;
	}

	/** Returns the id of the finding type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}
}
