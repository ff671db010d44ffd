package org.conqat.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.lib.commons.assessment.ETrafficLightColor;

/** A finding that an analysis (a check or an external tool) reports for a file, before or as it is tracked. */
public class IndexFinding implements Serializable {

	/**
	 * Needed because the class is Serializable.
	 */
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

	/** Further properties by name (e.g. the rule id of the tool). */
	private final HashMap<String, Object> properties = new HashMap<>();

	/** Whether the finding was found by the server's own analysis rather than read from an uploaded report. */
	private boolean realtime;

	/** Constructor. */
	public IndexFinding(String typeId, String groupName, String message, ElementLocation location,
			ETrafficLightColor assessment) {
		this.typeId = typeId;
		this.groupName = groupName;
		this.message = message;
		this.location = location;
		this.assessment = assessment;
	}

	/** Constructor of a finding without severity with further properties by name. */
	public IndexFinding(String typeId, String groupName, String message, ElementLocation location,
			Map<String, Object> properties) {
		// The cast picks the other constructor, because a bare null fits both ETrafficLightColor
		// and Map. Findings made this way have no severity.
		this(typeId, groupName, message, location, (ETrafficLightColor) null);
		// Copies the entries, so later changes to the given map do not reach the finding.
		this.properties.putAll(properties);
	}

	/** Returns the type id of the findings of the check in the group: {@code <group>/<check>}. */
	public static String makeFindingTypeId(String groupName, String checkName) {
		// Example: group "G" and check "C" give "G/C".
		return groupName + "/" + checkName;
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

	/** Returns the property, {@code null} if the finding has none of the name. */
	public Object getProperty(String name) {
		// Also null when the property was set to null.
		return properties.get(name);
	}

	/** Sets the property. */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** Returns the further properties of the finding by name. */
	@JsonIgnore
	public Map<String, Object> getProperties() {
		// Returns the live map, not a copy; changes made through it change the finding.
		return properties;
	}

	/** Returns whether the server's own analysis found the finding. */
	public boolean isRealtime() {
		return realtime;
	}

	/** Marks the finding as found by the server's own analysis and returns it. */
	public IndexFinding asRealtimeFinding() {
		// One-way: no method clears the flag. Returns this for chaining.
		realtime = true;
		return this;
	}
}
