/*
 * Checks that a recorder created while a request UUID is in Log4j's thread context still counts a
 * warning logged after the logger context is reconfigured.
 */
package com.melnevo.service.framework.impl.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.conqat.engine.core.logging.ELogLevel;
import org.junit.jupiter.api.Test;

/** Records the events of a request, also after Log4j is reconfigured. */
class RecordingLoggerWrapperTest {

	@Test
	void recordsEventsOfTheRequestAfterReconfiguration() {
		// The UUID is set before the recorder is built and removed in the finally block, so later
		// tests on this thread don't see it.
		ThreadContext.put(ServiceLoggingRequestFilter.THREAD_CONTEXT_REQUEST_UUID_FIELD, "request-1");
		try {
			RecordingLoggerWrapper recorder = new RecordingLoggerWrapper();
			((LoggerContext) LogManager.getContext(false)).reconfigure();
			LogManager.getLogger("test").warn("after reconfiguration");
			// The warning was logged only after the reconfiguration, so a count of one shows
			// recording survived it.
			assertEquals(1, recorder.getMessageCount(ELogLevel.WARN));
		} finally {
			ThreadContext.remove(ServiceLoggingRequestFilter.THREAD_CONTEXT_REQUEST_UUID_FIELD);
		}
	}
}
