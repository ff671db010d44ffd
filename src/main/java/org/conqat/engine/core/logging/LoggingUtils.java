package org.conqat.engine.core.logging;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.LogEvent;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Markers that classify log events, and checks for them. */
public final class LoggingUtils {

	/** Marks errors that also set the status of a repository connector (e.g. a failed fetch). */
	public static final Marker ERROR_CONNECTOR_STATUS = MarkerManager.getMarker("ERROR_CONNECTOR_STATUS");

	/** Marks log events that record an interaction with an outside system (e.g. a request to another server). */
	public static final Marker INTERACTION = MarkerManager.getMarker("INTERACTION");

	private LoggingUtils() {
		// Throws, so that even reflective instantiation fails.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the event records an interaction, i.e. carries the {@link #INTERACTION} marker. */
	public static boolean isInteractionLog(LogEvent event) {
		// getMarker is null when the event has no marker. isInstanceOf also matches markers that
		// have INTERACTION as a parent.
		return event.getMarker() != null && event.getMarker().isInstanceOf(INTERACTION);
	}
}
