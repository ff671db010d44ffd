package org.conqat.engine.abap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Helpers for ABAP sources. */
public final class AbapUtils {

	/** The encoding of the ABAP sources that the SAP importer exports. */
	public static final Charset ABAP_ENCODING = StandardCharsets.UTF_8;

	/**
	 * Not instantiable; the class only holds constants.
	 */
	private AbapUtils() {
		// static helpers only
	}
}
