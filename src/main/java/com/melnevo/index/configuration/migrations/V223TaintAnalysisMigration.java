/*
 * Rewrites an analysis profile JSON by building an ordered list of JSON migrations and running
 * them through JsonMigrator. The list first splits FILENAME entries in the taint propagation
 * sanitizer option. It then maps six shared taint options into both the injection and directory
 * traversal groups and maps each former taint finding to a named finding in one of those groups.
 * Finally it deletes the taint graph generation option. For profiles whose languages include ABAP,
 * a last step adds each new finding as OFF where no value exists yet.
 */
package com.melnevo.index.configuration.migrations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionMigrationBase;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Migrates the taint propagation configuration of analysis profiles to the
 * separate injection and directory traversal analysis groups.
 */
public class V223TaintAnalysisMigration implements IJsonMigrator {

	// @formatter:off
	private static final String TAINT_PROPAGATION = "Taint Propagation";
	private static final String POTENTIAL_INJECTION = "Potential Injection";
	private static final String DIRECTORY_TRAVERSAL = "Directory Traversal";
	// @formatter:on

	@Override
	public @NonNull String migrate(@Language("JSON") String json) throws MigrationException {
		// The list is built from the same input, because the ABAP step depends on the languages
		// read from it.
		JsonMigrator migrator = new JsonMigrator(getMigrations(json));
		return migrator.migrate(json);
	}

	/**
	 * Get the migrations needed to convert the taint propagation configuration.
	 */
	@SuppressWarnings("deprecation")
	private static List<IJsonMigration> getMigrations(@Language("JSON") String json) {
		List<IJsonMigration> migrations = new ArrayList<>();

		// Added first so the sanitizer value is already split before the option mappings below
		// carry "Sanitizer functions" into the new groups.
		migrations.add(mapFilename());

		migrations.addAll(mapOptions());

		migrations.add(new ConfigurationOptionReplacement(//
				"Taint Propagation - ABAP_COMMAND_INJECTION", //
				"Taint Propagation", //
				"Potential ABAP Command Injection", //
				"Potential Injection"));
		migrations.add(new ConfigurationOptionReplacement(//
				"Taint Propagation - GENERIC_MODULE_EXECUTION", //
				"Taint Propagation", //
				"User Input in Dynamic Call", //
				"Potential Injection"));
		migrations.add(new ConfigurationOptionReplacement(//
				"Taint Propagation - OS_COMMAND", //
				"Taint Propagation", //
				"Potential OS Command Injection", //
				"Potential Injection"));
		migrations.add(new ConfigurationOptionReplacement(//
				"Taint Propagation - OTHER", //
				"Taint Propagation", //
				"User Input in critical Statement", //
				"Potential Injection"));
		migrations.add(new ConfigurationOptionReplacement(//
				"Taint Propagation - SQL_INJECTION", //
				"Taint Propagation", //
				"Potential Open SQL/ABAP SQL Injection", //
				"Potential Injection"));
		migrations.add(new ConfigurationOptionReplacement(//
				"Taint Propagation - USER_DEPENDENT_DB_ACCESS", //
				"Taint Propagation", //
				"User Input in Database Query", //
				"Potential Injection"));
		// FILENAME feeds two findings. This first mapping passes false, the same pattern
		// mapOptions uses for the first of its two mappings per option. The second mapping uses
		// the shorter constructor.
		migrations.add(new ConfigurationOptionReplacement(//
				"Taint Propagation - FILENAME", //
				"Taint Propagation", //
				"Potential Directory Traversal on Client", //
				"Directory Traversal", //
				false));
		migrations.add(new ConfigurationOptionReplacement(//
				"Taint Propagation - FILENAME", //
				"Taint Propagation", //
				"Potential Directory Traversal on Server", //
				"Directory Traversal"));

		migrations.add(new ConfigurationOptionDeletion("Taint Graph Generation", "Taint Graph Generation"));

		// If the languages cannot be read, the MigrationException is swallowed and only the ABAP
		// step is skipped; the other migrations still run.
		try {
			var languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
			if (languages.contains("ABAP")) {
				// Appended after all replacements, so it only fills findings the replacements left
				// unset.
				migrations.add(disableNewFindingsIfPreviouslyAbsent());
			}
		} catch (MigrationException e) {
			// no languages - then there aren't any ABAP things either
		}

		return migrations;
	}

