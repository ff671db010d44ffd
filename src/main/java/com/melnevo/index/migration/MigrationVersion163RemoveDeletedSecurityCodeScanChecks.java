package com.melnevo.index.migration;

import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Supports analysis profile version 163: Security Code Scan merged its SQL injection rules for single database APIs
 * into the general rule {@code SCS0002}, so their ids are removed from profiles.
 */
public final class MigrationVersion163RemoveDeletedSecurityCodeScanChecks {

	/** The ids of the removed rules. */
	public static final List<String> SECURITY_CODE_SCAN_CHECKS_TO_DELETE = List.of("SCS0014", "SCS0020", "SCS0025",
			"SCS0035", "SCS0036", "SCS0037");

	/**
	 * Holds only the id list, which version 160 also reads, so changing it changes both
	 * migrations.
	 */
	private MigrationVersion163RemoveDeletedSecurityCodeScanChecks() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
