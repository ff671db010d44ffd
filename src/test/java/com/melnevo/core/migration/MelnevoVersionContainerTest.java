/*
 * Checks how the version container reads JSON made of a version name and a content, migrating the
 * content up to the current version before binding it to a ProjectConfiguration, and how it writes
 * one back. One test takes an old file through project and embedded-profile migrations and a
 * write-read round trip; the other feeds unreadable files through assertFailure and matches the
 * MigrationException messages by substring.
 */
package com.melnevo.core.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.conqat.engine.commons.util.JsonUtils;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

/** Tests reading versioned project configuration files. */
class MelnevoVersionContainerTest {

	/**
	 * A file of the oldest project version, whose profile is of the oldest profile version, is migrated through
	 * all project and profile versions; writing and reading the result again gives it unchanged.
	 */
	@Test
	void migratesOldProjectWithEmbeddedProfile() throws Exception {
		// The project is at version 28 and embeds a profile at version 121, so both version chains
		// run; the TSLint tool, its option and rule are expected renamed, the ABAPLint option and
		// the S3 connector gone.
		String file = """
				{"version": "PROJECT_CONFIGURATION_VERSION_28", "content": {
				 "publicIds": ["web"],
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_121", "content": {
				  "name": "Web", "languages": ["JAVASCRIPT"], "tools": ["TSLINT"],
				  "options": {"TSLint settings file": "", "ABAPLint config file": ""},
				  "qualityIndicators": [{"name": "Q", "options": {}, "analysisGroups": [
				   {"name": "Bad Practice", "options": {"no-var-keyword": "red"}}]}]}}},
				 "connectors": [
				  {"type": "Bitbucket Server", "options": {"Repository identifier": "web", "Skip voting": "false"}},
				  {"type": "S3", "options": {"Repository identifier": "external-analysis-data"}}]}}""";

		ProjectConfiguration configuration = MelnevoVersionContainer.fromJson(file,
				EProjectConfigurationVersion.class, ProjectConfiguration.class);

		AnalysisProfile profile = configuration.getEmbeddedProfile(CodeScopeAware.DEFAULT_CODE_SCOPE);
		assertEquals(Set.of(EAnalysisTool.ESLINT), profile.getTools());
		// Comparing JSON trees rather than strings makes the checks independent of key order and
		// whitespace.
		JsonNode profileJson = JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(profile));
		// The ABAPLint option is dropped, the TSLint file option is renamed, and an option absent
		// from the file appears with value true.
		assertEquals(JsonUtils.deserializeFromJson("{\"ESLint settings file\": \"\", \"Enable Code Ownership Analysis\": \"true\"}"),
				profileJson.get("options"));
		// The rule value red comes out upper-cased, under the renamed rule no-var.
		assertEquals(JsonUtils.deserializeFromJson("{\"no-var\": \"RED\"}"),
				profileJson.at("/qualityIndicators/0/analysisGroups/0/options"));

		// Only one of the two connectors in the file is left.
		assertEquals(1, configuration.getConnectors().size());
		ConnectorConfiguration connector = configuration.getConnectorByIdentifier("web");
		assertEquals("Bitbucket Data Center", connector.getRawType());
		// These options are not in the file, so migration adds them with these values.
		assertEquals("true", connector.getOptionValue("Enable findings integration"));
		assertEquals("General Comment", connector.getOptionValue("Merge request annotation mechanism"));
		assertEquals("Default", connector.getOptionValue("Code scope"));

		// Writing at the current version and reading again must give the same JSON, so reading a
		// current-version file leaves it as it is.
		String written = MelnevoVersionContainer.toJson(configuration, EProjectConfigurationVersion.CURRENT_VERSION);
		assertEquals(JsonUtils.deserializeFromJson(written), JsonUtils.deserializeFromJson(MelnevoVersionContainer
				.toJson(MelnevoVersionContainer.fromJson(written, EProjectConfigurationVersion.class,
						ProjectConfiguration.class), EProjectConfigurationVersion.CURRENT_VERSION)));
	}

	/**
	 * Texts that are no version container, unknown project and embedded profile versions and content that does not
	 * read as a project configuration fail, naming the problem.
	 */
	@Test
	void failsOnUnreadableFiles() {
		// No version field at all.
		assertFailure("{\"content\": {}}", "version name");
		assertFailure("{\"version\": \"PROJECT_CONFIGURATION_VERSION_1\", \"content\": {}}",
				"Unknown version PROJECT_CONFIGURATION_VERSION_1");
		// A project version that passes does not let an unknown profile version inside it through.
		assertFailure("{\"version\": \"PROJECT_CONFIGURATION_VERSION_50\", \"content\": {\"publicIds\": [\"p\"],"
				+ " \"profiles\": {\"Default\": {\"version\": \"ANALYSIS_PROFILE_VERSION_1\", \"content\": {}}}}}",
				"Unknown version ANALYSIS_PROFILE_VERSION_1");
		// A number where a list is expected fails only when the content is bound, and the message
		// names the target class.
		assertFailure("{\"version\": \"PROJECT_CONFIGURATION_VERSION_50\", \"content\": {\"publicIds\": 5}}",
				"ProjectConfiguration");
	}

	/** Asserts that reading the text fails with a message that contains the given text. */
	private static void assertFailure(String file, String expectedMessagePart) {
		MigrationException exception = assertThrows(MigrationException.class, () -> MelnevoVersionContainer
				.fromJson(file, EProjectConfigurationVersion.class, ProjectConfiguration.class));
		// The actual message is the failure text, so a mismatch shows what was thrown.
		assertTrue(exception.getMessage().contains(expectedMessagePart), exception.getMessage());
	}
}
