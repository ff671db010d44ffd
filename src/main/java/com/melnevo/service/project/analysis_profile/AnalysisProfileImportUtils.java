package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Builds analysis profiles from the profiles of other tools. */
public final class AnalysisProfileImportUtils {

	/** The quality indicator of analysis groups that the group mapping does not name. */
	private static final String DEFAULT_QUALITY_INDICATOR = "Code Anomalies";

	private AnalysisProfileImportUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates the default configuration for the languages: the rules of the tool (SonarLint) and this server's checks
	 * of the languages with their default enablement, each in its findings group (a check that the tool's rules do not
	 * name in that of the check, else its id, as the analysis groups its findings), and the boolean, integer and text
	 * options of the checks that have the same default wherever they occur. Turning defaults off and the global storage
	 * are the caller's concern.
	 */
	public static ConfigurationTemplate createConfigurationTemplate(EAnalysisTool tool, Set<ELanguage> languages,
			@SuppressWarnings("unused") boolean enableDefaults, Map<String, String> groupToQualityIndicatorMapping,
			@SuppressWarnings("unused") GlobalStorageSystem globalStorageSystem) {
		ConfigurationTemplate template = new ConfigurationTemplate();
		SonarLintMessageManager rules = SonarLintMessageManager.getInstance();
		// Only SonarLint rules are added here; for any other tool the template holds just this
		// server's checks.
		if (tool == EAnalysisTool.SONAR_LINT) {
			for (CheckMapping rule : rules.getRules()) {
				if (languages.contains(SonarLintMessageManager.getRuleLanguage(rule.checkId))) {
					// A rule without a default enablement is added as OFF.
					String enablement = Objects.requireNonNullElse(rule.defaultEnablement, "OFF").toString();
					template.addEnablement(rule.category, rule.group, rule.checkId, enablement);
				}
			}
		}
		Map<String, String> optionDefaults = new LinkedHashMap<>();
		Set<String> optionsWithDifferentDefaults = new HashSet<>();
		for (CheckInfo check : CheckRegistry.getInstance().getChecksInfos()) {
			// A check is skipped only if none of its languages was selected; one matching language
			// is enough.
			if (check.getSupportedLanguages().stream().noneMatch(languages::contains)) {
				continue;
			}
			// The tool's findings group for the check id takes precedence. An empty group name
			// falls back to the check id, so every check lands in a named group.
			String group = Objects.requireNonNullElse(rules.getFindingsGroupNameFor(check.getId()),
					check.getGroupName());
			if (group.isEmpty()) {
				group = check.getId();
			}
			// Groups missing from the mapping go to DEFAULT_QUALITY_INDICATOR. The SonarLint rules
			// above use their own category instead.
			template.addEnablement(
					groupToQualityIndicatorMapping.getOrDefault(group, DEFAULT_QUALITY_INDICATOR), group,
					check.getId(), check.getDefaultEnablement().name());
			// Only server check ids are recorded, so disableMelnevoDefaultChecks turns off these
			// checks but never the tool's rules.
			template.getCheckIds().add(check.getId());
			for (ICheckOption<?> option : check.getOptions().values()) {
				Object value = option.getDefaultValue();
				String name = option.getName();
				// An option stays a global candidate only if its default is a Boolean, Integer or
				// String and equals the first default seen, compared by toString. For example, a
				// default of 80 in one check and 120 in another marks the option as differing. A
				// null default is marked before toString is reached.
				if (!(value instanceof Boolean || value instanceof Integer || value instanceof String)
						|| !optionDefaults.getOrDefault(name, value.toString()).equals(value.toString())) {
					optionsWithDifferentDefaults.add(name);
				} else {
					optionDefaults.put(name, value.toString());
				}
			}
		}
		// Removal happens after the loop because a later equal default can put an already
		// differing option back into optionDefaults.
		optionDefaults.keySet().removeAll(optionsWithDifferentDefaults);
		template.getGlobalOptions().putAll(optionDefaults);
		return template;
	}

	/** Returns the analysis groups of all quality indicators of the profile by name. */
	public static Map<String, AnalysisGroup> getAnalysisGroupsByName(AnalysisProfile profile) {
		// A group name that occurs under several quality indicators maps to the last such group,
		// kept at the position of its first occurrence.
		Map<String, AnalysisGroup> groups = new LinkedHashMap<>();
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			indicator.getAnalysisGroups().forEach(group -> groups.put(group.getName(), group));
		}
		return groups;
	}
}
