package com.melnevo.core.authenticate.github.index;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/** Keeps the installations of the GitHub Apps: for each installation id its app and the repositories it reaches. */
@Index(name = GitHubInstallationIndex.NAME, valueClasses = GitHubInstallationIndex.Installation.class)
public class GitHubInstallationIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "github-installations";

	/** The installations by id. */
	private final ValueIndex<Installation> delegate;

	/** Constructor. */
	public GitHubInstallationIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the installation of the app with the full names of the repositories it reaches. */
	public void setInstallation(long installationId, long appId, List<String> repositories) throws StorageException {
		// The key is the decimal installation id, and storing replaces any earlier entry. The copy
		// keeps later changes of the caller's list out, and it rejects null names.
		delegate.setValue(Long.toString(installationId), new Installation(appId, List.copyOf(repositories)));
	}

	/** Returns the ids of the app's installations. */
	public Set<Long> getInstallationIdsForAppId(long appId) throws StorageException {
		// A TreeSet returns the ids in ascending numeric order.
		Set<Long> ids = new TreeSet<>();
		// The empty prefix selects every entry, so each call scans all installations.
		delegate.getEntriesStartingWith("").forEach((id, installation) -> {
			if (installation.appId() == appId) {
				// Keys parse back because they are only written with Long.toString.
				ids.add(Long.parseLong(id));
			}
		});
		return ids;
	}

	/** Returns the installation ids with the full names of the repositories each reaches. */
	public PairList<String, List<String>> getAllRepositoryInstallations() throws StorageException {
		// The first of each pair is the installation id as a decimal string.
		return delegate.getEntriesStartingWith("").mapSecond(Installation::repositories);
	}

	/** Returns the app of the installation, if it is known. */
	public Optional<Long> getAppId(LongKey installationId) throws StorageException {
		// Empty when no entry exists for the id.
		return Optional.ofNullable(delegate.getValue(Long.toString(installationId.value()))).map(Installation::appId);
	}

	/** An installation of an app with the repositories it reaches. */
	public record Installation(long appId, List<String> repositories) implements Serializable {
	}
}