	/**
	 * Covers the eight findings produced above: six in Potential Injection and two in Directory
	 * Traversal.
	 */
	private static IJsonMigration disableNewFindingsIfPreviouslyAbsent() {
		return analysisProfile -> {
			addFindingAsOffIfAbsent(analysisProfile, "Potential ABAP Command Injection", "Potential Injection");
			addFindingAsOffIfAbsent(analysisProfile, "User Input in Dynamic Call", "Potential Injection");
			addFindingAsOffIfAbsent(analysisProfile, "Potential OS Command Injection", "Potential Injection");
			addFindingAsOffIfAbsent(analysisProfile, "User Input in critical Statement", "Potential Injection");
			addFindingAsOffIfAbsent(analysisProfile, "Potential Open SQL/ABAP SQL Injection", "Potential Injection");
			addFindingAsOffIfAbsent(analysisProfile, "User Input in Database Query", "Potential Injection");
			addFindingAsOffIfAbsent(analysisProfile, "Potential Directory Traversal on Client", "Directory Traversal");
			addFindingAsOffIfAbsent(analysisProfile, "Potential Directory Traversal on Server", "Directory Traversal");
		};
	}

	/**
	 * Returns without change when the group is absent. An existing value of any kind is kept, so
	 * only missing findings become "OFF".
	 */
	private static void addFindingAsOffIfAbsent(ObjectNode analysisProfile, String findingName, String groupName) {
		ObjectNode group = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, groupName);
		if (group == null) {
			return;
		}
		// The checked cast fails an assertion if the group's "options" is not a JSON object.
		ObjectNode groupOptions = (ObjectNode) CCSMAssert.checkedCast(group.get("options"), ObjectNode.class);
		if (!groupOptions.has(findingName)) {
			groupOptions.set(findingName, JsonNodeFactory.instance.textNode("OFF"));
		}
	}

	private static List<IJsonMigration> mapOptions() {
		List<IJsonMigration> migrations = new ArrayList<>();

		// Each of these six options yields two migrations, one per target group, so twelve in
		// total. The first passes false and the second uses the shorter constructor.
		for (String globalOption : List.of("Assume that unknown methods clear taints",
				"Ignore calls to SAP library methods", //
				"Max. number of paths between statements", //
				"Sanitizer functions", //
				"Store partial graph on abort", //
				"Support sideeffects on unused fields")) {
			migrations.add(new ConfigurationOptionReplacement( //
					globalOption, //
					"Taint Propagation", //
					globalOption, //
					"Potential Injection", //
					false));
			migrations.add(new ConfigurationOptionReplacement( //
					globalOption, //
					"Taint Propagation", //
					globalOption, //
					"Directory Traversal"));
		}

		return migrations;
	}

	private static IJsonMigration mapFilename() {
		return new ConfigurationOptionMigrationBase("Sanitizer functions", "Taint Propagation") {

			@Override
			protected void doMigrateJson(ObjectNode analysisProfile) {
				// When the option is missing, the profile is returned unchanged.
				JsonNode optionNode = options.get("Sanitizer functions");
				if (optionNode == null) {
					return;
				}
				List<String> newPatterns = new ArrayList<>();
				// The stored text is parsed as a multi-value list. Patterns keep their order, and
				// non-FILENAME patterns pass through as they are.
				for (String pattern : CollectionUtils.parseMultiValueStringToList(optionNode.asText(), true)) {
					// FILENAME patterns are split into a user file and a server file pattern
					if (pattern.startsWith("FILENAME:")) {
						// The suffix keeps the colon and everything after it. For example,
						// "FILENAME:X" gives suffix ":X", which becomes "USER_FILE:X" followed by
						// "SERVER_FILE:X".
						String suffix = pattern.substring("FILENAME".length());
						newPatterns.add("USER_FILE" + suffix);
						newPatterns.add("SERVER_FILE" + suffix);
						continue;
					}
					newPatterns.add(pattern);
				}
				// The list is rejoined with the multi-value delimiter, escaping it inside
				// patterns, so the result parses back into the same list.
				optionNode = JsonNodeFactory.instance.textNode(
						StringUtils.concatWithEscapeCharacter(newPatterns, CollectionUtils.MULTI_VALUE_DELIMITER));

				// The rewritten text replaces the old value under the same key, so later mappings
				// read the split patterns.
				options.set("Sanitizer functions", optionNode);
			}
		};
	}

}
