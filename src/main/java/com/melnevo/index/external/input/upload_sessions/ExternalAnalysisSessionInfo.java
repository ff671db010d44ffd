package com.melnevo.index.external.input.upload_sessions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.conqat.engine.index.shared.CommitDescriptor;

/** An open session that stores an external upload commit, e.g. one that copies it to another storage. */
public class ExternalAnalysisSessionInfo implements Serializable {

	/**
	 * Changing this makes sessions serialized before unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the session. */
	@JsonProperty("sessionId")
	private final String sessionId;

	/** The upload commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The name of the storage the upload goes to. */
	@JsonProperty("targetStorage")
	private final String targetStorage;

	/** Whether the session migrates an existing upload to another storage. */
	@JsonProperty("migration")
	private final boolean migration;

	/** Constructor. */
	public ExternalAnalysisSessionInfo(String sessionId, CommitDescriptor commit, String targetStorage,
			boolean migration) {
		this.sessionId = sessionId;
		this.commit = commit;
		this.targetStorage = targetStorage;
		this.migration = migration;
	}

	/** Returns the id of the session. */
	public String getSessionId() {
		return sessionId;
	}

	/** Returns the upload commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns whether the session migrates an existing upload to another storage. */
	public boolean isMigration() {
		return migration;
	}
}
