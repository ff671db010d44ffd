package com.melnevo.wia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An issue (work item) of an issue tracker: its id, subject, whether it is closed and its other fields by name, whose
 * values may contain HTML markup.
 */
public class MelnevoIssue {

	/** The id. */
	private final MelnevoIssueId id;

	/** The subject (title). */
	private final String subject;

	/** Whether the issue is closed (done, resolved, rejected, ...). */
	private final boolean closed;

	/** The other fields by name, in the tracker's order; values may be null. */
	private final Map<String, String> fields;

	/** Constructor. */
	public MelnevoIssue(MelnevoIssueId id, String subject, boolean closed, Map<String, String> fields) {
		this.id = id;
		this.subject = subject;
		this.closed = closed;
		// The copy keeps the caller's order and null values, and the wrapper keeps getFields from
		// changing the issue.
		this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
	}

	/** Returns the id. */
	public MelnevoIssueId getId() {
		return id;
	}

	/** Returns the subject. */
	public String getSubject() {
		return subject;
	}

	/** Returns whether the issue is closed. */
	public boolean isClosed() {
		return closed;
	}

	/** Returns the other fields by name. */
	public Map<String, String> getFields() {
		return fields;
	}
}
