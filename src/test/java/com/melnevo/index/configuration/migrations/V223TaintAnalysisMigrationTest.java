package com.melnevo.index.configuration.migrations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.conqat.engine.commons.util.JsonUtils;
import org.junit.jupiter.api.Test;

import com.melnevo.core.migration.IJsonMigrator;

/** Tests the migration of analysis profiles to version 223. */
class V223TaintAnalysisMigrationTest {

	/**
	 * An ABAP profile's taint propagation options move to the injection and directory traversal groups: shared
	 * settings go to both (FILENAME sanitizers split), findings to their new names, new findings are turned off and the
	 * taint graph option is dropped.
	 */
	@Test
	void splitsTaintPropagationGroup() throws Exception {
		// The FILENAME kind appears only in the sanitizers and in the directory traversal finding,
		// while SQL_INJECTION appears only as an injection finding.
		String before = """
				{"name": "ABAP", "languages": ["ABAP"], "tools": [], "options": {},
				 "qualityIndicators": [{"name": "Security", "options": {}, "analysisGroups": [
				  {"name": "Taint Propagation", "options": {
				   "Sanitizer functions": "FILENAME:CHECK_PATH,ESCAPE",
				   "Taint Propagation - SQL_INJECTION": "RED",
				   "Taint Propagation - FILENAME": "YELLOW"}},
				  {"name": "Taint Graph Generation", "options": {"Taint Graph Generation": "true"}}]}]}
				""";
		// The emptied old groups stay in the profile. "FILENAME:CHECK_PATH" becomes one entry per
		// new kind (USER_FILE and SERVER_FILE), and the unprefixed ESCAPE is kept as is in both
		// new groups.
		String after = """
				{"name": "ABAP", "languages": ["ABAP"], "tools": [], "options": {},
				 "qualityIndicators": [{"name": "Security", "options": {}, "analysisGroups": [
				  {"name": "Taint Propagation", "options": {}},
				  {"name": "Taint Graph Generation", "options": {}},
				  {"name": "Potential Injection", "options": {
				   "Sanitizer functions": "USER_FILE:CHECK_PATH,SERVER_FILE:CHECK_PATH,ESCAPE",
				   "Potential Open SQL/ABAP SQL Injection": "RED",
				   "Potential ABAP Command Injection": "OFF",
				   "User Input in Dynamic Call": "OFF",
				   "Potential OS Command Injection": "OFF",
				   "User Input in critical Statement": "OFF",
				   "User Input in Database Query": "OFF"}},
				  {"name": "Directory Traversal", "options": {
				   "Sanitizer functions": "USER_FILE:CHECK_PATH,SERVER_FILE:CHECK_PATH,ESCAPE",
				   "Potential Directory Traversal on Client": "YELLOW",
				   "Potential Directory Traversal on Server": "YELLOW"}}]}]}
				""";
		IJsonMigrator migrator = new V223TaintAnalysisMigration();
		// Parsed trees are compared rather than text, so the layout of the text blocks does not
		// matter.
		assertEquals(JsonUtils.deserializeFromJson(after), JsonUtils.deserializeFromJson(migrator.migrate(before)));
	}
}
