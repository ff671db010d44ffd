/*
 * Holds five static migrations, each built by
 * AnalysisProfileMigrationUtils.replaceOptionInAllGroups, that move the setting of an ESLint rule
 * option to its successor name in every analysis group. It continues version 125's work: a TSLint
 * no-var-requires that version 125 renamed to @typescript-eslint/no-var-requires ends up here as
 * @typescript-eslint/no-require-imports.
 */
package com.melnevo.index.migration;

import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/** The finding migrations of analysis profile version 159: ESLint rules that typescript-eslint replaced. */
public final class MigrationVersion159ESLintUpdates {

	/** Renames the replaced rules to their successors, in whichever group they are. */
	public static final List<IJsonMigration> MIGRATION_159_CHECK_MIGRATIONS = List.of(
			AnalysisProfileMigrationUtils.replaceOptionInAllGroups("@typescript-eslint/no-var-requires",
					"@typescript-eslint/no-require-imports"),
			AnalysisProfileMigrationUtils.replaceOptionInAllGroups("@typescript-eslint/ban-types",
					"@typescript-eslint/no-restricted-types"),
			AnalysisProfileMigrationUtils.replaceOptionInAllGroups("@typescript-eslint/no-empty-interface",
					"@typescript-eslint/no-empty-object-type"),
			AnalysisProfileMigrationUtils.replaceOptionInAllGroups("@typescript-eslint/no-loss-of-precision",
					"no-loss-of-precision"),
			AnalysisProfileMigrationUtils.replaceOptionInAllGroups("@typescript-eslint/prefer-ts-expect-error",
					"@typescript-eslint/ban-ts-comment"));

	private MigrationVersion159ESLintUpdates() {
		// Throwing even through the private constructor means reflective instantiation also fails,
		// so the class serves only as a holder of its static list.
		throw new UtilsInstantiationNotSupportedException();
	}
}
