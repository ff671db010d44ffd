package com.melnevo.index.tracking;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Takes the ids of newly found findings over from a remote instance that analyses the same code (see
 * {@link RemoteFindingIdResolver}), so that a project analysed again on this instance keeps the remote's finding ids.
 * The remote instance's URL is the project property {@value #LOOKUP_URL_PROPERTY}; it is only asked while the server
 * option {@code findings.remote-tracking} is enabled.
 */
public final class RemoteFindingIdTracking {

	/** The project property with the URL of the remote instance. */
	public static final String LOOKUP_URL_PROPERTY = "remote-findings-lookup-url";

	/**
	 * Only static methods; never instantiated.
	 */
	private RemoteFindingIdTracking() {
	}

	/**
	 * Returns the remote ids (by local id) of the new findings of the commit that the remote instance knows (none if
	 * the project names no remote instance). The ids
	 * in use are those that the commit's findings kept from earlier commits; a finding for which the remote offers
	 * several ids takes the first that is not in use.
	 */
	public static Map<String, String> resolveRemoteIds(IndexLayer indexLayer, InternalProjectId projectId,
			ProjectConfiguration configuration, CommitDescriptor commit, List<TrackedFinding> newFindings,
			Set<String> usedIds, TrackedFindingsByIdIndex findingsByIdIndex) throws StorageException {
		ProjectStorageSystem storageSystem = indexLayer.openNonCommitResolvingProjectStorageSystem(projectId);
		String url = configuration.getProperties().get(LOOKUP_URL_PROPERTY);
		if (url == null || url.isBlank()) {
			// The stored URL follows the property, so removing or blanking the property also
			// clears the URL in the state index.
			storageSystem.openProjectIndex(RemoteTrackingStateIndex.class, null).setFindingLookupURL(null);
			return Map.of();
		}
		// Trimmed so surrounding spaces do not end up in the URI; a malformed value makes
		// URI.create throw IllegalArgumentException, after the early return is passed.
		storageSystem.openProjectIndex(RemoteTrackingStateIndex.class, null).setFindingLookupURL(URI.create(url.trim()));
		RemoteFindingIdResolver resolver = new RemoteFindingIdResolver();
		// The resolver is created here, not by the index framework, so its annotated index fields
		// must be set before resolve is called.
		injectIndexes(resolver, indexLayer, storageSystem);
		Map<String, String> remoteIds = new HashMap<>();
		Map<String, List<String>> candidates = new HashMap<>();
		// The findings still in this copy after the call are the ones the loop below assigns from
		// the candidates.
		List<TrackedFinding> unresolved = new ArrayList<>(newFindings);
		// A fresh, empty Bloom filter holder on every call.
		resolver.resolve(newFindings, unresolved, findingsByIdIndex, usedIds, commit,
				configuration.getPrimaryPublicId(), remoteIds, candidates, new AtomicReference<ByteArrayBloomFilter>());
		// Ids already in use and ids the resolver assigned are both taken, so no two findings get
		// the same remote id. Example: candidates [a, b] with a already taken gives b.
		Set<String> taken = new HashSet<>(usedIds);
		taken.addAll(remoteIds.values());
		for (TrackedFinding finding : unresolved) {
			// A finding without candidates, or whose candidates are all taken, gets no entry.
			List<String> ids = candidates.getOrDefault(finding.getId(), List.of());
			ids.stream().filter(id -> !taken.contains(id)).findFirst().ifPresent(id -> {
				taken.add(id);
				remoteIds.put(finding.getId(), id);
			});
		}
		return remoteIds;
	}

	/** Sets the fields of the resolver that name a global or project index to the opened indexes. */
	private static void injectIndexes(RemoteFindingIdResolver resolver, IndexLayer indexLayer,
			ProjectStorageSystem storageSystem) throws StorageException {
		try {
			// Only fields declared on the resolver class itself are seen, not inherited ones.
			for (Field field : RemoteFindingIdResolver.class.getDeclaredFields()) {
				// Checked first, so a field with both annotations gets the global index.
				if (field.isAnnotationPresent(GlobalIndexAccess.class)) {
					field.setAccessible(true);
					field.set(resolver, indexLayer.openGlobalIndex(field.getType()));
				} else if (field.isAnnotationPresent(IndexAccess.class)) {
					field.setAccessible(true);
					field.set(resolver, storageSystem.openProjectIndex(field.getType(), null));
				}
			}
		} catch (IllegalAccessException e) {
			// Wrapped unchecked; a failure here stops the lookup for this call.
			throw new IllegalStateException("Cannot set the indexes of the remote finding id resolver", e);
		}
	}
}
