package com.melnevo.index.configuration.service;

import static com.melnevo.index.configuration.service.EProjectConfigurationVersion.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.conqat.engine.commons.util.JsonUtils;
import org.junit.jupiter.api.Test;

import com.melnevo.core.migration.MigrationException;

/** Tests the migration steps of project configurations, each on the JSON of a project's connectors. */
class EProjectConfigurationVersionTest {

	/** Applies the migrators of the versions in order. */
	private static String migrate(String json, EProjectConfigurationVersion... versions) throws MigrationException {
		for (EProjectConfigurationVersion version : versions) {
			// The migrator is chosen for the JSON as the previous versions left it, so the
			// arguments apply in the given order.
			json = version.getMigrator(json).migrate(json);
		}
		return json;
	}

	/** Asserts that the JSON texts hold the same tree. */
	private static void assertSameJson(String expected, String actual) throws Exception {
		assertEquals(JsonUtils.deserializeFromJson(expected), JsonUtils.deserializeFromJson(actual));
	}

	/** Returns a project with the given connectors. */
	private static String project(String connectors) {
		// The connectors are spliced into the array unchanged, so they must be comma-separated
		// objects without brackets.
		return "{\"publicIds\": [\"p\"], \"connectors\": [" + connectors + "]}";
	}

	/** New connector options get their defaults on the connectors they belong to; values already set stay. */
	@Test
	void addsNewConnectorOptionsWithDefaults() throws Exception {
		String before = project("""
				{"type": "Azure DevOps Boards", "options": {}},
				{"type": "Bitbucket Server", "options": {"Enable voting": "false"}},
				{"type": "Polarion", "options": {}},
				{"type": "Gerrit", "options": {}},
				{"type": "Jira", "options": {}},
				{"type": "ABAP Git", "options": {}}""");
		String after = project("""
				{"type": "Azure DevOps Boards", "options": {"Work item link types": "Parent,Child,Related",
				 "Start timestamp": ""}},
				{"type": "Bitbucket Server", "options": {"Enable voting": "false",
				 "Merge request annotation mechanism": "Default",
				 "Add testing integration to test data aggregator": "false"}},
				{"type": "Polarion", "options": {"Ignore updates without changed fields": "false",
				 "Start timestamp": ""}},
				{"type": "Gerrit", "options": {"Cookies": "", "Add testing integration to test data aggregator": "false"}},
				{"type": "Jira", "options": {"Start timestamp": ""}},
				{"type": "ABAP Git", "options": {"Partition pattern": "(.*)"}}""");
		// The Bitbucket Server connector keeps "Enable voting" as "false", which shows set values
		// are not overwritten. It keeps its old type because version 49 is not applied.
		assertSameJson(after, migrate(before, PROJECT_CONFIGURATION_VERSION_29, PROJECT_CONFIGURATION_VERSION_31,
				PROJECT_CONFIGURATION_VERSION_34, PROJECT_CONFIGURATION_VERSION_35, PROJECT_CONFIGURATION_VERSION_36,
				PROJECT_CONFIGURATION_VERSION_43, PROJECT_CONFIGURATION_VERSION_45, PROJECT_CONFIGURATION_VERSION_46));
	}

	/** The granularity gives way to a start date, which the Polarion connector then has as start timestamp. */
	@Test
	void replacesGranularityByStartTimestamp() throws Exception {
		String before = project("""
				{"type": "Polarion", "options": {"Granularity": "WEEK"}},
				{"type": "Jira", "options": {"Granularity": "DAY", "Start date": "2020-01-01"}}""");
		// Polarion loses the granularity and gets an empty start timestamp. Jira loses only the
		// granularity and gets no start timestamp.
		String after = project("""
				{"type": "Polarion", "options": {"Start timestamp": ""}},
				{"type": "Jira", "options": {"Start date": "2020-01-01"}}""");
		assertSameJson(after, migrate(before, PROJECT_CONFIGURATION_VERSION_30, PROJECT_CONFIGURATION_VERSION_32));
	}

	/** Istanbul mappings take the new format name; a report mapping that cannot be parsed fails the migration. */
	@Test
	void renamesIstanbulFormatInReportMappings() throws Exception {
		// The text block's "\\n" is a JSON escape, so the mapping holds two lines, one pattern
		// each.
		String before = project("""
				{"type": "S3", "options": {"Report mapping": "**.json -> ISTANBUL\\n**.xml -> JACOCO"}}""");
		String after = project("""
				{"type": "S3", "options": {"Report mapping": "**.json -> ISTANBUL_JSON\\n**.xml -> JACOCO"}}""");
		assertSameJson(after, migrate(before, PROJECT_CONFIGURATION_VERSION_33));

		// The arrow between pattern and format is missing, so the line cannot be parsed.
		String broken = project("""
				{"type": "S3", "options": {"Report mapping": "**.json ISTANBUL"}}""");
		assertThrows(MigrationException.class, () -> migrate(broken, PROJECT_CONFIGURATION_VERSION_33));
	}

