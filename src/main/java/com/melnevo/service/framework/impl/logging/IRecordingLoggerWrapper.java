package com.melnevo.service.framework.impl.logging;

import java.util.List;

import org.apache.logging.log4j.core.LogEvent;
import org.conqat.engine.core.logging.ELogLevel;
import org.conqat.engine.core.logging.LoggingEventTransport;

/** Records the log events that happen while one request is handled, e.g. to store them in the service log. */
public interface IRecordingLoggerWrapper {

	/** Returns the recorded events. */
	List<LogEvent> getLog4jMessages();

	/** Returns the recorded events in storable form. */
	List<LoggingEventTransport> getMessages();

	/** Returns the number of recorded events of the level. */
	int getMessageCount(ELogLevel level);
}
