/*
 * Defines every analysis profile format version as an enum constant in ascending order, and each
 * constant overrides getMigrator to build the step that turns a profile JSON string into the shape
 * that version expects. Most constants return a JsonMigrator over a fixed list of option deletions
 * or renames inside named analysis groups. Others first read the languages or tools in use from
 * the JSON and choose migrations only for those. Some parse the profile into an ObjectNode, edit
 * it directly, and return a JsonMigratorWithKnownResult holding the finished profile. Declaration
 * order is significant: CURRENT_VERSION is the last constant, so a new version must be appended
 * after the final one.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.migrations.V174CrossComponentCloneMigration;
import com.melnevo.index.configuration.tools.ABAPLintConfiguration;
import com.melnevo.index.configuration.tools.CodeInspectorConfiguration;
import com.melnevo.index.configuration.tools.SonarLintConfiguration;
import com.melnevo.index.migration.AnalysisProfileVersion184MagicNumberUsageOptions;
import com.melnevo.index.migration.ConditionalStatementsSwiftMigrator;
import com.melnevo.index.migration.MigrateVersion185CppcheckUseCheckID;
import com.melnevo.index.migration.MigrateVersion195CppcheckSeparateChecks;
import com.melnevo.index.migration.MigrationVersion125TslintRules;
import com.melnevo.index.migration.MigrationVersion130ClangTidyCheckNames;
import com.melnevo.index.migration.MigrationVersion144ABAPLintConfigFileUtils;
import com.melnevo.index.migration.MigrationVersion158VariousUpdates;
import com.melnevo.index.migration.MigrationVersion159ESLintUpdates;
import com.melnevo.index.migration.MigrationVersion160SecurityCodeScan;
import com.melnevo.index.migration.MigrationVersion163RemoveDeletedSecurityCodeScanChecks;
import com.melnevo.index.migration.MigrationVersion170ExceptionCatching;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;
import com.melnevo.index.migration.finding.DataDrivenFindingMigration;
import com.melnevo.index.migration.finding.GlobalBooleanOptionAddition;
import com.melnevo.index.migration.finding.GlobalOptionDeletion;
import com.melnevo.index.migration.finding.GlobalOptionReplacement;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.resources.Resource;

/**
 * All analysis profile versions. Each version provides the migrator that
 * migrates an analysis profile from the previous version to this one.
 * 
 * See {@link IJsonFileVersion} and {@link IJsonMigration}.
 */
public enum EAnalysisProfileVersion implements IJsonFileVersion<AnalysisProfile> {

