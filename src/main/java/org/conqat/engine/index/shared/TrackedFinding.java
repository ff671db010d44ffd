package org.conqat.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.lib.commons.assessment.ETrafficLightColor;

/**
 * A finding as tracked over the history of a project: it keeps its id (a hex string) across commits while its
 * location and message may change.
 */
public class TrackedFinding extends IndexFinding {

	private static final long serialVersionUID = 1L;

	/** The code scope of findings created without one. */
	private static final CodeScopeName DEFAULT_CODE_SCOPE = new CodeScopeName("Default");

	/** The id that identifies the finding across commits. */
	private final String id;

	/** The code scope in which the finding was reported. */
	private final CodeScopeName codeScopeName;

	/** The commit at which the finding appeared first, {@code null} if not known. */
	private final CommitDescriptor birthCommit;

	/** Constructor for a finding without assessment. */
	public TrackedFinding(String id, String groupName, String message, ElementLocation location) {
		// The finding has no assessment, which is passed on as null.
		this(id, groupName, message, location, null);
	}

	/** Constructor for a finding whose type is its group, in the default code scope. */
	public TrackedFinding(String id, String groupName, String message, ElementLocation location,
			ETrafficLightColor assessment) {
		// The group name doubles as the type id, and the finding lands in the "Default" code
		// scope.
		this(id, groupName, groupName, message, location, DEFAULT_CODE_SCOPE, assessment);
	}

	/** Constructor for a finding whose birth commit is not known. */
	public TrackedFinding(String id, String typeId, String groupName, String message, ElementLocation location,
			CodeScopeName codeScopeName, ETrafficLightColor assessment) {
		// The birth commit is null, so getBirthCommit reports it as unknown.
		this(id, typeId, groupName, message, location, codeScopeName, assessment, null);
	}

	/** Constructor. */
	public TrackedFinding(String id, String typeId, String groupName, String message, ElementLocation location,
			CodeScopeName codeScopeName, ETrafficLightColor assessment, CommitDescriptor birthCommit) {
		// The id, scope and birth commit live here. Everything else is handed to the base finding.
		super(typeId, groupName, message, location, assessment);
		this.id = id;
		this.codeScopeName = codeScopeName;
		this.birthCommit = birthCommit;
	}

	/** Constructor for a copy of the finding at another location. */
	public TrackedFinding(TrackedFinding other, ElementLocation location) {
		// Keeps the id, scope and birth commit, so the copy is the same tracked finding at a new
		// place. Only the location differs.
		this(other.id, other.getTypeId(), other.getGroupName(), other.getMessage(), location, other.codeScopeName,
				other.getAssessment(), other.birthCommit);
	}

	/** Constructor for a copy of the finding of the extended finding, without its flagging. */
	public TrackedFinding(ExtendedTrackedFinding extendedFinding) {
		// Copies the inner finding at its own location. Anything the extended finding adds on top
		// is dropped.
		this(extendedFinding.getFinding(), extendedFinding.getFinding().getLocation());
	}

	/** Returns the id that identifies the finding across commits. */
	public String getId() {
		return id;
	}

	/** Returns the code scope in which the finding was reported. */
	public CodeScopeName getCodeScopeName() {
		return codeScopeName;
	}

	/** Returns the commit at which the finding appeared first, {@code null} if not known. */
	@JsonIgnore
	public CommitDescriptor getBirthCommit() {
		// The annotation keeps the birth commit out of JSON, so serialized findings never carry
		// it.
		return birthCommit;
	}

	@Override
	public String toString() {
		return id + " [" + getGroupName() + "] " + getLocation() + ": " + getMessage();
	}
}
