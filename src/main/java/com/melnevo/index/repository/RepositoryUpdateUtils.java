package com.melnevo.index.repository;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.repository.git.github.GitHubChangeRetriever;

import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Starts the analysis of repositories that changed on their platform. */
public final class RepositoryUpdateUtils {

	/**
	 * Throws so that the class cannot be instantiated, even through reflection.
	 */
	private RepositoryUpdateUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Starts the GitHub change retrievers of the projects that read the repository (name or clone URL). */
	public static void extractAndScheduleAffectedTriggers(String repository, IndexLayer indexLayer)
			throws StorageException {
		// A null class picks the GitHub change retriever.
		extractAndScheduleAffectedTriggers(repository, indexLayer, null);
	}

	/**
	 * Starts the change retrievers of the class ({@code null}: GitHub change retrievers) of the projects with a
	 * connector whose "Repository name" is the repository or the {@code <owner>/<name>} end of its clone URL.
	 */
	public static void extractAndScheduleAffectedTriggers(String repository, IndexLayer indexLayer,
			@Nullable Class<? extends ChangeRetrieverAnalysisStep> changeRetrieverClass) throws StorageException {
		String repositoryName = repository.replaceFirst("\\.git$", "")
				.replaceFirst("^.*?([^/:]+/[^/]+)$", "$1");
		for (ProjectInfo project : indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			ProjectConfiguration configuration = indexLayer.openProjectIndex(project, MetaIndex.class, null)
					.getValue(ProjectConfiguration.class);
			// Projects without configuration are skipped. Names compare case-insensitively with
			// both the short name and the value as given, so a connector holding the full URL also
			// matches.
			if (configuration != null && configuration.getConnectors().stream()
					.map(connector -> connector.getOptionValue("Repository name"))
					.anyMatch(name -> repositoryName.equalsIgnoreCase(name) || repository.equalsIgnoreCase(name))) {
				// anyMatch schedules each project once, however many of its connectors match.
				ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(indexLayer,
						project.getInternalId(),
						changeRetrieverClass == null ? GitHubChangeRetriever.class : changeRetrieverClass);
			}
		}
	}
}