	/**
	 * The first version, which has no predecessor to migrate from.
	 */
	ANALYSIS_PROFILE_VERSION_121 {

		// Every call fails with UnsupportedOperationException, so no migrator can be obtained for
		// this constant; only the constants after it produce migration steps.
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			throw new UnsupportedOperationException();
		}

	},

	ANALYSIS_PROFILE_VERSION_122 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Returns the same single deletion for every profile, without looking at the JSON; the
			// group argument is passed exactly as written.
			return new JsonMigrator(
					Arrays.asList(new ConfigurationOptionDeletion("ABAPLint cli executable path", "")));
		}

	},

	ANALYSIS_PROFILE_VERSION_123 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// The single migration comes from data-driven quality indicator and category mappings,
			// found under the SonarLint resource folder relative to SonarLintConfiguration and
			// keyed by 122. The flag is false here, while version 129 passes true for similar
			// calls.
			return new JsonMigrator(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(
					SonarLintConfiguration.class, SONARLINT_MIGRATIONS_LOCATION, 122, false));
		}

	},

	ANALYSIS_PROFILE_VERSION_124 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) throws MigrationException {
			// The language set is read from the raw JSON on each call, and the choice below
			// depends only on that set; reading it can throw MigrationException.
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
			// The two renames are chosen only when Swift is used without ABAP. For example,
			// {SWIFT, JAVA} gets the swift- prefixed names, {SWIFT, ABAP} keeps the old names, and
			// any profile without SWIFT gets the no-op migrator.
			if (languages.contains("SWIFT") && !languages.contains("ABAP")) {
				return new JsonMigrator(Arrays.asList(
						new ConfigurationOptionReplacement("nesting", "Nesting Depth", "swift-nesting",
								"Nesting Depth"),
						new ConfigurationOptionReplacement("cyclomatic_complexity", "Complexity",
								"swift-cyclomatic_complexity", "Complexity")));
			}
			return JsonMigrator.NO_OP_MIGRATOR;
		}

	},

	ANALYSIS_PROFILE_VERSION_125 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) throws MigrationException {
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
			// Division-by-zero is deleted from Possible Bugs only for C++ profiles that use
			// neither Java nor C#. For example, {CPP, C} qualifies, while {CPP, JAVA} and {CPP,
			// CS} keep the option.
			if (languages.contains("CPP") && !languages.contains("JAVA") && !languages.contains("CS")) {
				return new JsonMigrator(Arrays.asList(new ConfigurationOptionDeletion("Possible division by zero",
						"Possible Bugs")));
			}
			return JsonMigrator.NO_OP_MIGRATOR;

		}
	},

	ANALYSIS_PROFILE_VERSION_126 {

		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {

			// Starts equal to the input, so the equals check further down can tell whether the
			// TSLint rewrite changed anything.
			String resultJson = json;

			try {
				// The profile is parsed into a mutable ObjectNode, which both helper methods edit
				// in place before it is serialised again.
				ObjectNode profile = (ObjectNode) JsonUtils.deserializeFromJson(json, ObjectNode.class);

				// The options are rewritten only when TSLINT was actually found and removed from
				// the tools array; a profile without TSLINT stays structurally unchanged.
				if (replaceTsLintInTools(profile)) {
					replaceTsLintOptions(profile);
					// Serialising happens after both helpers have run, so resultJson contains the
					// tool change and the option change together.
					resultJson = JsonUtils.serializeToJSON(profile);
				}
			} catch (JsonSerializationException e) {
				// Parse failures from JsonUtils surface as MigrationException, the checked type
				// that getMigrator declares.
				throw new MigrationException(e);
			}

			List<IJsonMigration> migrations = new ArrayList<>();

			// The TSLint rule removals and replacements are added for every profile, whether or
			// not the tools rewrite happened; removals come first, then replacements.
			migrations.addAll(MigrationVersion125TslintRules.MIGRATION_125_REMOVED_RULES_MIGRATIONS);
			migrations.addAll(MigrationVersion125TslintRules.MIGRATION_125_REPLACED_RULES_MIGRATIONS);

			// With no rewrite, a plain migrator over the rule migrations is returned, and it works
			// on whatever JSON it is later handed.
			if (resultJson.equals(json)) {
				return new JsonMigrator(migrations);
			}

			// After a rewrite, the rule migrations are applied right away to the rewritten text.
			// The outcome is wrapped as a known result, so the returned migrator carries the new
			// tools and options rather than only the rules.
			return new JsonMigratorWithKnownResult(new JsonMigrator(migrations).migrate(resultJson));
		}

		// Every TSLINT entry is removed from the tools array. ESLINT is appended only if it was
		// not already listed, so [TSLINT, CLANG_TIDY] becomes [CLANG_TIDY, ESLINT] and [TSLINT,
		// ESLINT] becomes [ESLINT]. The return value says whether TSLINT was present. The tools
		// array must exist and hold only text values, because each entry's textValue is compared
		// directly.
		private static boolean replaceTsLintInTools(ObjectNode profile) {
			JsonNode toolNode = profile.get("tools");
			boolean foundTslint = false;
			boolean foundEslint = false;
			// The iterator from an ArrayNode's elements supports remove, which is how TSLINT
			// entries are dropped while the scan goes on.
			Iterator<JsonNode> iterator = toolNode.elements();
			while (iterator.hasNext()) {
				JsonNode currentNode = iterator.next();
				if (currentNode.textValue().equals("TSLINT")) {
					foundTslint = true;
					iterator.remove();
				} else if (currentNode.textValue().equals("ESLINT")) {
					foundEslint = true;
				}
			}
			// ESLINT is appended only when something was replaced and no ESLINT entry exists,
			// which avoids a duplicate entry; the cast assumes tools is an array.
			if (foundTslint && !foundEslint) {
				((ArrayNode) toolNode).add("ESLINT");
			}
			return foundTslint;
		}

		/**
		 * Replaces the TSLint option {@code TSLint settings file} with the ESLint option
		 * {@code ESLint settings file}. If {@code TSLint settings file} is not empty a
		 * warning is logged, because no existing configurations are migrated. This
		 * method also removes {@code TSLint executable path}.
		 *
		 */
		private static void replaceTsLintOptions(ObjectNode profile) throws MigrationException {
			// Reads the profile-level options as a name-to-value map. The map is then edited and
			// written back as a whole at the end.
			Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(profile);
			CCSMAssert.isNotNull(options);

			// The map must hold a TSLint settings file value, because that value is dereferenced
			// directly; a non-empty value only triggers the warning and is never converted.
			if (!options.get("TSLint settings file").isEmpty()) {
				LogManager.getLogger().warn(
						"TSLint settings file detected. The migration from TSLint to ESLint will ignore all settings "
								+ "from the old settings files. These settings need to be manually migrated to an ESLint config file.");
			}
			// Both TSLint options are removed without checking for them first; removing an absent
			// key from the map changes nothing.
			options.remove("TSLint settings file");
			options.remove("TSLint executable path");
			// putIfAbsent keeps any ESLint settings file value already configured and adds an
			// empty one only when none exists.
			options.putIfAbsent("ESLint settings file", "");

			ObjectMapper mapper = JsonUtils.getObjectMapper();
			// The whole options node is replaced with the edited map, so keys removed from the map
			// also disappear from the profile.
			profile.set("options", mapper.valueToTree(options));
		}
	},

	ANALYSIS_PROFILE_VERSION_127 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) throws MigrationException {
			// Profiles whose tools do not include CLANG_TIDY need nothing from this version and
			// get the no-op migrator straight away.
			if (!AnalysisProfileMigrationUtils.getToolsInUseJson(json).contains("CLANG_TIDY")) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}

			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
			// Objective-C without C++ loses the options listed in the C++ options file.
			if (languages.contains("OBJECTIVE_C") && !languages.contains("CPP")) {
				return removeOptionsPresentInFile("clangtidy_cpp_options.txt");
			}

			// C++ without Objective-C loses the options listed in the Objective-C options file;
			// profiles with both languages, or with neither, keep all options.
			if (languages.contains("CPP") && !languages.contains("OBJECTIVE_C")) {
				return removeOptionsPresentInFile("clangtidy_objc_options.txt");
			}

			return JsonMigrator.NO_OP_MIGRATOR;
		}

		// Builds one ConfigurationOptionDeletion per line of a text resource under
		// migration/ANALYSIS_PROFILE_VERSION_127/, resolved relative to this enum class; the
		// deletions keep file order.
		private static JsonMigrator removeOptionsPresentInFile(String fileName) {
			List<IJsonMigration> migrations = new ArrayList<>();
			String migrationFilesRoot = "migration/ANALYSIS_PROFILE_VERSION_127/";
			for (String line : Resource.of(EAnalysisProfileVersion.class, migrationFilesRoot + fileName).getLines()) {
				// Each line has the form group---option. The split limit of 2 keeps any later ---
				// inside the option name, so "Possible Bugs---a---b" gives group "Possible Bugs"
				// and option "a---b". A line without --- yields one element, and reading index 1
				// then throws.
				String[] groupAndOptionName = line.split("---", 2);
				String analysisGroup = groupAndOptionName[0];
				String optionName = groupAndOptionName[1];
				migrations.add(new ConfigurationOptionDeletion(optionName, analysisGroup));
			}
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_128 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Readable check names are mapped to ids from the SonarLint data for version 128,
			// anchored at this enum class, and copied into a new list before being wrapped.
			List<IJsonMigration> migrations = new ArrayList<>(DataDrivenFindingMigration
					.migrateFromReadableNameToIds(EAnalysisProfileVersion.class, SONARLINT_MIGRATIONS_LOCATION, 128));
			return new JsonMigrator(migrations);
		}

	},

	ANALYSIS_PROFILE_VERSION_129 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = new ArrayList<>();
			// Adds four data-driven quality indicator and category migrations in a fixed order:
			// internal checks, SonarLint C#, Code Inspector, ABAPLint. Each one reads its own
			// resource folder relative to the class given, with version 128 and flag true.
			migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(CheckRegistry.class,
					"/META-INF/migrations/internal-checks/", 128, true));

			migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(SonarLintConfiguration.class,
					"/META-INF/migrations/sonarlint-cs/", 128, true));

			migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(
					CodeInspectorConfiguration.class, "/META-INF/migrations/code-inspector/", 128, true));

			migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(ABAPLintConfiguration.class,
					"/META-INF/migrations/abaplint/", 128, true));

			return new JsonMigrator(migrations);
		}

	},

	ANALYSIS_PROFILE_VERSION_130 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// The clang-tidy readable-name-to-id migrations for version 130 come first in the
			// list, and the fixed check option renamings are appended after them.
			List<IJsonMigration> migrations = new ArrayList<>(DataDrivenFindingMigration
					.migrateFromReadableNameToIds(EAnalysisProfileVersion.class, CLANG_TIDY_MIGRATIONS_LOCATION, 130));
			migrations.addAll(MigrationVersion130ClangTidyCheckNames.CHECK_OPTION_RENAMING);
			return new JsonMigrator(migrations);
		}

	},

	ANALYSIS_PROFILE_VERSION_131 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// The SA1603 option is removed from Malformed Comments for every profile, regardless
			// of languages or tools.
			return new JsonMigrator(
					Arrays.asList(new ConfigurationOptionDeletion("SA1603", "Malformed Comments")));
		}
	},
	ANALYSIS_PROFILE_VERSION_132 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Uses the abaplint resource folder anchored at CodeInspectorConfiguration, with
			// version 131 and flag true.
			return new JsonMigrator(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(
					CodeInspectorConfiguration.class, "/META-INF/migrations/abaplint/", 131, true));
		}
	},
	
	ANALYSIS_PROFILE_VERSION_133 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) throws MigrationException {
			Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

			// For any profile using CPP, the four-argument replacement keeps the check name and
			// only moves it from Error-prone Practices to Design Flaws.
			if (analysisProfileLanguages.contains("CPP")) {
				return new JsonMigrator(Arrays.asList(new ConfigurationOptionReplacement("cqse-friend-declaration",
						"Error-prone Practices", "cqse-friend-declaration", "Design Flaws")));
			}
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},

	ANALYSIS_PROFILE_VERSION_134 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) throws MigrationException {

			Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

			List<IJsonMigration> replacements = new ArrayList<>();
			// ABAP profiles get the ABAP-specific multiple-statements check through a replacement
			// whose fifth argument is passed as given. All other profiles lose the Ignored ABAP
			// statements option instead.
			if (analysisProfileLanguages.contains("ABAP")) {
				replacements.add(new ConfigurationOptionReplacement("cqse-multiple-statements-per-line", "Formatting",
						"cqse-abap-multiple-statements-per-line", "Formatting", false));
			} else {
				replacements.add(new ConfigurationOptionDeletion("Ignored ABAP statements", "Formatting"));
			}

			/*
			 * Languages other than ABAP for which the multiple statements per line check
			 * is available
			 */
			List<String> nonAbapLanguagesOfMultipleStatementsInLineCheck = Arrays.asList("JAVA", "ADA", "CS",
					"C", "CPP", "PLSQL", "JAVASCRIPT", "PYTHON", "DELPHI", "MATLAB", "FORTRAN", "IEC61131",
					"XTEND", "OCAML", "TSQL", "GROOVY", "PHP", "SQLSCRIPT", "OPEN_CL", "RUST", "VB",
					"SWIFT", "GOSU", "OSCRIPT", "COBOL", "KOTLIN", "LINE", "OBJECTIVE_C");
			// True as soon as the profile uses any listed language; the generic check option is
			// kept only in that case.
			boolean checkAddedByOtherLanguage = nonAbapLanguagesOfMultipleStatementsInLineCheck.stream()
					.anyMatch(analysisProfileLanguages::contains);

			// For example, a pure ABAP profile gets the ABAP replacement plus this deletion, while
			// a Java-only profile gets only the Ignored ABAP statements deletion.
			if (!checkAddedByOtherLanguage) {
				replacements.add(new ConfigurationOptionDeletion("cqse-multiple-statements-per-line", "Formatting"));
			}

			if (!replacements.isEmpty()) {
				return new JsonMigrator(replacements);
			}

			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},

	ANALYSIS_PROFILE_VERSION_135 {

		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {

			// Key of the top-level array that lists the profile's languages, both for reading and
			// for writing back.
			String languageProperty = "languages";

			// The profile is parsed once here, and the same node is returned below as the finished
			// result.
			ObjectNode analysisProfile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
			Set<String> properties = AnalysisProfileMigrationUtils.getPropertiesFromProfile(analysisProfile,
					languageProperty);

			// Any profile with CPP also gets C. For example, [CPP, JAVA] becomes an array of CPP,
			// JAVA and C in the set's iteration order, and a profile already listing C keeps one C
			// entry because a set holds no duplicates.
			if (properties.contains("CPP")) {
				addELanguageC(analysisProfile, properties, languageProperty);
			}
			// The parsed profile is returned as the known result whether or not C was added.
			return new JsonMigratorWithKnownResult(analysisProfile);
		}

		// Mutates the given set, then replaces the languages property with a fresh array built
		// from it, so the original array order is not preserved.
		private static void addELanguageC(ObjectNode analysisProfile, Set<String> properties,
				String analysisProfileProperty) {
			properties.add("C");
			JsonNodeFactory factory = JsonNodeFactory.instance;
			ArrayNode arrayNode = factory.arrayNode();
			for (String value : properties) {
				arrayNode.add(value);
			}
			analysisProfile.set(analysisProfileProperty, arrayNode);
		}
	},

	ANALYSIS_PROFILE_VERSION_136 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Only the trailing period of the option name changes, and the option stays in
			// Exception Handling.
			return new JsonMigrator(Arrays.asList(new ConfigurationOptionReplacement("Custom Exception Definition.",
					"Exception Handling", "Custom Exception Definition", "Exception Handling")));
		}
	},

	ANALYSIS_PROFILE_VERSION_137 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(
					Arrays.asList(new ConfigurationOptionDeletion("Include method hierarchies", "Bad Practice")));
		}
	},

	ANALYSIS_PROFILE_VERSION_138 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = new ArrayList<>();
			// Deletes eight clang-tidy sub-options across three groups. Each name must match
			// exactly, including the three spaces after the colon.
			migrations.add(new ConfigurationOptionDeletion(
					"bugprone-not-null-terminated-result:   want to use safe functions", "Possible Bugs"));
			migrations.add(new ConfigurationOptionDeletion("bugprone-string-constructor:   large length threshold",
					"Error-prone Practices"));
			migrations.add(new ConfigurationOptionDeletion("bugprone-string-constructor:   warn on large length",
					"Error-prone Practices"));
			migrations.add(new ConfigurationOptionDeletion("bugprone-suspicious-missing-comma:   max concatenated tokens",
					"Error-prone Practices"));
			migrations.add(
					new ConfigurationOptionDeletion("bugprone-suspicious-missing-comma:   ratio threshold",
							"Error-prone Practices"));
			migrations.add(
					new ConfigurationOptionDeletion("bugprone-suspicious-missing-comma:   size threshold",
							"Error-prone Practices"));
			migrations.add(new ConfigurationOptionDeletion(
					"readability-implicit-bool-conversion:   allow integer conditions", "Bad Practice"));
			migrations.add(new ConfigurationOptionDeletion(
					"readability-implicit-bool-conversion:   allow pointer conditions", "Bad Practice"));
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_139 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Both renames stay in Bad Practice and differ only in whether the model type is
			// Integration or Functional.
			List<IJsonMigration> migrations = Arrays.asList(
					new ConfigurationOptionReplacement("Allowed Block Types on Top Level (Integration Model)",
							"Bad Practice", "Allowed Block Types on All Levels Below Root (Integration Model)",
							"Bad Practice"),
					new ConfigurationOptionReplacement("Allowed Block Types on Top Level (Functional Model)",
							"Bad Practice", "Allowed Block Types on All Levels Below Root (Functional Model)",
							"Bad Practice")

			);
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_140 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// The constants options for C++ and for C are both renamed to global constants,
			// staying in Naming.
			List<IJsonMigration> migrations = Arrays.asList(
					new ConfigurationOptionReplacement("Regex for C++ constants", "Naming",
							"Regex for C++ global constants", "Naming"),
					new ConfigurationOptionReplacement("Regex for C constants", "Naming",
							"Regex for C global constants", "Naming")

			);
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_141 {

		@Override
		public @NonNull JsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			List<IJsonMigration> migrations = new ArrayList<>();

			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);
			// C++ without C drops the four options listed first, and C without C++ drops the three
			// after the else. A profile with both languages, or neither, gets a migrator over an
			// empty list rather than the no-op migrator.
			if (languages.contains("CPP") && !languages.contains("C")) {
				migrations.add(
						new ConfigurationOptionDeletion("cqse-c-method-parameter-count", "Excessive Parameters"));
				migrations.add(new ConfigurationOptionDeletion(
						"Methods should not have too many parameters (C): max. parameters",
						"Excessive Parameters"));
				migrations.add(
						new ConfigurationOptionDeletion("cqse-flexible-array-member", "Error-prone Practices"));
				migrations.add(
						new ConfigurationOptionDeletion("cqse-types-shall-be-explicitly-specified", "Bad Practice"));
			} else if (languages.contains("C") && !languages.contains("CPP")) {
				migrations.add(new ConfigurationOptionDeletion("cqse-cpp-forbidden-types", "Discouraged APIs"));
				migrations.add(new ConfigurationOptionDeletion("Forbidden types", "Discouraged APIs"));
				migrations.add(new ConfigurationOptionDeletion("cqse-method-definition-in-header", "Design Flaws"));
			}
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_142 {

		@Override
		public @NonNull JsonMigrator getMigrator(String xmlOrJson) {
			// Renames C# compiler warning options to new message texts. The CS8073 entry keeps its
			// text and only moves from Level 2 to Level 5.
			List<IJsonMigration> migrations = Arrays.asList(
					new ConfigurationOptionReplacement(
							"A possible null value may not be passed to a target marked with the [DisallowNull] attribute (CS8607)",
							"Compiler warning Level 1 (C# Compiler)",
							"A possible null value may not be used for a type marked with [NotNull] or [DisallowNull] (CS8607)",
							"Compiler warning Level 1 (C# Compiler)"),
					new ConfigurationOptionReplacement(
							"Expected disable, restore or enable after #pragma warning (CS1634)",
							"Compiler warning Level 1 (C# Compiler)",
							"Expected 'disable' or 'restore' after #pragma warning (CS1634)",
							"Compiler warning Level 1 (C# Compiler)"),
					new ConfigurationOptionReplacement(
							"Non-nullable field is uninitialized (CS8618)", "Compiler warning Level 1 (C# Compiler)",
							"Non-nullable field must contain a non-null value when exiting constructor. Consider declaring as nullable (CS8618)",
							"Compiler warning Level 1 (C# Compiler)"),
					new ConfigurationOptionReplacement(
							"Nullability of reference types in return type doesn't match the target delegate (CS8621)", "Compiler warning Level 1 (C# Compiler)",
							"Nullability of reference types in return type doesn't match the target delegate (possibly because of nullability attributes) (CS8621)",
							"Compiler warning Level 1 (C# Compiler)"),
					new ConfigurationOptionReplacement(
							"Nullability of reference types in type of parameter doesn't match the target delegate (CS8622)", "Compiler warning Level 1 (C# Compiler)",
							"Nullability of reference types in type of parameter doesn't match the target delegate (possibly because of nullability attributes) (CS8622)",
							"Compiler warning Level 1 (C# Compiler)"),
					new ConfigurationOptionReplacement(
							"The annotation for nullable reference types should only be used in code within a '#nullable' context (CS8632)", "Compiler warning Level 1 (C# Compiler)",
							"The annotation for nullable reference types should only be used in code within a '#nullable' annotations context (CS8632)",
							"Compiler warning Level 1 (C# Compiler)"),
					new ConfigurationOptionReplacement(
							"The switch expression does not handle all possible inputs (it is not exhaustive) (CS8509)", "Compiler warning Level 1 (C# Compiler)",
							"The switch expression does not handle all possible values of its input type (it is not exhaustive) (CS8509)",
							"Compiler warning Level 1 (C# Compiler)"),
					new ConfigurationOptionReplacement(
							"The entry point of the program is global script code; ignoring entry point (CS7022)", "Compiler warning Level 2 (C# Compiler)",
							"The entry point of the program is global code; ignoring entry point (CS7022)",
							"Compiler warning Level 2 (C# Compiler)"),
					new ConfigurationOptionReplacement(
							"The result of the expression is always the same since a value of this type is never equal to 'null' (CS8073)", "Compiler warning Level 2 (C# Compiler)",
							"The result of the expression is always the same since a value of this type is never equal to 'null' (CS8073)",
							"Compiler warning Level 5 (C# Compiler)"),
					new ConfigurationOptionReplacement(
							"Type does not implement the collection pattern; member is either static or not public (CS0279)", "Compiler warning Level 2 (C# Compiler)",
							"Type does not implement the collection pattern; member is is not a public instance or extension method (CS0279)",
							"Compiler warning Level 2 (C# Compiler)"),
					new ConfigurationOptionReplacement(
							"New protected member declared in sealed class (CS0628)", "Compiler warning Level 4 (C# Compiler)",
							"New protected member declared in sealed type (CS0628)",
							"Compiler warning Level 4 (C# Compiler)")

			);
			return new JsonMigrator(migrations);
		}

	},

	ANALYSIS_PROFILE_VERSION_143 {

		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			try {
				// Parse failures are rethrown as MigrationException; the tools array must exist
				// and hold only text values.
				ObjectNode profile = (ObjectNode) JsonUtils.deserializeFromJson(json, ObjectNode.class);

				JsonNode toolNode = profile.get("tools");
				Iterator<JsonNode> iterator = toolNode.elements();

				while (iterator.hasNext()) {
					JsonNode currentNode = iterator.next();
					// Only the first PROFILER_COVERAGE entry is removed, after which the edited
					// profile is returned at once as the known result. If no such entry exists,
					// nothing changes and the no-op migrator is returned.
					if (currentNode.textValue().equals("PROFILER_COVERAGE")) {
						iterator.remove();
						return new JsonMigratorWithKnownResult(profile);
					}
				}
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
			return JsonMigrator.NO_OP_MIGRATOR;
		}

	},

	ANALYSIS_PROFILE_VERSION_144 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) throws MigrationException {
			List<IJsonMigration> migrations = new ArrayList<>();

			// These four option deletions are added for every profile, before the config file
			// check below.
			migrations.add(new ConfigurationOptionDeletion("check_no_handler_pragma", "Bad Practice"));
			migrations.add(new ConfigurationOptionDeletion("form_no_dash", "Naming"));
			migrations.add(new ConfigurationOptionDeletion("local_testclass_location", "Test Smells"));
			migrations.add(new ConfigurationOptionDeletion("type_begin_single_include", "Design Flaws"));

			try {
				// Parsed only to decide whether to warn; the node is never written back, so the
				// JSON the migrator receives is unaffected by this step.
				ObjectNode analysisProfile = (ObjectNode) JsonUtils.deserializeFromJson(json, ObjectNode.class);
				ObjectNode options = (ObjectNode) analysisProfile.get("options");

				// A warning naming the profile is logged when a non-empty ABAPLint config file is
				// set, because the global deletion below discards it. The options object must
				// exist, and the name is read with asText.
				if (options.has("ABAPLint config file") && !options.get("ABAPLint config file").asText().isEmpty()) {
					LogManager.getLogger().warn(
							MigrationVersion144ABAPLintConfigFileUtils.getWarningMessage(analysisProfile.get("name").asText()));
				}
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}

			// The global option is deleted in every case, whether or not a warning was logged.
			migrations.add(new GlobalOptionDeletion("ABAPLint config file"));

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_145 {

		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			try {
				// Same logic as version 143: a profile that still lists PROFILER_COVERAGE here
				// loses the first such entry and is returned as the known result.
				ObjectNode profile = (ObjectNode) JsonUtils.deserializeFromJson(json, ObjectNode.class);

				JsonNode toolNode = profile.get("tools");
				Iterator<JsonNode> iterator = toolNode.elements();

				while (iterator.hasNext()) {
					JsonNode currentNode = iterator.next();
					if (currentNode.textValue().equals("PROFILER_COVERAGE")) {
						iterator.remove();
						return new JsonMigratorWithKnownResult(profile);
					}
				}
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},

	ANALYSIS_PROFILE_VERSION_146 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = new ArrayList<>();
			// Three SonarLint rule options are deleted, each from its own group.
			migrations.add(new ConfigurationOptionDeletion("S1128", "Unused Code"));
			migrations.add(new ConfigurationOptionDeletion("S3990", "Compatibility"));
			migrations.add(new ConfigurationOptionDeletion("S3992", "Bad Practice"));
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_147 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Renames a profile-wide option rather than one inside an analysis group; only the
			// capitalisation of the name changes.
			return new JsonMigrator(
					Arrays.asList(new GlobalOptionReplacement("ABAPLint default language", "abaplint default language")));
		}
	},

	ANALYSIS_PROFILE_VERSION_148 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(
					Arrays.asList(new ConfigurationOptionDeletion("java:S1228", "Comment Completeness")));
		}
	},
	ANALYSIS_PROFILE_VERSION_150 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = new ArrayList<>();
			migrations.add(
					new ConfigurationOptionDeletion("@typescript-eslint/no-unused-vars-experimental", "Error-prone Practices"));
			return new JsonMigrator(migrations);
		}
	},
	ANALYSIS_PROFILE_VERSION_151 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Adds a global boolean option named Enable Code Ownership Analysis with the value
			// true.
			return new JsonMigrator(Arrays.asList(
					new GlobalBooleanOptionAddition("Enable Code Ownership Analysis", true)
			));
		}
	},
	ANALYSIS_PROFILE_VERSION_152 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = new ArrayList<>();
			// The check id and its readable name are renamed together, in Bad Practice and in the
			// coding guideline group respectively.
			migrations.add(new ConfigurationOptionReplacement("cqse-no-data-declaration-in-functional-code-block",
					"Bad Practice", "cqse-no-data-declaration-in-statement-block", "Bad Practice"));
			migrations.add(new ConfigurationOptionReplacement("No data declarations in functional code blocks",
					"VW ABAP Coding Guideline", "No data declarations in statement blocks",
					"VW ABAP Coding Guideline"));
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_153 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = new ArrayList<>();
			migrations.add(new ConfigurationOptionDeletion("SA1215", "Member Ordering"));
			return new JsonMigrator(migrations);
		}
	},
	ANALYSIS_PROFILE_VERSION_154 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Uses the three-argument replacement form: old name, new name, then the group shared
			// by both. The four-argument form elsewhere gives old name, old group, new name and
			// new group.
			List<IJsonMigration> migrations = Arrays.asList(
					new ConfigurationOptionReplacement("C/C++ Unwanted Methods", "Unwanted function calls",
							"Discouraged APIs"),
					new ConfigurationOptionReplacement("cqse-cpp-unwanted-method-calls",
							"cqse-clike-unwanted-function-calls", "Discouraged APIs")

			);
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_155 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = Arrays.asList(
					new ConfigurationOptionReplacement("identifier_name.validates_start_lowercase",
							"identifier_name.validates_start_with_lowercase", "Naming")
			);
			return new JsonMigrator(migrations);
		}
	},
	ANALYSIS_PROFILE_VERSION_156 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) throws MigrationException {
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
			List<IJsonMigration> migrations = new ArrayList<>();
			// Commented-out code is deleted from Bad Practice only when comment classification is
			// unsupported for the profile's languages; otherwise the list stays empty.
			if (!CommentAnalysisConfiguration.isCommentClassificationSupportedFromStringSet(languages)) {
				migrations.add(new ConfigurationOptionDeletion("Commented-out code", "Bad Practice"));
			}
			return new JsonMigrator(migrations);
		}
	},
	ANALYSIS_PROFILE_VERSION_157 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionReplacement("Name from java.lang used: Allow names from sub-packages",
							"Type uses name from java.lang: Allow names from sub-packages", "Bad Practice")
			));
		}
	},
	ANALYSIS_PROFILE_VERSION_158 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = new ArrayList<>();
			// Four predefined migration lists are combined in fixed order: internal, SonarLint,
			// SonarLint C#, clang-tidy.
			migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_INTERNAL_MIGRATIONS);
			migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_SONARLINT_MIGRATIONS);
			migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_SONARLINT_CS_MIGRATIONS);
			migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_CLANG_TIDY_MIGRATIONS);
			return new JsonMigrator(migrations);
		}
	},
	ANALYSIS_PROFILE_VERSION_159 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = new ArrayList<>(MigrationVersion159ESLintUpdates.MIGRATION_159_CHECK_MIGRATIONS);
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_160 {

		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			// Copied into a HashSet so SECURITY_CODE_SCAN can be added, and adding it when it is
			// already present leaves one entry.
			Set<String> toolsInUse = new HashSet<>(AnalysisProfileMigrationUtils.getToolsInUseJson(json));

			// Only profiles that use RAEX change here; all others get the no-op migrator.
			if (!toolsInUse.contains("RAEX")) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}

			toolsInUse.add(EAnalysisTool.SECURITY_CODE_SCAN.name());

			ObjectNode analysisProfileAsJsonObject = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
			// The tools array is rebuilt from the set, so its order follows the HashSet's
			// iteration order, not the original order.
			analysisProfileAsJsonObject.set("tools", new ObjectMapper().valueToTree(toolsInUse));

			// Reassigning the parameter makes the check migrations below run on the JSON that
			// already contains the new tool.
			json = JsonUtils.serializeToJSON(analysisProfileAsJsonObject);

			List<IJsonMigration> migrations = new ArrayList<>(MigrationVersion160SecurityCodeScan.MIGRATION_160_CHECK_MIGRATIONS);
			// The check migrations are applied right away, and the migrated text is returned as
			// the known result.
			return new JsonMigratorWithKnownResult(new JsonMigrator(migrations).migrate(json));
		}
	},
	ANALYSIS_PROFILE_VERSION_161 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// No migrations needed
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},
	ANALYSIS_PROFILE_VERSION_162 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = new ArrayList<>();
			migrations.add(new ConfigurationOptionReplacement(
					"line_length.ignores urls", "line_length.ignores_urls", "Bad Practice"));
			migrations.add(new ConfigurationOptionReplacement(
					"line_length.ignores function declarations", "line_length.ignores_function_declarations", "Bad Practice"));
			migrations.add(new ConfigurationOptionReplacement(
					"line_length.ignores comments", "line_length.ignores_comments", "Bad Practice"));
			migrations.add(new ConfigurationOptionReplacement(
					"line_length.ignores interpolated strings", "line_length.ignores_interpolated_strings", "Bad Practice"));
			return new JsonMigrator(migrations);
		}
	},
	ANALYSIS_PROFILE_VERSION_163 {

		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			Set<String> toolsInUse = new HashSet<>(AnalysisProfileMigrationUtils.getToolsInUseJson(json));

			// Only RAEX profiles change; all others get the no-op migrator.
			if (!toolsInUse.contains("RAEX")) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}

			ObjectNode analysisProfileAsJsonObject = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);

			ObjectNode options = (ObjectNode) analysisProfileAsJsonObject.get("options");
			// Removes the tool's executable path from the profile-level options; removing an
			// absent key from an ObjectNode does nothing. The options object must exist, because
			// the cast is applied directly.
			options.remove("RA\u00cbX executable path");
			analysisProfileAsJsonObject.set("options", options);

			List<ConfigurationOptionDeletion> deletions = new ArrayList<>();
			for (Map.Entry<String, ObjectNode> groupEntry : AnalysisProfileMigrationUtils
					.getAnalysisGroupsByName(analysisProfileAsJsonObject).entrySet()) {
				// Groups without an options object are skipped, so no deletion is built for them.
				JsonNode optionsInGroup = groupEntry.getValue().get("options");
				if (optionsInGroup == null) {
					continue;
				}
				String groupName = groupEntry.getKey();

				// Adds one deletion per listed check id that actually appears in this group, so
				// only options that exist are targeted, each in its own group.
				MigrationVersion163RemoveDeletedSecurityCodeScanChecks.SECURITY_CODE_SCAN_CHECKS_TO_DELETE
						.forEach(checkId -> {
							if (optionsInGroup.has(checkId)) {
								deletions.add(new ConfigurationOptionDeletion(checkId, groupName));
							}
						});
			}

			// The deletions run on the profile that already lacks the executable path, and the
			// result is wrapped as the known result.
			return new JsonMigratorWithKnownResult(new JsonMigrator(deletions)
					.migrate(JsonUtils.serializeToJSON(analysisProfileAsJsonObject)));
		}

	},
	ANALYSIS_PROFILE_VERSION_164 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = new ArrayList<>();
			// The same rename is applied in two groups, Bad Practice and IFS Checks, so the option
			// is renamed wherever it appears in either.
			migrations.add(new ConfigurationOptionReplacement(
					"Column Threshold", "SQL SELECT INTO unique object count - Object Threshold", "Bad Practice"));
			migrations.add(new ConfigurationOptionReplacement(
					"Column Threshold", "SQL SELECT INTO unique object count - Object Threshold", "IFS Checks"));
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_165 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) throws MigrationException {
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
			// ESQL without PLSQL drops the literal concatenation check. Names are compared through
			// ELanguage.name(), which matches the plain strings the language set holds.
			if (languages.contains(ELanguage.ESQL.name()) && !languages.contains(ELanguage.PLSQL.name())) {
				return new JsonMigrator(Arrays.asList(
						new ConfigurationOptionDeletion("cqse-runtime-literal-concatenation", "Runtime Performance")
				));
			}
			return JsonMigrator.NO_OP_MIGRATOR;
		}

	},

	ANALYSIS_PROFILE_VERSION_166 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionDeletion("Ignore partial classes", "Unused Code")
			));
		}
	},
	ANALYSIS_PROFILE_VERSION_167 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(Arrays.asList(new ConfigurationOptionDeletion(
					"clang-analyzer-apiModeling.StdCLibraryFunctions", "API Misuse")));
		}
	},
	ANALYSIS_PROFILE_VERSION_168 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Only the initial capital of the option name changes, and the option stays in File
			// Length.
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionReplacement("Max (kotlin:S104)", "max (kotlin:S104)", "File Length")));
		}
	},
	ANALYSIS_PROFILE_VERSION_169 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Two ternary options are renamed, both staying in Bad Practice.
			List<IJsonMigration> migrations = Arrays.asList(
					new ConfigurationOptionReplacement("Allow only simple ternary operators",
							"Allow non-nested simple ternary operators", "Bad Practice"),
					new ConfigurationOptionReplacement("Allow only single-line ternary expressions",
							"Allow single-line non-nested ternary expressions", "Bad Practice"));
			return new JsonMigrator(migrations);
		}
	},
	ANALYSIS_PROFILE_VERSION_170 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(MigrationVersion170ExceptionCatching.MIGRATIONS);
		}
	},
	ANALYSIS_PROFILE_VERSION_171 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionDeletion("Unused function", "Unused Code"),
					new ConfigurationOptionDeletion("Unused struct member", "Unused Code")
			));
		}
	},
	ANALYSIS_PROFILE_VERSION_172 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			// A change is detected by comparing the whole text. Identical output gives the no-op
			// migrator; any difference returns the merged JSON as the known result.
			String resultJson = AnalysisProfileMigrationUtils.mergeDuplicateCodeClonesGroups(json);
			if (resultJson.equals(json)) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			return new JsonMigratorWithKnownResult(resultJson);
		}
	},
	ANALYSIS_PROFILE_VERSION_173 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionReplacement("Ignore missing default cases of switch statements",
							"Ignore missing default cases in switch statements over enums", "Error-prone Practices")
			));
		}
	},
	ANALYSIS_PROFILE_VERSION_174 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			// Same decision rule as version 172: unchanged text means no-op, otherwise the
			// returned text is the known result.
			String resultJson = V174CrossComponentCloneMigration.migrate(json);
			if (resultJson.equals(json)) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			return new JsonMigratorWithKnownResult(resultJson);
		}
	},
	ANALYSIS_PROFILE_VERSION_175 {

		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {

			ObjectNode profile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);

			// Each analysis group's options are normalised separately, and the same profile node
			// is edited throughout.
			List<ObjectNode> analysisGroups = AnalysisProfileMigrationUtils.getAnalysisGroups(profile);

			for (ObjectNode analysisGroup : analysisGroups) {
				// Values that equal an EFindingEnablement constant name in any case are rewritten
				// to the upper-case name, so a lower-case spelling becomes the constant's exact
				// name. All other values are written back unchanged.
				Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(analysisGroup);
				options.forEach((option, optionValue) -> {
					boolean optionIsFindingEnablement = Arrays.stream(EFindingEnablement.values())
							.anyMatch(enablement -> enablement.name().equalsIgnoreCase(optionValue));
					if (optionIsFindingEnablement) {
						options.put(option, optionValue.toUpperCase());
					} else {
						options.put(option, optionValue);
					}
				});

				// The group's options node is rebuilt from the map even when no value changed.
				analysisGroup.set("options", JsonUtils.getObjectMapper().valueToTree(options));
			}

			// Every profile is returned as the known result, whether or not any value was changed.
			return new JsonMigratorWithKnownResult(profile);
		}
	},
	ANALYSIS_PROFILE_VERSION_176 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = new ArrayList<>();
			// Both the user-defined custom rule option and the general custom rule option are
			// removed from Bad Practice.
			migrations.add(new ConfigurationOptionDeletion("custom_rules.user-defined", "Bad Practice"));
			migrations.add(new ConfigurationOptionDeletion("custom_rules", "Bad Practice"));

			// Removed configuration options
			migrations.add(new ConfigurationOptionDeletion("file_header.forbidden_pattern", "Bad Practice"));
			migrations.add(new ConfigurationOptionDeletion("file_header.forbidden_string", "Bad Practice"));
			migrations.add(new ConfigurationOptionDeletion("file_header.required_pattern", "Bad Practice"));
			migrations.add(new ConfigurationOptionDeletion("file_header.required_string", "Bad Practice"));
			migrations.add(new ConfigurationOptionDeletion("number_separator.minimum_fraction_length", "Bad Practice"));
			migrations.add(new ConfigurationOptionDeletion("inclusive_language.additional_terms", "Naming"));
			migrations.add(new ConfigurationOptionDeletion("inclusive_language.override_terms", "Naming"));
			migrations.add(new ConfigurationOptionDeletion("inclusive_language.override_allowed_terms", "Naming"));
			migrations.add(new ConfigurationOptionDeletion("expiring_todo.approaching_expiry_severity", "Task Tags"));
			migrations.add(new ConfigurationOptionDeletion("expiring_todo.reached_or_passed_expiry_severity", "Task Tags"));
			migrations.add(new ConfigurationOptionDeletion("private_unit_test.error", "Test Smells"));
			migrations.add(new ConfigurationOptionDeletion("private_unit_test.warning", "Test Smells"));

			// Renamed configuration options
			migrations.add(new ConfigurationOptionReplacement(
					"multiline_parameters.allowsSingleLine", "multiline_parameters.allows_single_line", "Formatting"));
			migrations.add(new ConfigurationOptionReplacement(
					"opening_brace.allowMultilineFunc", "opening_brace.allow_multiline_func", "Formatting"));
			return new JsonMigrator(migrations);
		}
	},
	ANALYSIS_PROFILE_VERSION_177 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			ConfigurationOptionDeletion deletion = new ConfigurationOptionDeletion(
					"@typescript-eslint/no-redundant-type-constituents", "Possible Bugs");
			// List.of builds an immutable single-element list.
			List<IJsonMigration> migrations = List.of(deletion);
			return new JsonMigrator(migrations);
		}
	},
	ANALYSIS_PROFILE_VERSION_178 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionReplacement("Cross Component Clones: Architecture filename",
							"Component-based Clone Analysis: Architecture filename", "Code Clones")
			));
		}
	},
	ANALYSIS_PROFILE_VERSION_179 {

		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			// Same decision rule as versions 172 and 174: unchanged text gives the no-op migrator,
			// otherwise the migrated text is the known result.
			String resultJson = ConditionalStatementsSwiftMigrator.migrate(json);
			if (resultJson.equals(json)) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			return new JsonMigratorWithKnownResult(resultJson);
		}
	},
	ANALYSIS_PROFILE_VERSION_180 {

		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			ObjectNode profile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
			Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(profile);

			String optionName = "Test identification patterns";
			// A profile without this profile-level option gives the no-op migrator and is left
			// untouched.
			String testIdentificationPatterns = options.get(optionName);
			if (testIdentificationPatterns == null) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			try {
				// Parses the stored string into name and pattern pairs, keeps only pairs whose
				// pattern is a regex with at least one capture group, and stores the remaining
				// pairs back as a string.
				PairList<String, String> patterns = StringValuePairListOptionDescriptor
						.parseFromString(testIdentificationPatterns);
				patterns = patterns.stream()
						.filter(pattern -> isValidTestExtractionPattern(pattern.getSecond()))
						.collect(PairList.toPairList());
				options.put(optionName, StringValuePairListOptionDescriptor.getValueAsString(patterns));
			} catch (ProjectConfigurationException e) {
				// An unparseable value is replaced by an empty string rather than failing the
				// migration.
				options.put(optionName, "");
			}

			// The whole options node is replaced from the edited map, and the profile becomes the
			// known result.
			profile.set("options", JsonUtils.getObjectMapper().valueToTree(options));
			return new JsonMigratorWithKnownResult(profile);
		}

		// Group count belongs to the compiled pattern, so a matcher on an empty string is enough
		// to read it. For example, "(.*)Test" has one group and is kept, "Test.*" has none and is
		// dropped, and "(" fails to compile and is dropped.
		private static boolean isValidTestExtractionPattern(String pattern) {
			try {
				Pattern compiledPattern = Pattern.compile(pattern);
				Matcher matcher = compiledPattern.matcher("");
				if (matcher.groupCount() >= 1) {
					return true;
				}
				return false;
			} catch (PatternSyntaxException e) {
				return false;
			}
		}

	},
	ANALYSIS_PROFILE_VERSION_181 {

		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {

			Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

			Set<String> naturalLanguages = Set.of("NL_TESTS", "NL_ISSUES", "NL_REQUIREMENTS");

			// Any language outside the three NL_ entries stops the migration. A profile with no
			// languages at all passes this loop and goes on.
			for (String analysisProfileLanguage : analysisProfileLanguages) {
				if (!naturalLanguages.contains(analysisProfileLanguage)) {
					return JsonMigrator.NO_OP_MIGRATOR;
				}
			}

			ObjectNode profileNode = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
			ArrayNode qualityIndicators = AnalysisProfileMigrationUtils.getQualityIndicators(profileNode);

			// Without quality indicators there is nothing to remove, so the no-op migrator is
			// returned.
			if (qualityIndicators == null) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}

			for (JsonNode indicator : qualityIndicators) {
				if (!indicator.has("options")) {
					continue;
				}

				// checkedCast asserts that the options node is an object before keys are removed
				// from it.
				ObjectNode options = CCSMAssert.checkedCast(indicator.get("options"), ObjectNode.class);
				// The three density keys are removed from every indicator that has options; absent
				// keys are simply ignored.
				options.remove("Findings Density");
				options.remove("Findings Density (Red)");
				options.remove("Findings Density (Yellow)");
			}

			return new JsonMigratorWithKnownResult(profileNode);
		}
	},
	ANALYSIS_PROFILE_VERSION_182 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// The same old option name maps to different new names depending on the group. For
			// example, Minimal clone length becomes Minimal code clone length in Code Clones but
			// Minimal spec item clone length in Specification Clones.
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionReplacement("Minimal clone length", "Minimal code clone length", "Code Clones"),
					new ConfigurationOptionReplacement("Allow gaps", "Allow code gaps", "Code Clones"),
					new ConfigurationOptionReplacement("Clone instance limit", "Code clone instance limit", "Code Clones"),
					new ConfigurationOptionReplacement("Minimal clone length", "Minimal spec item clone length", "Specification Clones"),
					new ConfigurationOptionReplacement("Allow gaps", "Allow spec item gaps", "Specification Clones"),
					new ConfigurationOptionReplacement("Clone instance limit", "Spec item clone instance limit", "Specification Clones"),
					new ConfigurationOptionReplacement("Exclude Path Patterns", "Exclude Spec Item Patterns", "Specification Clones")

			));
		}
	},
	ANALYSIS_PROFILE_VERSION_183 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Eleven option deletions across four groups; each name and group must match the
			// stored profile exactly.
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionDeletion("Buffer is being written before its old content has been used", "Bad Practice"),
					new ConfigurationOptionDeletion("Address of an auto-variable is returned", "Error-prone Practices"),
					new ConfigurationOptionDeletion("Possible leak in public functin", "Memory Leaks"),
					new ConfigurationOptionDeletion("Address of function parameter returned", "Possible Bugs"),
					new ConfigurationOptionDeletion("Deallocating a deallocated pointer", "Possible Bugs"),
					new ConfigurationOptionDeletion("Pointer to local array variable returned", "Possible Bugs"),
					new ConfigurationOptionDeletion("Reading from an empty container", "Possible Bugs"),
					new ConfigurationOptionDeletion("The allocated size is not a multiple of the underlying type's size", "Possible Bugs"),
					new ConfigurationOptionDeletion("Using an uninitialized string", "Possible Bugs"),
					new ConfigurationOptionDeletion("Using an uninitialized variable", "Possible Bugs"),
					new ConfigurationOptionDeletion("Wrong pipe parameter size", "Possible Bugs")

			));
		}
	},
	ANALYSIS_PROFILE_VERSION_184 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Applies a single migration object from its own class instead of a list of option
			// deletions or renames.
			return new JsonMigrator(Arrays.asList(new AnalysisProfileVersion184MagicNumberUsageOptions()));
		}

	},
	ANALYSIS_PROFILE_VERSION_185 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(MigrateVersion185CppcheckUseCheckID.getMigrations());
		}
	},
	ANALYSIS_PROFILE_VERSION_186 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionReplacement("Clones", "spec-item-clones", "Specification Clones")
			));
		}
	},
	ANALYSIS_PROFILE_VERSION_187 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionReplacement(
							"Control flow depending on system variable (SY-...) - relevant system fields",
							"Control flow depending on system variables - relevant system variables",
							"Usage of System Fields"),
					new ConfigurationOptionReplacement(
							"Usage of system variables (SY-...) - relevant system fields",
							"Usage of system variables - relevant system variables",
							"Usage of System Fields"),
					new ConfigurationOptionReplacement(
							"Usage of system variables (SY-...) - ignore control statements",
							"Usage of system variables - ignore control statements",
							"Usage of System Fields"),
					new ConfigurationOptionReplacement(
							"Hard-coded user name - Ignore in context of SY-UNAME",
							"Hard-coded user name - Ignore in context of SY-UNAME or ABAP context info class",
							"Hard-Coded Credentials")
			));
		}
	},
	ANALYSIS_PROFILE_VERSION_188 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Nine SonarLint rule options are removed across three groups, each identified by its
			// rule key.
			List<IJsonMigration> migrations = Arrays.asList(
					new ConfigurationOptionDeletion("S4834", "Critical and Suspicious Statements"),
					new ConfigurationOptionDeletion("S4823", "Critical and Suspicious Statements"),
					new ConfigurationOptionDeletion("S4829", "Critical and Suspicious Statements"),
					new ConfigurationOptionDeletion("S4818", "Critical and Suspicious Statements"),
					new ConfigurationOptionDeletion("S2255", "Critical and Suspicious Statements"),
					new ConfigurationOptionDeletion("S4784", "Critical and Suspicious Statements"),
					new ConfigurationOptionDeletion("S4787", "Critical and Suspicious Statements"),
					new ConfigurationOptionDeletion("S4564", "Insufficient Authority Checks"),
					new ConfigurationOptionDeletion("S2228", "Logging")
			);
			return new JsonMigrator(migrations);
		}
	},
	ANALYSIS_PROFILE_VERSION_189 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Removes a profile-wide option rather than one inside an analysis group.
			return new JsonMigrator(Arrays.asList(
					new GlobalOptionDeletion("Disable clone-based move tracking")
			));
		}
	},
	ANALYSIS_PROFILE_VERSION_190 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionDeletion("boostForeachError", "Possible Bugs")
			));
		}
	},
	ANALYSIS_PROFILE_VERSION_191 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Each replacement keeps the check name and moves it from an old group name to
			// Error-prone Practices or Possible Bugs.
			return new JsonMigrator(Arrays.asList(
					new ConfigurationOptionReplacement("premium-ignoredReturnValue",
							"Error-prone Practice", "premium-ignoredReturnValue", "Error-prone Practices"),
					new ConfigurationOptionReplacement("premium-misra-cpp-2023-5.13.7",
							"Possible Bugs-cpp", "premium-misra-cpp-2023-5.13.7", "Possible Bugs"),
					new ConfigurationOptionReplacement("premium-misra-c-2023-12.6",
							"Error-prone Practices Bugs", "premium-misra-c-2023-12.6", "Error-prone Practices"),
					new ConfigurationOptionReplacement("premium-cert-dcl40-c",
							"Eror-prone Practices", "premium-cert-dcl40-c", "Error-prone Practices")
			));
		}
	},

	ANALYSIS_PROFILE_VERSION_192 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			List<IJsonMigration> migrations = List.of(
					new ConfigurationOptionDeletion("Disable browser-based rating", "Code review"),
					new ConfigurationOptionDeletion("Read in-file ratings", "Code review"));
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_193 {
		@Override
		public @NonNull JsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			// All ten renames below stay in this one group, so it is named once here.
			String analysisGroup = "Naming";

			// Rename JavaScript naming options to JavaScript/TypeScript
			List<IJsonMigration> migrations = List.of(
					new ConfigurationOptionReplacement(
							"JavaScript naming conventions",
							"JavaScript/TypeScript naming conventions",
							analysisGroup),
					new ConfigurationOptionReplacement(
							"Regex for JavaScript attributes",
							"Regex for JavaScript/TypeScript attributes",
							analysisGroup),
					new ConfigurationOptionReplacement(
							"Regex for JavaScript classes",
							"Regex for JavaScript/TypeScript classes",
							analysisGroup),
					new ConfigurationOptionReplacement(
							"Regex for JavaScript constants",
							"Regex for JavaScript/TypeScript constants",
							analysisGroup),
					new ConfigurationOptionReplacement(
							"Regex for JavaScript function parameters",
							"Regex for JavaScript/TypeScript function parameters",
							analysisGroup),
					new ConfigurationOptionReplacement(
							"Regex for JavaScript functional components",
							"Regex for JavaScript/TypeScript functional components",
							analysisGroup),
					new ConfigurationOptionReplacement(
							"Regex for JavaScript functions",
							"Regex for JavaScript/TypeScript functions",
							analysisGroup),
					new ConfigurationOptionReplacement(
							"Regex for JavaScript global variables",
							"Regex for JavaScript/TypeScript global variables",
							analysisGroup),
					new ConfigurationOptionReplacement(
							"Regex for JavaScript local variables",
							"Regex for JavaScript/TypeScript local variables",
							analysisGroup),
					new ConfigurationOptionReplacement(
							"Regex for JavaScript namespaces",
							"Regex for JavaScript/TypeScript namespaces",
							analysisGroup));
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_194 {
		@Override
		public @NonNull JsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);
			// Only ABAP profiles get the move of strict_sql from Possible Bugs to Bad Practice;
			// the single replacement is passed directly to the JsonMigrator constructor, with its
			// fifth argument set to true.
			if (languages.contains("ABAP")) {
				// Moves the check into the Bad Practice category.
				return new JsonMigrator(
						new ConfigurationOptionReplacement("strict_sql", "Possible Bugs", "strict_sql", "Bad Practice",
								true));
			}
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},

	ANALYSIS_PROFILE_VERSION_195 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) throws MigrationException {
			// Which migrations apply is decided by the languages read from the profile JSON.
			return new JsonMigrator(MigrateVersion195CppcheckSeparateChecks
					.getMigrations(AnalysisProfileMigrationUtils.getLanguagesInUseJson(json)));
		}
	};

	/**
	 * Resource folders passed to DataDrivenFindingMigration together with an anchor class. As
	 * compile-time constant strings, they can be read inside the constant bodies above.
	 */
	private static final String ABAPLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/abaplint/";
	private static final String CODE_INSPECTOR_MIGRATIONS_LOCATION = "/META-INF/migrations/code-inspector/";
	private static final String CLANG_TIDY_MIGRATIONS_LOCATION = "/META-INF/migrations/clang-tidy/";
	private static final String SONARLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/sonarlint/";
	private static final String SONARLINT_CS_MIGRATIONS_LOCATION = "/META-INF/migrations/sonarlint-cs/";

	/**
	 * Taken as the last declared constant. values() keeps declaration order, so a new version
	 * becomes current only when it is appended after the final constant.
	 */
	public static final EAnalysisProfileVersion CURRENT_VERSION = EAnalysisProfileVersion.values()[values().length - 1];
}
