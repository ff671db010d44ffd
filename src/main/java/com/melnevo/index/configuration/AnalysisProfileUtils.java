package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Reads the analysis profiles of a project and fills new ones from a configuration template. */
public final class AnalysisProfileUtils {

	/**
	 * Throws so that not even reflection can create an instance of this utility class.
	 */
	private AnalysisProfileUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the languages that the analysis profiles of the project (from its meta index) analyse. */
	public static Set<ELanguage> getConfiguredLanguages(MetaIndex metaIndex) throws StorageException {
		// Reads the stored ProjectConfiguration of the project from the meta index.
		return metaIndex.getValue(ProjectConfiguration.class).getConfiguredLanguages();
	}

	/** Adds the quality indicators of the template with their analysis groups and options to the profile. */
	public static void createQualityIndicators(AnalysisProfile profile, ConfigurationTemplate template) {
		for (Map.Entry<String, Map<String, Map<String, String>>> indicator : template.getGroupOptionsByQualityIndicator()
				.entrySet()) {
			// Each group of the template's indicator becomes one analysis group carrying the
			// template options for that group.
			List<AnalysisGroup> groups = indicator.getValue().entrySet().stream()
					.map(group -> new AnalysisGroup(group.getKey(), group.getValue())).toList();
			// Indicators get no options of their own. They are appended, so a second call adds the
			// same indicators again.
			profile.getQualityIndicators().add(new QualityIndicator(indicator.getKey(), Map.of(), groups));
		}
	}

	/** Adds the global options of the template to the profile. */
	public static void createGlobalOptions(AnalysisProfile profile, ConfigurationTemplate template) {
		// Template values overwrite profile options of the same name.
		profile.getOptions().putAll(template.getGlobalOptions());
	}
}
