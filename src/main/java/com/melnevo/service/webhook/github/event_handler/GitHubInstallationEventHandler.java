/*
 * Keeps, in the global GitHub installation index, the repository full names that each app
 * installation reaches. The handle method parses the payload and, for the "deleted" action, writes
 * an empty repository list. For any other action it starts from the names already stored for the
 * installation, adds the names from "repositories" and "repositories_added", then removes those
 * from "repositories_removed", and writes the sorted result back together with the app id.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.github.data.GitHubRepository;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Handles the GitHub "installation" and "installation_repositories" events: keeps the repositories each installation
 * of the app reaches in the {@link GitHubInstallationIndex} (a deleted installation reaches none).
 */
class GitHubInstallationEventHandler extends GitHubWebhookEventHandlerBase {

	/** Constructor. */
	GitHubInstallationEventHandler(IndexLayer indexLayer) {
		super(indexLayer);
	}

	@Override
	public void handle(String eventPayload) throws StorageException, JsonSerializationException {
		InstallationEventPayload payload = JsonUtils.deserializeFromJson(eventPayload,
				InstallationEventPayload.class);
		GitHubInstallationIndex index = indexLayer.openGlobalIndex(GitHubInstallationIndex.class);
		// A deleted installation is still written, with its app id but no repositories, rather
		// than being left unchanged.
		if (payload.action().equals("deleted")) {
			index.setInstallation(payload.installation().id(), payload.installation().appId(), List.of());
			return;
		}
		// Stored installations are keyed by strings, so the numeric id is turned into its decimal
		// text before the filter compares them.
		String id = Long.toString(payload.installation().id());
		// The tree set drops duplicates and keeps the names in natural string order. For example,
		// stored [a/x] with added [a/y] and removed [a/x] yields [a/y].
		Set<String> repositories = new TreeSet<>();
		index.getAllRepositoryInstallations().filter((installation, names) -> installation.equals(id))
				.getSecondList().forEach(repositories::addAll);
		for (List<GitHubRepository> added : List.of(orEmpty(payload.repositories()),
				orEmpty(payload.repositoriesAdded()))) {
			added.forEach(repository -> repositories.add(repository.fullName()));
		}
		// Removal runs after all additions, so a name that one payload both adds and removes ends
		// up absent.
		orEmpty(payload.repositoriesRemoved()).forEach(repository -> repositories.remove(repository.fullName()));
		index.setInstallation(payload.installation().id(), payload.installation().appId(), List.copyOf(repositories));
	}

	/**
	 * Payloads may lack any of the three lists; a missing list counts as no repositories.
	 */
	private static List<GitHubRepository> orEmpty(List<GitHubRepository> repositories) {
		return repositories == null ? List.of() : repositories;
	}

	/** The payload of an installation event. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	record InstallationEventPayload(@JsonProperty("action") String action,
			@JsonProperty("installation") Installation installation,
			@JsonProperty("repositories") List<GitHubRepository> repositories,
			@JsonProperty("repositories_added") List<GitHubRepository> repositoriesAdded,
			@JsonProperty("repositories_removed") List<GitHubRepository> repositoriesRemoved) {
	}

	/** The installation of an event. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	record Installation(@JsonProperty("id") long id, @JsonProperty("app_id") long appId) {
	}
}
