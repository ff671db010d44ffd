package com.melnevo.index.configuration;

import static com.melnevo.index.configuration.EAnalysisProfileVersion.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.conqat.engine.commons.util.JsonUtils;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.migration.MigrationException;

/** Tests the migration steps of analysis profiles that rewrite the JSON, each on a small profile. */
class EAnalysisProfileVersionTest {

	/** Applies the migrators of the versions in order. */
	private static String migrate(String json, EAnalysisProfileVersion... versions) throws MigrationException {
		// Each migrator is chosen for the JSON it gets, and its output feeds the next step, so
		// order counts.
		for (EAnalysisProfileVersion version : versions) {
			json = version.getMigrator(json).migrate(json);
		}
		return json;
	}

	/** Asserts that the JSON texts hold the same tree. */
	private static void assertSameJson(String expected, String actual) throws Exception {
		// Comparing parsed trees makes whitespace and object key order irrelevant; array order
		// still counts.
		assertEquals(JsonUtils.deserializeFromJson(expected), JsonUtils.deserializeFromJson(actual));
	}

	/** Returns a profile with one quality indicator that holds the given groups. */
	private static String profile(String languages, String tools, String options, String groups) {
		// The quality indicator's own options are always empty here. Tests that need them write
		// the JSON in full.
		return "{\"name\": \"P\", \"languages\": [" + languages + "], \"tools\": [" + tools + "], \"options\": {"
				+ options + "}, \"qualityIndicators\": [{\"name\": \"Q\", \"options\": {}, \"analysisGroups\": ["
				+ groups + "]}]}";
	}

	/** TSLint gives way to ESLint: the tool, its settings file option and its rules. */
	@Test
	void replacesTslintByEslint() throws Exception {
		// TSLint's executable path has no ESLint counterpart and goes; its settings file option is
		// renamed. no-var-keyword becomes no-var, prefer-while is dropped, and curly stays.
		String before = profile("\"JAVASCRIPT\"", "\"TSLINT\"",
				"\"TSLint settings file\": \"\", \"TSLint executable path\": \"tslint\"", """
						{"name": "Bad Practice", "options": {"no-var-keyword": "RED", "prefer-while": "YELLOW",
						 "curly": "RED"}}""");
		String after = profile("\"JAVASCRIPT\"", "\"ESLINT\"", "\"ESLint settings file\": \"\"", """
				{"name": "Bad Practice", "options": {"curly": "RED", "no-var": "RED"}}""");
		assertSameJson(after, migrate(before, ANALYSIS_PROFILE_VERSION_126));
	}

	/** Clang-Tidy profiles of Objective-C without C++ lose the options of C++-only checks. */
	@Test
	void removesCppOnlyClangTidyOptionsFromObjectiveCProfiles() throws Exception {
		// Suspicious string constructor is dropped; the missing comma check is kept.
		assertSameJson(profile("\"OBJECTIVE_C\"", "\"CLANG_TIDY\"", "", """
				{"name": "Error-prone Practices", "options": {"Suspicious missing comma": "RED"}}"""),
				migrate(profile("\"OBJECTIVE_C\"", "\"CLANG_TIDY\"", "", """
						{"name": "Error-prone Practices", "options": {"Suspicious string constructor": "RED",
						 "Suspicious missing comma": "RED"}}"""), ANALYSIS_PROFILE_VERSION_127));
	}

	/** C++ profiles also analyse C. */
	@Test
	void addsCToCppProfiles() throws Exception {
		// C is appended after CPP.
		assertSameJson(profile("\"CPP\", \"C\"", "", "", ""),
				migrate(profile("\"CPP\"", "", "", ""), ANALYSIS_PROFILE_VERSION_135));
	}

	/** The profiler coverage tool is removed. */
	@Test
	void removesProfilerCoverageTool() throws Exception {
		// Only the profiler coverage tool goes; the remaining tools keep their order.
		assertSameJson(profile("\"JAVA\"", "\"CLANG_TIDY\"", "", ""),
				migrate(profile("\"JAVA\"", "\"PROFILER_COVERAGE\", \"CLANG_TIDY\"", "", ""),
						ANALYSIS_PROFILE_VERSION_143));
	}

