package com.melnevo.service.framework.logging;

import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.engine.index.shared.IProjectId;

/** Allows logging of messages to the critical events logger. */
public interface ICriticalEventLogger {

	/**
	 * Logs a critical message for given project without an event id.
	 */
	default void logCriticalEventMessage(IProjectId projectId, String message) {
		// Delegates with a null event id, which the two-argument form accepts explicitly.
		logCriticalEventMessage(projectId, message, null);
	}

	/**
	 * Logs a critical message for given project with the given, possibly {@code null}, event id.
	 */
	void logCriticalEventMessage(IProjectId projectId, String message, @Nullable UUID eventId);
}
