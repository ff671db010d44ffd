package com.melnevo.index.repository.sca;

import java.io.Serializable;

/** A policy violation that a software composition scan reports for a component of a build. */
public class CompositionViolation implements Serializable {

	/**
	 * Stored serialized inside BuildScanResult in the JFrog Xray index, so changing this value or
	 * the fields can make stored scan results unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The type of violations caused by vulnerabilities. */
	private static final String SECURITY_TYPE = "security";

	/** The id of the violation. */
	private final String id;

	/** The type of the violation, e.g. {@code security} or {@code license}. */
	private final String type;

	/** The component that causes the violation. */
	private final String component;

	/** The id of the vulnerability behind a security violation, else {@code null}. */
	private final String vulnerabilityId;

	/** The severity as the scanner reports it. */
	public final String severity;

	/** Constructor. */
	public CompositionViolation(String id, String type, String component, String vulnerabilityId, String severity) {
		this.id = id;
		this.type = type;
		this.component = component;
		this.vulnerabilityId = vulnerabilityId;
		this.severity = severity;
	}

	/** Returns the id of the violation. */
	public String getId() {
		return id;
	}

	/** Returns the component that causes the violation. */
	public String getComponent() {
		return component;
	}

	/** Returns the id of the vulnerability behind a security violation, else {@code null}. */
	public String getVulnerabilityId() {
		return vulnerabilityId;
	}

	/** Returns whether the violation is caused by a vulnerability. */
	public boolean isSecurityViolation() {
		// The comparison ignores case, so "Security" counts. A null type never does.
		return SECURITY_TYPE.equalsIgnoreCase(type);
	}
}