	/** Global options are renamed, added with their default and deleted. */
	@Test
	void migratesGlobalOptions() throws Exception {
		String before = profile("\"ABAP\"", "",
				"\"ABAPLint default language\": \"v702\", \"Disable clone-based move tracking\": \"true\"", "");
		String after = profile("\"ABAP\"", "",
				"\"abaplint default language\": \"v702\", \"Enable Code Ownership Analysis\": \"true\"", "");
		// Across the three steps, the ABAPLint option is renamed to lower case, code ownership
		// analysis is added as enabled, and the move tracking option is deleted.
		assertSameJson(after,
				migrate(before, ANALYSIS_PROFILE_VERSION_147, ANALYSIS_PROFILE_VERSION_151, ANALYSIS_PROFILE_VERSION_189));
	}

	/** Commented-out code findings go from profiles whose languages do not support comment classification. */
	@Test
	void removesCommentedOutCodeWithoutCommentClassification() throws Exception {
		String group = "{\"name\": \"Bad Practice\", \"options\": {\"Commented-out code\": \"RED\"}}";
		// With natural languages only, the finding is removed, which leaves the group empty.
		assertSameJson(profile("\"NL_TESTS\"", "", "", "{\"name\": \"Bad Practice\", \"options\": {}}"),
				migrate(profile("\"NL_TESTS\"", "", "", group), ANALYSIS_PROFILE_VERSION_156));
		String mixed = profile("\"NL_TESTS\", \"JAVA\"", "", "", group);
		// One language with comment classification is enough to keep the profile unchanged.
		assertSameJson(mixed, migrate(mixed, ANALYSIS_PROFILE_VERSION_156));
	}

	/**
	 * RAËX profiles get Security Code Scan, whose merged SQL injection check takes the setting of a merged one; later
	 * the merged checks and the RAËX executable path are removed.
	 */
	@Test
	void migratesSecurityCodeScanChecks() throws Exception {
		// The option name holds Ë as a Unicode escape; the tool id is plain RAEX.
		String before = profile("\"CS\"", "\"RAEX\"", "\"RA\u00cbX executable path\": \"raex\"", """
				{"name": "Security", "options": {"SCS0014": "RED", "SCS0001": "YELLOW"}}""");
		String intermediate = migrate(before, ANALYSIS_PROFILE_VERSION_160);
		// Sorted so the assertion does not depend on the order the tools are returned in.
		assertEquals(List.of("RAEX", "SECURITY_CODE_SCAN"),
				AnalysisProfileMigrationUtils.getToolsInUseJson(intermediate).stream().sorted().toList());
		JsonNode after = JsonUtils.deserializeFromJson(migrate(intermediate, ANALYSIS_PROFILE_VERSION_163));
		// The RAËX executable path is removed, which leaves no global options.
		assertEquals(JsonUtils.deserializeFromJson("{}"), after.get("options"));
		// SCS0014 is gone and SCS0002 carries its RED; SCS0001 keeps YELLOW.
		assertEquals(JsonUtils.deserializeFromJson("{\"SCS0001\": \"YELLOW\", \"SCS0002\": \"RED\"}"),
				after.at("/qualityIndicators/0/analysisGroups/0/options"));
	}

	/** Duplicate code clone groups are merged, then the cross component clone group joins them. */
	@Test
	void mergesCloneGroups() throws Exception {
		String before = profile("\"JAVA\"", "", "", """
				{"name": "Code Clones", "options": {"Minimal clone length": "10"}},
				{"name": "Code Clones", "options": {"Minimal clone length": "5", "Allow gaps": "true"}},
				{"name": "Cross Component Clones", "options": {"Cross Component Clones: Architecture filename": "a"}}""");
		// The first group's clone length of 10 wins over 5, and gaps come from the second group.
		// The cross component group's option is folded in, and that group is removed.
		String after = profile("\"JAVA\"", "", "", """
				{"name": "Code Clones", "options": {"Minimal clone length": "10", "Allow gaps": "true",
				 "Cross Component Clones: Architecture filename": "a"}}""");
		assertSameJson(after, migrate(before, ANALYSIS_PROFILE_VERSION_172, ANALYSIS_PROFILE_VERSION_174));
	}

