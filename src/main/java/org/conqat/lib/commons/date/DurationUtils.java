package org.conqat.lib.commons.date;

import java.time.Duration;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Constants and helpers for {@link Duration}s. */
public class DurationUtils {

	/** One minute. */
	public static final Duration ONE_MINUTE = Duration.ofMinutes(1);

	/** One hour. */
	public static final Duration ONE_HOUR = Duration.ofHours(1);

	private DurationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether at least the given duration has passed since the given milliseconds since the epoch. */
	public static boolean hasElapsed(Duration duration, long sinceMillis) {
		// A start in the future gives a negative difference and false. Example: since 1000, now
		// 61000 and one minute give 60000 >= 60000, true.
		return DateTimeUtils.millisNow() - sinceMillis >= duration.toMillis();
	}
}
