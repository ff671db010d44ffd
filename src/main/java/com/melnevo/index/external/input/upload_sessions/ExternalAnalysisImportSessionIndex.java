package com.melnevo.index.external.input.upload_sessions;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/** The open sessions of a project that store external uploads ({@link ExternalAnalysisSessionInfo}). */
@Index(name = ExternalAnalysisImportSessionIndex.NAME, valueClasses = ExternalAnalysisSessionInfo.class)
public class ExternalAnalysisImportSessionIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "external-analysis-import-sessions";

	/** The sessions by id. */
	private final ValueIndex<ExternalAnalysisSessionInfo> delegate;

	/** Constructor. */
	public ExternalAnalysisImportSessionIndex(IStore store) {
		// Values are stored per session id.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the open sessions with their ids, ordered by id. */
	public PairList<String, ExternalAnalysisSessionInfo> getAllSessionInfos() throws StorageException {
		// The empty prefix matches every key, so this returns all open sessions, ordered by id.
		return delegate.getEntriesStartingWith("");
	}

	/** Opens the session, replacing one of the same id. */
	public void openSession(ExternalAnalysisSessionInfo session) throws StorageException {
		// Stored under the session's own id; a session with the same id is replaced.
		delegate.setValue(session.getSessionId(), session);
	}

	/** Closes the session of the id. */
	public void closeSession(String sessionId) throws StorageException {
		delegate.removeValue(sessionId);
	}
}