	/** Enablements in any case are written in upper case; other values stay. */
	@Test
	void upperCasesEnablements() throws Exception {
		// red and Yellow become RED and YELLOW. Red alert is not an enablement and stays as it is.
		assertSameJson(profile("\"JAVA\"", "", "", """
				{"name": "G", "options": {"a": "RED", "b": "YELLOW", "c": "Red alert"}}"""),
				migrate(profile("\"JAVA\"", "", "", """
						{"name": "G", "options": {"a": "red", "b": "Yellow", "c": "Red alert"}}"""),
						ANALYSIS_PROFILE_VERSION_175));
	}

	/** The SwiftLint option on returns in conditional statements takes its snake-case name. */
	@Test
	void renamesSwiftConditionalReturnsOption() throws Exception {
		// Only the suffix changes, from ifOnly to if_only.
		assertSameJson(profile("\"SWIFT\"", "", "", """
				{"name": "Formatting", "options": {"conditional_returns_on_newline.if_only": "true"}}"""),
				migrate(profile("\"SWIFT\"", "", "", """
						{"name": "Formatting", "options": {"conditional_returns_on_newline.ifOnly": "true"}}"""),
						ANALYSIS_PROFILE_VERSION_179));
	}

	/** Test identification patterns without capture group are dropped; a value that does not parse is emptied. */
	@Test
	void dropsTestIdentificationPatternsWithoutGroup() throws Exception {
		// The b line has no capture group and is dropped; the a line stays.
		assertSameJson(profile("\"JAVA\"", "", "\"Test identification patterns\": \"a -> Test(.*)\"", ""),
				migrate(profile("\"JAVA\"", "", "\"Test identification patterns\": \"a -> Test(.*)\\nb -> Test.*\"",
						""), ANALYSIS_PROFILE_VERSION_180));
		// A value without the arrow form of the lines above does not parse and becomes empty.
		assertSameJson(profile("\"JAVA\"", "", "\"Test identification patterns\": \"\"", ""),
				migrate(profile("\"JAVA\"", "", "\"Test identification patterns\": \"Test(.*)\"", ""),
						ANALYSIS_PROFILE_VERSION_180));
	}

	/** Profiles of natural languages only lose the findings density options of their quality indicators. */
	@Test
	void removesFindingsDensityForNaturalLanguages() throws Exception {
		// Written in full because the quality indicator needs options, which profile always leaves
		// empty. Both findings density options go; Rating stays.
		String before = "{\"name\": \"P\", \"languages\": [\"NL_TESTS\"], \"tools\": [], \"options\": {},"
				+ " \"qualityIndicators\": [{\"name\": \"Q\", \"options\": {\"Findings Density\": \"1\","
				+ " \"Findings Density (Red)\": \"2\", \"Rating\": \"3\"}, \"analysisGroups\": []}]}";
		String after = "{\"name\": \"P\", \"languages\": [\"NL_TESTS\"], \"tools\": [], \"options\": {},"
				+ " \"qualityIndicators\": [{\"name\": \"Q\", \"options\": {\"Rating\": \"3\"}, \"analysisGroups\": []}]}";
		assertSameJson(after, migrate(before, ANALYSIS_PROFILE_VERSION_181));
	}

	/** Groups that configure the magic number usage check get its options with their defaults. */
	@Test
	void addsMagicNumberUsageOptions() throws Exception {
		// Allowed literals keeps its value, and Allowed variables is added with its default.
		// Naming, which lacks the check, stays as it was.
		assertSameJson(profile("\"ABAP\"", "", "", """
				{"name": "Bad Practice", "options": {"cqse-abap-magic-number-usage-check": "RED",
				 "Allowed literals": "0,1,2", "Allowed variables": "sy-subrc,sy-tabix,sy-dbcnt,sy-ucomm"}},
				{"name": "Naming", "options": {}}"""), migrate(profile("\"ABAP\"", "", "", """
				{"name": "Bad Practice", "options": {"cqse-abap-magic-number-usage-check": "RED",
				 "Allowed literals": "0,1,2"}},
				{"name": "Naming", "options": {}}"""), ANALYSIS_PROFILE_VERSION_184));
	}

