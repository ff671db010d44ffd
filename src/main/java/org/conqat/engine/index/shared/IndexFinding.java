package org.conqat.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.conqat.engine.commons.findings.location.ElementLocation;

/** A finding as an analysis reports it: its type, group, message and location, and further properties by name. */
public class IndexFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the finding's type (e.g. {@code <group>/<check>}). */
	private final String typeId;

	/** The name of the finding's group, i.e. the check that reported it. */
	private final String groupName;

	/** The message of the finding. */
	private final String message;

	/** Where the finding is. */
	private final ElementLocation location;

	/** Further properties of the finding (e.g. the length of a clone) by name. */
	private final HashMap<String, Object> properties;

	/** Constructor. */
	public IndexFinding(String typeId, String groupName, String message, ElementLocation location,
			Map<String, Object> properties) {
		this.typeId = typeId;
		this.groupName = groupName;
		this.message = message;
		this.location = location;
		this.properties = new HashMap<>(properties);
	}

	/** Returns the type id of the findings of the check in the group: {@code <group>/<check>}. */
	public static String makeFindingTypeId(String groupName, String checkName) {
		return groupName + "/" + checkName;
	}

	/** Returns the id of the finding's type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the name of the finding's group (the check that reported it). */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the message of the finding. */
	public String getMessage() {
		return message;
	}

	/** Returns where the finding is. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Returns the further properties of the finding by name. */
	@JsonIgnore
	public Map<String, Object> getProperties() {
		return properties;
	}
}
