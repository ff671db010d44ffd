package com.melnevo.index.configuration.tools;

/**
 * The configuration of the abaplint linter for ABAP as an analysis tool. Profile migrations read the tool's data files from the class path
 * of this class (see {@link com.melnevo.index.migration.finding.DataDrivenFindingMigration}).
 */
public final class ABAPLintConfiguration {

	/**
	 * Never instantiated; the class only serves to locate the tool's data files.
	 */
	private ABAPLintConfiguration() {
		// only its class is used
	}
}