	/** Non-branched mode becomes disabled branch analysis and vice versa. */
	@Test
	void replacesNonBranchedModeByBranchAnalysis() throws Exception {
		String before = project("""
				{"type": "Git", "options": {"Non-branched mode": "true"}},
				{"type": "GitHub", "options": {"Non-branched mode": "false"}}""");
		// The value is negated: "true" becomes "false" and "false" becomes "true".
		String after = project("""
				{"type": "Git", "options": {"Enable branch analysis": "false"}},
				{"type": "GitHub", "options": {"Enable branch analysis": "true"}}""");
		assertSameJson(after, migrate(before, PROJECT_CONFIGURATION_VERSION_37));
	}

	/**
	 * Skipping voting becomes not enabling it (again in version 40, without effect), and voting then splits into the
	 * findings and test gap integrations.
	 */
	@Test
	void turnsSkipVotingIntoIntegrations() throws Exception {
		String before = project("""
				{"type": "GitLab", "options": {"Skip voting": "true"}},
				{"type": "GitHub", "options": {}}""");
		String after = project("""
				{"type": "GitLab", "options": {"Enable voting": "false", "Enable findings integration": "false",
				 "Enable test gap integration": "false"}},
				{"type": "GitHub", "options": {}}""");
		// Version 40 finds no "Skip voting" left after version 38. A connector without the option
		// gets none of the new keys.
		assertSameJson(after, migrate(before, PROJECT_CONFIGURATION_VERSION_38, PROJECT_CONFIGURATION_VERSION_40,
				PROJECT_CONFIGURATION_VERSION_42));
	}

	/** An empty issue id pattern of a repository connector is replaced by the default; a set one stays. */
	@Test
	void fillsEmptyIssueIdPattern() throws Exception {
		// A value of a single space counts as empty.
		String before = project("""
				{"type": "Git", "options": {"Issue ID pattern": " "}},
				{"type": "GitLab", "options": {"Issue ID pattern": "#(\\\\d+)"}}""");
		// "\\\\d" in the text block is "\\d" in the JSON, that is the regex \d.
		String after = project("""
				{"type": "Git", "options": {"Issue ID pattern": "([A-Z][A-Z0-9]*-\\\\d+)"}},
				{"type": "GitLab", "options": {"Issue ID pattern": "#(\\\\d+)"}}""");
		assertSameJson(after, migrate(before, PROJECT_CONFIGURATION_VERSION_39));
	}

	/** Git-based repository connectors get the default code scope; other connectors and set scopes stay. */
	@Test
	void addsDefaultCodeScopeToGitConnectors() throws Exception {
		String before = project("""
				{"type": "GitLab", "options": {}},
				{"type": "Git", "options": {"Code scope": "Backend"}},
				{"type": "Jira", "options": {}}""");
		String after = project("""
				{"type": "GitLab", "options": {"Code scope": "Default"}},
				{"type": "Git", "options": {"Code scope": "Backend"}},
				{"type": "Jira", "options": {}}""");
		// Jira is not Git-based and stays unchanged.
		assertSameJson(after, migrate(before, PROJECT_CONFIGURATION_VERSION_44));
	}

	/** Absolute repository names lose empty and {@code .} segments; the self link {@code _} stays. */
	@Test
	void normalizesAbsoluteRepositoryNames() throws Exception {
		String before = project("""
				{"type": "Git", "options": {"Repository name": "/group//repo/./"}},
				{"type": "Git", "options": {"Repository name": "_"}}""");
		// "/group//repo/./" loses its leading and trailing slash, the empty segment and ".",
		// giving "group/repo".
		String after = project("""
				{"type": "Git", "options": {"Repository name": "group/repo"}},
				{"type": "Git", "options": {"Repository name": "_"}}""");
		assertSameJson(after, migrate(before, PROJECT_CONFIGURATION_VERSION_47));
	}

	/** The Bitbucket Server comment mechanisms and then the connector itself are renamed. */
	@Test
	void renamesBitbucketServer() throws Exception {
		String before = project("""
				{"type": "Bitbucket Server", "options": {"Merge request annotation mechanism": "Source"}}""");
		String after = project("""
				{"type": "Bitbucket Data Center", "options": {"Merge request annotation mechanism": "Suggestion"}}""");
		// Version 48 must run while the type is still "Bitbucket Server"; version 49 then renames
		// the type.
		assertSameJson(after, migrate(before, PROJECT_CONFIGURATION_VERSION_48, PROJECT_CONFIGURATION_VERSION_49));
	}

	/** Connectors of the external storage are removed; the others stay. */
	@Test
	void removesExternalStorageConnectors() throws Exception {
		String before = project("""
				{"type": "S3", "options": {"Repository identifier": "external-analysis-data"}},
				{"type": "S3", "options": {"Repository identifier": "reports"}}""");
		String after = project("""
				{"type": "S3", "options": {"Repository identifier": "reports"}}""");
		// Only the repository identifier decides which S3 connectors are removed.
		assertSameJson(after, migrate(before, PROJECT_CONFIGURATION_VERSION_50));
	}
}
