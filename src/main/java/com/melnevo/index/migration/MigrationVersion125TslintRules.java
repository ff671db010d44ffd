package com.melnevo.index.migration;

import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * The rule migrations of analysis profile version 126, which replaces TSLint by ESLint: TSLint rules with an ESLint
 * counterpart are renamed to it, the others are removed. Rules of the same name in both tools stay as they are.
 */
public final class MigrationVersion125TslintRules {

	/** The TSLint rules without ESLint counterpart. */
	private static final List<String> REMOVED_RULES = List.of("no-inferred-empty-object-type",
			"no-mergeable-namespace", "no-unnecessary-callback-wrapper", "prefer-while");

	/** The ESLint counterparts by TSLint rule. */
	private static final Map<String, String> REPLACED_RULES = Map.of(//
			"no-var-keyword", "no-var", //
			"triple-equals", "eqeqeq", //
			"no-unused-expression", "no-unused-expressions", //
			"no-shadowed-variable", "no-shadow", //
			"max-line-length", "max-len", //
			"no-any", "@typescript-eslint/no-explicit-any", //
			"no-namespace", "@typescript-eslint/no-namespace", //
			"no-var-requires", "@typescript-eslint/no-var-requires", //
			"no-non-null-assertion", "@typescript-eslint/no-non-null-assertion", //
			"prefer-for-of", "@typescript-eslint/prefer-for-of");

	/** Removes the TSLint rules without ESLint counterpart, in whichever group they are. */
	public static final List<IJsonMigration> MIGRATION_125_REMOVED_RULES_MIGRATIONS = REMOVED_RULES.stream()
			.map(AnalysisProfileMigrationUtils::deleteOptionInAllGroups).toList();

	/** Renames the TSLint rules with ESLint counterpart to it, in whichever group they are. */
	public static final List<IJsonMigration> MIGRATION_125_REPLACED_RULES_MIGRATIONS = REPLACED_RULES.entrySet()
			.stream()
			.map(rule -> AnalysisProfileMigrationUtils.replaceOptionInAllGroups(rule.getKey(), rule.getValue()))
			.toList();

	/**
	 * The class only holds the two migration lists. The removed rules and the renamed rules are
	 * disjoint names, so applying one list before the other gives the same profile.
	 */
	private MigrationVersion125TslintRules() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