	/**
	 * Cppcheck findings are renamed from message to check id, then the checks separated from them take their setting;
	 * the C++-only one only in C++ profiles.
	 */
	@Test
	void migratesCppcheckChecks() throws Exception {
		// The profile is C++, so the C++-only separated check is added as well.
		String before = profile("\"CPP\"", "", "", """
				{"name": "Possible Bugs", "options": {"Null pointer dereference": "RED", "Uninitialized variable": "YELLOW"}}""");
		// Each separated check takes the setting of the check it came from: RED from nullPointer,
		// YELLOW from uninitvar.
		String after = profile("\"CPP\"", "", "", """
				{"name": "Possible Bugs", "options": {"nullPointer": "RED", "uninitvar": "YELLOW",
				 "nullPointerArithmetic": "RED", "nullPointerRedundantCheck": "RED", "uninitdata": "YELLOW",
				 "uninitStructMember": "YELLOW", "uninitMemberVar": "YELLOW"}}""");
		assertSameJson(after, migrate(before, ANALYSIS_PROFILE_VERSION_185, ANALYSIS_PROFILE_VERSION_195));
	}

	/** Clang-Tidy checks moved to another module are renamed together with their options. */
	@Test
	void renamesClangTidyChecksAndTheirOptions() throws Exception {
		// Both the check and its option prefix move from misc- to bugprone-. The rest of the
		// option key, spaces included, stays.
		assertSameJson(profile("\"CPP\"", "\"CLANG_TIDY\"", "", """
				{"name": "Possible Bugs", "options": {"bugprone-string-constructor": "RED",
				 "bugprone-string-constructor:   large length threshold": "10"}}"""),
				migrate(profile("\"CPP\"", "\"CLANG_TIDY\"", "", """
						{"name": "Possible Bugs", "options": {"misc-string-constructor": "RED",
						 "misc-string-constructor:   large length threshold": "10"}}"""), ANALYSIS_PROFILE_VERSION_130));
	}

	/** The check on unwanted catches and its option become the C# check. */
	@Test
	void renamesUnwantedCatchCheckToCSharp() throws Exception {
		// The check and its option key both gain the (C#) suffix.
		assertSameJson(profile("\"CS\"", "", "", """
				{"name": "Exception Handling", "options": {"Unwanted catch of exception (C#)": "RED",
				 "Unwanted catch of exception (C#): Exception names": "Exception"}}"""),
				migrate(profile("\"CS\"", "", "", """
						{"name": "Exception Handling", "options": {"Unwanted catch of exception": "RED",
						 "Unwanted catch of exception: Exception names": "Exception"}}"""), ANALYSIS_PROFILE_VERSION_170));
	}

	/**
	 * SonarLint findings move by readable name to the quality indicator and group of their data line (both created),
	 * take their ids there, and then move by id.
	 */
	@Test
	void migratesFindingsFromDataFiles() throws Exception {
		// The escaped quotes end up inside the finding name in the JSON.
		String before = profile("\"CS\"", "\"SONAR_LINT\"", "", """
				{"name": "Bad Practice", "options": {"Controlling permissions is security-sensitive": "RED",
				 "Unnecessary \\"using\\" should be removed": "YELLOW"}}""");
		// Written in full because the output has three quality indicators. Bad Practice stays but
		// is emptied. Security and Code Anomalies, with their groups, are created from the data
		// lines.
		String after = "{\"name\": \"P\", \"languages\": [\"CS\"], \"tools\": [\"SONAR_LINT\"], \"options\": {},"
				+ " \"qualityIndicators\": [{\"name\": \"Q\", \"options\": {}, \"analysisGroups\": ["
				+ "{\"name\": \"Bad Practice\", \"options\": {}}]}, {\"name\": \"Security\", \"options\": {},"
				+ " \"analysisGroups\": [{\"name\": \"Critical and Suspicious Statements\", \"options\": {\"S4834\": \"RED\"}}]},"
				+ " {\"name\": \"Code Anomalies\", \"options\": {}, \"analysisGroups\": [{\"name\": \"Unused Code\","
				+ " \"options\": {\"S1128\": \"YELLOW\"}}]}]}";
		// The steps run in order: move by name, rename to id, move by id.
		assertSameJson(after,
				migrate(before, ANALYSIS_PROFILE_VERSION_123, ANALYSIS_PROFILE_VERSION_128, ANALYSIS_PROFILE_VERSION_129));
	}
}
