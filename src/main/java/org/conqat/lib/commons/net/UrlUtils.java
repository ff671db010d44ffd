package org.conqat.lib.commons.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for URLs. */
public final class UrlUtils {

	private UrlUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Percent-encodes the value (as UTF-8) for use as a query parameter value, so characters such as {@code &}, {@code =},
	 * {@code ?} and {@code /} cannot break the query. Spaces become {@code %20}.
	 */
	public static String encodeQueryParameter(String value) {
		// URLEncoder encodes spaces as "+" and a literal plus as "%2B", so only spaces change: "a
		// b+c" becomes "a%20b%2Bc".
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
