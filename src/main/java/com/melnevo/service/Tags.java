/*
 * Holds the display names that REST operations list in the tags of their OpenAPI Operation
 * annotations, so endpoints that share a constant are grouped under one heading in the generated
 * API docs. Only the string values reach the docs; the constant names exist only in code.
 */
package com.melnevo.service;

/**
 * Centralizes tag names used for grouping API endpoints in the API docs.
 */
public class Tags {

	/**
	 * Changing a value regroups every operation that references the constant. The AI services tag
	 * most of their operations with this constant alongside FINDINGS, MERGE_REQUESTS or
	 * SOURCE_CODE. Two constants with equal text would merge their groups.
	 */
	public static final String AI = "AI";
	public static final String API = "API";
	public static final String ADMINISTRATION = "Administration";
	public static final String ARCHITECTURE = "Architecture";
	public static final String ANALYSIS_PROFILES = "Analysis profiles";
	public static final String AUDIT = "Audit";
	public static final String AVATARS = "Avatars";
	public static final String BACKUP = "Backup";
	public static final String BADGE = "Badge";
	public static final String BASELINES = "Baselines";
	public static final String CODE_USAGE = "Code Usage";
	public static final String CONNECTORS = "Connectors";
	public static final String DASHBOARDS = "Dashboards";
	public static final String DEBUGGING = "Debugging";
	public static final String DELTA = "Delta";
	public static final String EVENT_ANNOUNCEMENT = "Event Announcement";
	public static final String EXTERNAL_ANALYSIS = "External Analysis";
	public static final String EXTERNAL_STORAGE_BACKENDS = "External Storage Backends";
	public static final String EXTERNAL_METRICS = "External Metrics";
	/**
	 * The heading shown for this constant is "External Accounts", not a form of its constant name,
	 * so searches in the docs must use the value.
	 */
	public static final String EXTERNAL_CREDENTIALS = "External Accounts";
	public static final String FINDINGS = "Findings";
	public static final String GROUPS = "Groups";
	public static final String INSTANCE_COMPARISON = "Instance Comparison";
	public static final String ISSUES = "Issues";
	public static final String LICENSE = "License";
	public static final String LOGGING = "Logging";
	/**
	 * MISC renders as the full word "Miscellaneous" in the docs.
	 */
	public static final String MISC = "Miscellaneous";
	public static final String MERGE_REQUESTS = "Merge Requests";
	public static final String METRICS = "Metrics";
	public static final String MONITORING = "Monitoring";
	/**
	 * The singular "Permission" is the heading text that operations using PERMISSIONS appear
	 * under.
	 */
	public static final String PERMISSIONS = "Permission";
	public static final String PRE_COMMIT = "Pre-Commit";
	public static final String PROFILERS = "Profilers";
	public static final String PROJECT = "Project";
	public static final String REPORTING = "Reporting";
	public static final String REPOSITORIES = "Repositories";
	public static final String SAP = "SAP";
	public static final String SECURITY_ANALYSIS = "Security Analysis";
	public static final String SIMULINK = "Simulink";
	public static final String SOFTWARE_COMPOSITION = "Software Composition";
	public static final String SOURCE_CODE = "Source Code";
	public static final String SPEC_ITEMS = "Specification Items";
	public static final String STORED_QUERIES = "Stored Queries";
	public static final String SUPPORT_REQUEST = "Support Request";
	public static final String SYSTEM = "System";
	public static final String TASKS = "Tasks";
	public static final String TEST_COVERAGE = "Test Coverage";
	public static final String TESTS = "Tests";
	public static final String TEST_GAP = "Test Gap Analysis";
	public static final String TEST_INTELLIGENCE = "Test Intelligence";
	public static final String TREEMAP = "Treemap";
	public static final String USERS = "Users";
	public static final String VOTING_CONNECTORS = "Voting Connectors";

}
