package com.melnevo.index.ai.merge_request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * Index for storing AI merge request review entries.
 * <p>
 * Multiple reviews can exist per merge request per user. They are ordered by creation timestamp.
 */
@Index(name = AiMergeRequestReviewIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = AiMergeRequestReviewEntry.class)
public class AiMergeRequestReviewIndex implements IProjectIndex {
	/** Name of this Index */
	public static final String NAME = "ai-merge-request-review";

	/**
	 * Separates the merge request, user and timestamp parts of a key; extractTimestamp relies on
	 * it being the last occurrence, so the timestamp part must never contain it.
	 */
	private static final String KEY_SEPARATOR = "#-#";

	/** The underlying value index */
	private final ValueIndex<AiMergeRequestReviewEntry> delegate;

	/** Constructor */
	public AiMergeRequestReviewIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Add a review entry for a user to a merge request */
	public void addReview(MergeRequestIdentifier mergeRequestIdentifier, String username,
			AiMergeRequestReviewEntry entry)
			throws StorageException {
		// The key holds the entry's timestamp, so a second review by the same user in the same
		// millisecond replaces the first.
		delegate.setValue(createTimestampKey(mergeRequestIdentifier, username, entry.timestamp()), entry);
	}

	/**
	 * Get all review timestamps for a user's merge request ordered by creation timestamp, newest first.
	 */
	public List<Long> getReviewTimestamps(MergeRequestIdentifier mergeRequestIdentifier, String username)
			throws StorageException {
		// The prefix ends with the separator, so a user whose name starts with another user's name
		// does not match, e.g. "bob#-#" excludes "bobby#-#".
		String prefix = createPrefix(mergeRequestIdentifier, username);
		List<String> keys = delegate.getKeysStartingWith(prefix);
		// Keys sort as strings, where "9" comes after "10", so the timestamps are parsed before
		// sorting numerically, newest first.
		return keys.stream().map(key -> Long.parseLong(key.substring(prefix.length()))).sorted(Comparator.reverseOrder())
				.toList();
	}

	/**
	 * Get a specific review entry by its identifier.
	 */
	public Optional<AiMergeRequestReviewEntry> getReview(MergeRequestIdentifier mergeRequestIdentifier, String username,
			long timestamp) throws StorageException {
		return Optional
				.ofNullable(delegate.getValue(createTimestampKey(mergeRequestIdentifier, username, timestamp)));
	}

	/**
	 * Get all review entries for a user's merge request, ordered newest first by timestamp.
	 */
	public List<AiMergeRequestReviewEntry> getReviewEntries(MergeRequestIdentifier mergeRequestIdentifier,
			String username)
			throws StorageException {
		String prefix = createPrefix(mergeRequestIdentifier, username);
		PairList<String, AiMergeRequestReviewEntry> entries = delegate.getEntriesStartingWith(prefix);
		return entries.getSecondList().stream()
				.sorted(Comparator.comparingLong(AiMergeRequestReviewEntry::timestamp).reversed()).toList();
	}

	/**
	 * Get the latest review for a user's merge request based on timestamp.
	 */
	public Optional<AiMergeRequestReviewEntry> getLatestReview(MergeRequestIdentifier mergeRequestIdentifier,
			String username) throws StorageException {
		List<Long> timestamps = getReviewTimestamps(mergeRequestIdentifier, username);
		if (timestamps.isEmpty()) {
			return Optional.empty();
		}
		// The timestamp list is newest first, so its first element is the latest review.
		return getReview(mergeRequestIdentifier, username, timestamps.getFirst());
	}

	/**
	 * Find a review entry whose response ID matches the given {@code responseId}.
	 * <p>
	 * Entries are scanned newest-first. Returns {@link Optional#empty()} if no matching entry is found.
	 */
	public Optional<AiMergeRequestReviewEntry> getReviewByResponseId(MergeRequestIdentifier mergeRequestIdentifier,
			String username, String responseId) throws StorageException {
		String prefix = createPrefix(mergeRequestIdentifier, username);
		// Sorting by the parsed timestamp rather than the raw key keeps the scan newest first when
		// timestamps have different digit counts.
		List<String> keysNewestFirst = delegate.getKeysStartingWith(prefix).stream()
				.sorted(Comparator.comparingLong(AiMergeRequestReviewIndex::extractTimestamp).reversed())
				.toList();
		for (String key : keysNewestFirst) {
			AiMergeRequestReviewEntry entry = delegate.getValue(key);
			// A key may be removed between listing and reading, so a null value is skipped instead
			// of dereferenced.
			if (entry != null && entry.response().id().equals(responseId)) {
				return Optional.of(entry);
			}
		}
		return Optional.empty();
	}

	/** Returns the review entries of all merge requests and users. */
	public List<AiMergeRequestReviewEntry> getAllReviews() throws StorageException {
		return delegate.getEntriesStartingWith("").extractSecondList();
	}

	/** Returns the review entries of all users with their merge request, lower-cased as in the keys. */
	public PairList<MergeRequestIdentifier, AiMergeRequestReviewEntry> getAllReviewsWithMergeRequests()
			throws StorageException {
		PairList<MergeRequestIdentifier, AiMergeRequestReviewEntry> result = new PairList<>();
		delegate.getEntriesStartingWith("").forEach((key, entry) -> result
				.add(MergeRequestIdentifier.fromString(key.substring(0, key.indexOf(KEY_SEPARATOR))), entry));
		return result;
	}

	/**
	 * Returns the keys and response IDs of all entries whose timestamp is older than
	 * {@code cutoffTimestampMillis}.
	 *
	 * @param cutoffTimestampMillis entries with a timestamp before this value are considered expired
	 * @return a list of [key, responseId] pairs for expired entries
	 */
	public PairList<String, String> getExpiredKeysAndResponseIds(long cutoffTimestampMillis)
			throws StorageException {
		List<String> expiredKeys = new ArrayList<>();
		for (String key : delegate.getAllKeys()) {
			// Scans the keys of every merge request and user. An entry whose timestamp equals the
			// cutoff is kept.
			if (extractTimestamp(key) < cutoffTimestampMillis) {
				expiredKeys.add(key);
			}
		}
		PairList<String, String> result = new PairList<>(expiredKeys.size());
		if (expiredKeys.isEmpty()) {
			return result;
		}
		// The values are read in one batch call. The loop below assumes they come back in the same
		// order as expectedKeys.
		List<AiMergeRequestReviewEntry> expiredEntries = delegate.getValues(expiredKeys);
		for (int i = 0; i < expiredKeys.size(); i++) {
			result.add(expiredKeys.get(i), expiredEntries.get(i).response().id());
		}
		return result;
	}

	/**
	 * Removes the index entries with the given keys.
	 */
	public void removeEntries(List<String> keys) throws StorageException {
		// An empty list makes no store call.
		if (!keys.isEmpty()) {
			delegate.removeValues(keys);
		}
	}

	/** Extracts the millisecond timestamp from an index key of the form {@code ...#-#<timestamp>}. */
	private static long extractTimestamp(String key) {
		return Long.parseLong(key.substring(key.lastIndexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length()));
	}

	private static String createTimestampKey(MergeRequestIdentifier mergeRequestIdentifier, String username,
			long timestamp) {
		return createPrefix(mergeRequestIdentifier, username) + timestamp;
	}

	private static String createPrefix(MergeRequestIdentifier mergeRequestIdentifier, String username) {
		// Both parts are lower-cased, so lookups ignore case in the identifier and the user name.
		return mergeRequestIdentifier.toString().toLowerCase() + KEY_SEPARATOR + username.toLowerCase() + KEY_SEPARATOR;
	}
}
