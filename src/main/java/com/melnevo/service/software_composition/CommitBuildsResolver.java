package com.melnevo.service.software_composition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.source.SoftwareCompositionSources;

/**
 * Finds the builds of a commit: for each code connector of the project, the builds of the revision of its latest
 * commit at or before the commit on the commit's branch. If no code connector has such a commit, the builds of the
 * revisions of the commit itself are taken.
 */
public class CommitBuildsResolver {

	private final SoftwareCompositionSources sources;

	private final CommitResolvingStorageSystem storageSystem;

	/** The context the project's connectors are loaded in. */
	private final ConfigurationInitializationContext context;

	/** Constructor. */
	public CommitBuildsResolver(SoftwareCompositionSources sources, CommitResolvingStorageSystem storageSystem,
			ConfigurationInitializationContext context) {
		this.sources = sources;
		this.storageSystem = storageSystem;
		this.context = context;
	}

	/**
	 * Returns the builds of the commit (without one, the head of the default branch) for each revision, in the order
	 * of the code connectors.
	 */
	public List<NameWithVersion> resolve(UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException, ProjectConfigurationException {
		// A null commit stands for the head of the default branch.
		CommitDescriptor commit = storageSystem
				.resolveCommit(unresolvedCommit == null ? UnresolvedCommitDescriptor.DEFAULT_HEAD : unresolvedCommit);
		PairList<CommitDescriptor, RevisionAndRepository> known = storageSystem
				.openProjectIndex(RepositoryRevisionIndex.class, null).getAllKnownRepositoryRevisions();
		Map<String, CommitDescriptor> latestByRepository = new HashMap<>();
		Map<String, String> revisionByRepository = new HashMap<>();
		List<String> revisionsOfCommit = new ArrayList<>();
		known.forEach((knownCommit, revision) -> {
			// Revisions mapped exactly to the resolved commit are collected for every repository,
			// and are used only as the fallback.
			if (knownCommit.equals(commit)) {
				revisionsOfCommit.add(revision.revision());
			}
			CommitDescriptor latest = latestByRepository.get(revision.repositoryIdentifier());
			// Per repository, this keeps the known commit on the same branch with the greatest
			// timestamp not after the commit. Because of the strict comparison, the pair met first
			// wins on equal timestamps.
			if (knownCommit.getBranchName().equals(commit.getBranchName())
					&& knownCommit.getTimestamp() <= commit.getTimestamp()
					&& (latest == null || knownCommit.getTimestamp() > latest.getTimestamp())) {
				latestByRepository.put(revision.repositoryIdentifier(), knownCommit);
				revisionByRepository.put(revision.repositoryIdentifier(), revision.revision());
			}
		});
		List<String> revisions = new ArrayList<>();
		// Only repositories of code connectors count, in connector order. Revisions of other
		// repositories are ignored, and a connector without a matching commit adds nothing.
		for (String repository : getCodeRepositories()) {
			if (revisionByRepository.containsKey(repository)) {
				revisions.add(revisionByRepository.get(repository));
			}
		}
		// The fallback also applies when the project has no configuration or no repository
		// connector.
		if (revisions.isEmpty()) {
			revisions = revisionsOfCommit;
		}
		List<NameWithVersion> builds = new ArrayList<>();
		// All builds are fetched in one call, then concatenated in revision order. A revision
		// without builds adds nothing, and the same build can appear more than once.
		var buildsByRevision = sources.getBuildsForRevisions(storageSystem, revisions);
		for (String revision : revisions) {
			builds.addAll(buildsByRevision.getCollectionOrEmpty(revision));
		}
		return builds;
	}

	/** Returns the repository identifiers of the project's code connectors. */
	private List<String> getCodeRepositories() throws StorageException, ProjectConfigurationException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(storageSystem);
		List<String> repositories = new ArrayList<>();
		// Without a configuration there are no code repositories, which forces the fallback to the
		// commit's own revisions.
		if (configuration == null) {
			return repositories;
		}
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			// Each connector is loaded to learn its type. Only repository connectors supply an
			// identifier.
			ConnectorDescriptorBase descriptor = ConnectorUtils.loadConnector(connector, context, null);
			if (descriptor instanceof RepositoryConnectorDescriptorBase repositoryConnector) {
				repositories.add(repositoryConnector.getRepositoryIdentifier());
			}
		}
		return repositories;
	}

	/** Returns the builds without repetitions, in their order. */
	public static List<NameWithVersion> distinctBuilds(List<NameWithVersion> builds) {
		// LinkedHashSet keeps the first occurrence, so [a, b, a] becomes [a, b]. List.copyOf
		// returns an unmodifiable list and throws on a null build.
		return List.copyOf(new LinkedHashSet<>(builds));
	}
}
