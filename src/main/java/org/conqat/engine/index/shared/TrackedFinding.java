package org.conqat.engine.index.shared;

import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.io.Serializable;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.lib.commons.assessment.ETrafficLightColor;

/**
 * A finding as tracked over the history of a project: it keeps its id (a hex string) across commits while its
 * location and message may change.
 */
public class TrackedFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The code scope of findings created without one. */
	private static final CodeScopeName DEFAULT_CODE_SCOPE = new CodeScopeName("Default");

	/** The id that identifies the finding across commits. */
	private final String id;

	/** The name of the finding's group, i.e. the check that reported it. */
	private final String groupName;

	/** The message of the finding. */
	private final String message;

	/** Where the finding is. */
	private final ElementLocation location;

	/** The severity of the finding, {@code null} if not assessed. */
	private final ETrafficLightColor assessment;

	/** The id of the finding's type (e.g. {@code <group>/<check>}). */
	private final String typeId;

	/** The code scope in which the finding was reported. */
	private final CodeScopeName codeScopeName;

	/** Constructor for a finding without assessment. */
	public TrackedFinding(String id, String groupName, String message, ElementLocation location) {
		this(id, groupName, message, location, null);
	}

	/** Constructor for a finding whose type is its group, in the default code scope. */
	public TrackedFinding(String id, String groupName, String message, ElementLocation location,
			ETrafficLightColor assessment) {
		this(id, groupName, groupName, message, location, DEFAULT_CODE_SCOPE, assessment);
	}

	/** Constructor. */
	public TrackedFinding(String id, String typeId, String groupName, String message, ElementLocation location,
			CodeScopeName codeScopeName, ETrafficLightColor assessment) {
		this.id = id;
		this.typeId = typeId;
		this.groupName = groupName;
		this.message = message;
		this.location = location;
		this.codeScopeName = codeScopeName;
		this.assessment = assessment;
	}

	/** Constructor for a copy of the finding at another location. */
	public TrackedFinding(TrackedFinding other, ElementLocation location) {
		this(other.id, other.typeId, other.groupName, other.message, location, other.codeScopeName,
				other.assessment);
	}

	/** Constructor for a copy of the finding of the extended finding, without its flagging. */
	public TrackedFinding(ExtendedTrackedFinding extendedFinding) {
		this(extendedFinding.getFinding(), extendedFinding.getFinding().getLocation());
	}

	/** Returns the id that identifies the finding across commits. */
	public String getId() {
		return id;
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

	/** Returns the severity of the finding (RED or YELLOW for real findings), {@code null} if not assessed. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Returns the id of the finding's type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the code scope in which the finding was reported. */
	public CodeScopeName getCodeScopeName() {
		return codeScopeName;
	}

	@Override
	public String toString() {
		return id + " [" + groupName + "] " + location + ": " + message;
	}
}
