package org.conqat.lib.commons.date;

import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Access to the current time and formatting of points in time. */
public class DateTimeUtils {

	/** Format of points in time shown to users, in the server's time zone. */
	private static final DateTimeFormatter UI_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

	/** The clock all current times are taken from. */
	private static final Clock CLOCK = Clock.systemDefaultZone();

	private DateTimeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the clock that the current time is taken from. */
	public static Clock getClock() {
		// Clock.systemDefaultZone fixes the default zone at class loading. Later changes of the
		// default zone are not seen.
		return CLOCK;
	}

	/** Returns the current time in milliseconds since the epoch. */
	public static long millisNow() {
		return CLOCK.millis();
	}

	/** Returns the current point in time. */
	public static Instant now() {
		return CLOCK.instant();
	}

	/** Formats the given milliseconds since the epoch for users, e.g. {@code 2024-03-01 14:05:09}. */
	public static String getUiFormattedDateString(long millis) {
		// Formats in the clock's zone with a 24-hour clock; millis 0 in UTC gives 1970-01-01
		// 00:00:00.
		return UI_FORMAT.format(Instant.ofEpochMilli(millis).atZone(CLOCK.getZone()));
	}
}
