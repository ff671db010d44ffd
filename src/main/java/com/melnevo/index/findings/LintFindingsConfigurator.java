package com.melnevo.index.findings;

import com.melnevo.core.analysis.configuration.ProjectConfigurationHooks;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;
import com.melnevo.index.findings.golangcilint.GoLangCILintSynchronizer;
import com.melnevo.index.findings.raex.RaexFindingsSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.conqat.lib.commons.resources.Resource;

/**
 * Adds the findings synchronizer of each external tool that the analysis profile of the project's default code scope
 * includes ({@link EAnalysisTool}) to the project's analysis; it runs after the checks on each commit. Its
 * {@code checks} parameter lists the checks of the tool's check mapping that the profile enables: an option named by
 * the check id in one of the profile's analysis groups holds its enablement, else its default enablement holds.
 * clang-tidy also gets the options of the profile named {@code <check>.<option>}.
 */
public final class LintFindingsConfigurator {

	/** The id under which the configurator is registered. */
	private static final UUID PROJECT_CONFIGURATOR_UUID = UUID.fromString("5d0a3c1e-7f42-4b8a-9e61-0c2f6a8b4d17");

	private LintFindingsConfigurator() {
	}

	/** Registers the configurator with the {@link ProjectConfigurationHooks}. */
	public static void registerProjectConfigurationHooks() {
		ProjectConfigurationHooks.getInstance().registerConfigurator(PROJECT_CONFIGURATOR_UUID,
				(proxy, context) -> configureProject(proxy));
	}

	/**
	 * Only the embedded profile of the default code scope is read; without one, no synchronizer is
	 * added.
	 */
	private static void configureProject(ProjectCreationProxy proxy) {
		AnalysisProfile profile = proxy.getNewProjectConfiguration()
				.getEmbeddedProfile(CodeScopeAware.DEFAULT_CODE_SCOPE);
		if (profile == null) {
			return;
		}
		if (profile.getTools().contains(EAnalysisTool.GOLANGCI_LINT)) {
			proxy.addTrigger(createSynchronizer(profile, GoLangCILintSynchronizer.class,
					Resource.of(GoLangCILintSynchronizer.class, "check-mappings.tsv")).build());
		}
		if (profile.getTools().contains(EAnalysisTool.CPPCHECK)) {
			TriggerBuilder cppcheck = createSynchronizer(profile, CppcheckSynchronizer.class,
					Resource.of(CppcheckSynchronizer.class, "2_17_1/check-mappings.tsv"));
			// ".*" matches every check id, so all enabled checks also run on C files.
			cppcheck.setTriggerParameter(CppcheckSynchronizer.ENABLED_CHECKS_FOR_C_REGEX_PARAMETER, ".*");
			proxy.addTrigger(cppcheck.build());
		}
		if (profile.getTools().contains(EAnalysisTool.RAEX)) {
			proxy.addTrigger(createSynchronizer(profile, RaexFindingsSynchronizer.class,
					Resource.of(RaexFindingsSynchronizer.class, "check-mappings.tsv")).build());
		}
		if (profile.getTools().contains(EAnalysisTool.CLANG_TIDY)) {
			TriggerBuilder clangTidy = createSynchronizer(profile, ClangTidySynchronizer.class,
					Resource.of(ClangTidySynchronizer.class, "check-mappings.tsv"));
			clangTidy.setTriggerParameter("enabled-checks-for-c-regex", ".*");
			// One name=value line per option; an empty string if the profile has none.
			clangTidy.setTriggerParameter("check-options", String.join("\n", getCheckOptions(profile)));
			proxy.addTrigger(clangTidy.build());
		}
	}

	/** Returns the trigger of the synchronizer with the checks of the mapping that the profile enables. */
	private static TriggerBuilder createSynchronizer(AnalysisProfile profile, Class<?> synchronizer,
			Resource checkMappings) {
		List<String> checks = new ArrayList<>();
		for (CheckMapping mapping : CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(checkMappings)
				.values()) {
			if (isEnabled(profile, mapping)) {
				checks.add(mapping.checkId);
			}
		}
		TriggerBuilder trigger = new TriggerBuilder(synchronizer);
		// The enabled check ids, one per line; an empty string if the profile enables none.
		trigger.setTriggerParameter("checks", String.join("\n", checks));
		return trigger;
	}

	/**
	 * Returns the options of the profile and its analysis groups whose names have the form
	 * {@code <check>.<option>}, as lines {@code <name>=<value>}.
	 */
	private static List<String> getCheckOptions(AnalysisProfile profile) {
		// Sorted by name, so the lines come out in a stable order. Group options are put after the
		// profile's, so a group option replaces a profile option of the same name, and later
		// groups replace earlier ones.
		Map<String, String> options = new TreeMap<>(profile.getOptions());
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getAnalysisGroups()) {
				options.putAll(group.getOptions());
			}
		}
		// The whole name must match: a check name of word characters and hyphens, a dot, then an
		// option name. For example "readability-function-size.LineThreshold" passes. "a.b.c"
		// fails, and so does a bare check id, which holds the enablement.
		return options.entrySet().stream().filter(option -> option.getKey().matches("[\\w-]+\\.\\w+"))
				.map(option -> option.getKey() + "=" + option.getValue()).toList();
	}

	/** Returns whether the profile enables the check. */
	private static boolean isEnabled(AnalysisProfile profile, CheckMapping mapping) {
		// Once a group is found for the check, its option decides, even when that option is
		// absent.
		AnalysisGroup group = CheckAnalysisStep.findGroup(profile, mapping.checkId);
		if (group != null) {
			// Only the value "off" (any case) disables; a missing value (null) counts as enabled.
			return !EFindingEnablement.OFF.name().equalsIgnoreCase(group.getOptions().get(mapping.checkId));
		}
		// Without a group, the mapping's default holds; a missing default counts as disabled.
		return mapping.defaultEnablement != null && mapping.defaultEnablement != EFindingEnablement.OFF;
	}
}
