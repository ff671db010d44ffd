package com.melnevo.service.framework;

import org.conqat.engine.index.shared.IProjectId;

/** Collects statistics about service calls (load, user activity, user agents) to persist them later. */
public interface IServiceStatisticsRecorder {

	/** Counts one more service call. */
	void incServiceCalls();

	/** Records that the user accessed the server now, within the given project ({@code null} if none). */
	void updateUserAccess(IProjectId projectId, String username);

	/** Records that the user used the given user agent ({@code null} or empty if unknown). */
	void updateUserAgent(String user, String userAgent);
}
