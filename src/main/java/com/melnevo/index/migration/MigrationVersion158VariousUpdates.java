package com.melnevo.index.migration;

import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

/** The finding migrations of analysis profile version 158, by analysis tool. */
public final class MigrationVersion158VariousUpdates {

	/**
	 * The check on names from {@code java.lang} takes the name its option got in version 157.
	 */
	public static final List<IJsonMigration> MIGRATION_158_INTERNAL_MIGRATIONS = List.of(
			new ConfigurationOptionReplacement("Name from java.lang used", "Type uses name from java.lang",
					"Bad Practice"));

	/** SonarLint Java rules with zero-padded legacy keys take their current keys. */
	public static final List<IJsonMigration> MIGRATION_158_SONARLINT_MIGRATIONS = List.of(
			AnalysisProfileMigrationUtils.replaceOptionInAllGroups("java:S00100", "java:S100"),
			AnalysisProfileMigrationUtils.replaceOptionInAllGroups("java:S00101", "java:S101"),
			AnalysisProfileMigrationUtils.replaceOptionInAllGroups("java:S00107", "java:S107"),
			AnalysisProfileMigrationUtils.replaceOptionInAllGroups("java:S00112", "java:S112"),
			AnalysisProfileMigrationUtils.replaceOptionInAllGroups("java:S00117", "java:S117"));

	/** The deprecated SonarLint C# rule on weak hashing algorithms gives way to its successor. */
	public static final List<IJsonMigration> MIGRATION_158_SONARLINT_CS_MIGRATIONS = List.of(
			AnalysisProfileMigrationUtils.replaceOptionInAllGroups("S2070", "S4790"));

	/** Clang-Tidy checks that moved from the misc module to the bugprone module take their new names. */
	public static final List<IJsonMigration> MIGRATION_158_CLANG_TIDY_MIGRATIONS = List.of(
			MigrationVersion130ClangTidyCheckNames.renameCheck("misc-unused-raii", "bugprone-unused-raii"),
			MigrationVersion130ClangTidyCheckNames.renameCheck("misc-misplaced-widening-cast",
					"bugprone-misplaced-widening-cast"),
			MigrationVersion130ClangTidyCheckNames.renameCheck("misc-suspicious-enum-usage",
					"bugprone-suspicious-enum-usage"));

	/**
	 * Holds only the migration lists. The Clang-Tidy entries reuse the version 130 renaming, so
	 * check options named with the check and a colon are renamed too.
	 */
	private MigrationVersion158VariousUpdates() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
