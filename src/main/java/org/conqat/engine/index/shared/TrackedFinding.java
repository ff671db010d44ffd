package org.conqat.engine.index.shared;

import java.io.Serializable;

import org.conqat.engine.commons.findings.location.ElementLocation;

/**
 * A finding as tracked over the history of a project: it keeps its id (a hex string) across commits while its
 * location and message may change.
 */
public class TrackedFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id that identifies the finding across commits. */
	private final String id;

	/** The name of the finding's group, i.e. the check that reported it. */
	private final String groupName;

	/** The message of the finding. */
	private final String message;

	/** Where the finding is. */
	private final ElementLocation location;

	/** Constructor. */
	public TrackedFinding(String id, String groupName, String message, ElementLocation location) {
		this.id = id;
		this.groupName = groupName;
		this.message = message;
		this.location = location;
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

	@Override
	public String toString() {
		return id + " [" + groupName + "] " + location + ": " + message;
	}
}
