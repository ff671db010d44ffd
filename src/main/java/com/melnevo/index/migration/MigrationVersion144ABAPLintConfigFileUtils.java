package com.melnevo.index.migration;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Support for analysis profile version 144, which drops the global option of an ABAPLint configuration file: its
 * settings are not carried over, so profiles that set one get a warning.
 */
public final class MigrationVersion144ABAPLintConfigFileUtils {

	private MigrationVersion144ABAPLintConfigFileUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the warning for the profile of the given name, which sets an ABAPLint configuration file. */
	public static String getWarningMessage(String analysisProfileName) {
		// The profile name is inserted verbatim between the quotes.
		return "The analysis profile '" + analysisProfileName
				+ "' sets an ABAPLint config file, which is no longer supported. The option is removed and the file's "
				+ "settings are not migrated: configure the ABAPLint rules in the analysis profile instead.";
	}
}
