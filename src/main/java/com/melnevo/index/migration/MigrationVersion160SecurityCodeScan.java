package com.melnevo.index.migration;

import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * The check migrations of analysis profile version 160, which adds Security Code Scan to the profiles that use RAËX:
 * Security Code Scan merged its SQL injection checks into {@value #MERGED_SQL_INJECTION_CHECK}, which takes the setting
 * of the first of them that a group configures. The merged checks stay until version 163 removes them.
 */
public final class MigrationVersion160SecurityCodeScan {

	/** The check that the SQL injection checks were merged into. */
	private static final String MERGED_SQL_INJECTION_CHECK = "SCS0002";

	/** Gives the merged check the setting of a merged one. */
	public static final List<IJsonMigration> MIGRATION_160_CHECK_MIGRATIONS = MigrationVersion163RemoveDeletedSecurityCodeScanChecks.SECURITY_CODE_SCAN_CHECKS_TO_DELETE
			.stream().map(check -> AnalysisProfileMigrationUtils.copyOptionInAllGroups(check, MERGED_SQL_INJECTION_CHECK))
			.toList();

	/**
	 * Holds only the copies. They read version 163's list, so exactly the checks that version 163
	 * deletes are copied, in that list's order.
	 */
	private MigrationVersion160SecurityCodeScan() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
