/*
 * Defines a project option, stored as a multi-option, in which each named instance describes one
 * portfolio overview entry: the branch, path, threshold profile, coverage sources and quality goal
 * to evaluate. The overview service reads every instance from a project's options, turns its path
 * into a UniformPath and uses entryId as the key for manual assessments. validate rejects a path
 * that UniformPath would not accept, so getUniformPath is meant for validated options.
 */
package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionParameterType;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionParameterType;
import com.melnevo.index.portfolio.EQualityGoal;

import java.util.List;
import java.util.UUID;

import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.js_export.ExportToTypeScript;
import org.conqat.lib.commons.lang.Markdown;
import org.conqat.lib.commons.test.IndexValueClass;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * the option used to configure quality goals like threshold profile, branch, and
 * path for a project
 *
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
@Option(id = PortfolioEntryOption.OPTION_ID, name = PortfolioEntryOption.OPTION_NAME, type = EOptionType.PROJECT, multiOption = true, defaultMultiEntryName = PortfolioEntryOption.DEFAULT_ENTRY_SELECTOR, category = EOptionCategory.PORTFOLIO, visibilityFeatureToggle = EFeatureToggle.PORTFOLIO_OVERVIEW, description = PortfolioEntryOption.OPTION_DESCRIPTION)
public class PortfolioEntryOption implements IOption {

	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "portfolio.entry";
	public static final String OPTION_NAME = "Portfolio overview entry";
	@Markdown
	public static final String OPTION_DESCRIPTION = "Configured entries can be included in portfolio overview dashboards referencing this project.";
	public static final String DEFAULT_ENTRY_SELECTOR = "Default";

	/**
	 * A fresh random UUID is drawn for each new instance. When the option is read back from JSON,
	 * the stored entryId replaces it, which keeps manual assessments tied to the same entry across
	 * loads.
	 */
	@JsonProperty("entryId")
	private UUID entryId = UUID.randomUUID();

	/**
	 * An empty branch means none was chosen, and the overview service then falls back to the
	 * project's preselected UI branch or its default branch.
	 */
	@OptionParameterType(EOptionParameterType.BRANCH_SELECTION)
	@JsonProperty("branch")
	@OptionFieldDescription(name = "Branch")
	public String branch = "";

	/**
	 * Defaults to the root path, so an untouched entry covers the whole project.
	 */
	@OptionParameterType(EOptionParameterType.PATH_SELECTION)
	@JsonProperty("path")
	@OptionFieldDescription(name = "Path")
	public String path = "/";

	@OptionParameterType(EOptionParameterType.THRESHOLD_CONFIGURATION)
	@OptionFieldDescription(name = "Threshold profile")
	@JsonProperty("thresholdConfiguration")
	public String thresholdConfiguration = "Project Default";

	@OptionParameterType(EOptionParameterType.PARTITION_SELECTION)
	@OptionFieldDescription(name = "Coverage sources")
	@JsonProperty("coverageSources")
	public @Nullable List<String> coverageSources = null;

	@OptionParameterType(EOptionParameterType.QUALITY_GOAL_SELECTION)
	@OptionFieldDescription(name = "Quality goal")
	@JsonProperty("qualityGoal")
	public EQualityGoal qualityGoal = EQualityGoal.NOT_SET;

	/**
	 * @return path as UniformPath
	 */
	public UniformPath getUniformPath() {
		return UniformPath.parse(path);
	}

	/**
	 * Returns null when the option is acceptable and an error message otherwise; only the path is
	 * checked.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		if (!UniformPath.isValidPath(path)) {
			return "Invalid path '" + path + "'!";
		}
		return null;
	}

	public UUID getEntryId() {
		return entryId;
	}

}
