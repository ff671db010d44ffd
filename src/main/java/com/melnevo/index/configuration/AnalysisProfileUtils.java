package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Reads the analysis profiles of a project. */
public final class AnalysisProfileUtils {

	private AnalysisProfileUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the languages that the analysis profiles of the project (from its meta index) analyse. */
	public static Set<ELanguage> getConfiguredLanguages(MetaIndex metaIndex) throws StorageException {
		return metaIndex.getValue(ProjectConfiguration.class).getConfiguredLanguages();
	}
}
