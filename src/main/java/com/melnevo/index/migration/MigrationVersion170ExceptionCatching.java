package com.melnevo.index.migration;

import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

/**
 * The migrations of analysis profile version 170: the check on unwanted catches of exceptions and its option become
 * the C# check of that kind ({@code CsCatchUnwantedExceptionCheck}).
 */
public final class MigrationVersion170ExceptionCatching {

	/** The group of the check. */
	private static final String EXCEPTION_HANDLING_GROUP = "Exception Handling";

	/** Renames the check and its option. */
	public static final List<IJsonMigration> MIGRATIONS = List.of(
			new ConfigurationOptionReplacement("Unwanted catch of exception", "Unwanted catch of exception (C#)",
					EXCEPTION_HANDLING_GROUP),
			new ConfigurationOptionReplacement("Unwanted catch of exception: Exception names",
					"Unwanted catch of exception (C#): Exception names", EXCEPTION_HANDLING_GROUP));

	/**
	 * Holds only the two replacements. The option is renamed separately because its name carries
	 * the check name before the colon.
	 */
	private MigrationVersion170ExceptionCatching() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
