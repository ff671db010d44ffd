package org.conqat.engine.index.shared;

import java.io.Serializable;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.lib.commons.assessment.ETrafficLightColor;

/** A finding that an analysis (e.g. an external tool) reports for a file, before it is tracked. */
public class IndexFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the finding's type, i.e. the id of the check in its tool. */
	private final String typeId;

	/** The name of the finding's group. */
	private final String groupName;

	/** The message. */
	private final String message;

	/** Where the finding is. */
	private final ElementLocation location;

	/** The severity of the finding. */
	private final ETrafficLightColor assessment;

	/** Constructor. */
	public IndexFinding(String typeId, String groupName, String message, ElementLocation location,
			ETrafficLightColor assessment) {
		this.typeId = typeId;
		this.groupName = groupName;
		this.message = message;
		this.location = location;
		this.assessment = assessment;
	}

	/** Returns the id of the finding's type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the name of the finding's group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns where the finding is. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Returns the severity. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}
}
