package com.melnevo.index.blacklisting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;

/** The flagging changes requested together, stored in the staging index at the commit they are to take effect. */
public class FindingBlacklistCommit implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CommitDescriptor commit;

	private final ArrayList<FindingBlacklistEvent> blacklistEvents;

	/** Constructor. */
	public FindingBlacklistCommit(CommitDescriptor commit, List<FindingBlacklistEvent> blacklistEvents) {
		this.commit = commit;
		// The events are copied into an ArrayList so the field is serializable and later changes
		// to the caller's list do not reach the stored commit.
		this.blacklistEvents = new ArrayList<>(blacklistEvents);
	}

	/** Returns the commit at which the changes take effect. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the changes in the order they were requested. */
	public List<FindingBlacklistEvent> getBlacklistEvents() {
		// This is a read-only view, so callers cannot change the events stored with the commit.
		return Collections.unmodifiableList(blacklistEvents);
	}
}
