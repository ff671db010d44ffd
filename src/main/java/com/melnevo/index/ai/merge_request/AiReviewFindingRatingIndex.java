package com.melnevo.index.ai.merge_request;

import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;
import org.jspecify.annotations.NullMarked;

/**
 * Index for storing and retrieving per user ratings for individual AI review findings.
 */
@NullMarked
@Index(name = AiReviewFindingRatingIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = EAiReviewFindingRating.class)
public class AiReviewFindingRatingIndex implements IProjectIndex {
	public static final String NAME = "ai-merge-request-review-finding-rating";

	/**
	 * Keys have the form reviewId#-#username#-#findingId. Unlike the review index, parts are not
	 * lower-cased, so matching here is case-sensitive.
	 */
	private static final String KEY_SEPARATOR = "#-#";

	/** The underlying value index */
	private final ValueIndex<EAiReviewFindingRating> delegate;

	/** Constructor */
	public AiReviewFindingRatingIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Sets the rating of a user on a review finding. */
	public void setRating(AiReviewFindingRating rating) throws StorageException {
		// One value is stored per review, user and finding, so a new rating replaces the earlier
		// one.
		delegate.setValue(createKey(rating.identifier), rating.ratingValue);
	}

	/** Removes a previously set rating of a user on a review finding. */
	public void removeRating(AiReviewFindingRatingIdentifier ratingId) throws StorageException {
		delegate.removeValue(createKey(ratingId));
	}

	/** Retrieves the rating with the given identifier */
	public Optional<EAiReviewFindingRating> getRating(AiReviewFindingRatingIdentifier ratingIdentifier) throws StorageException {
		return Optional.ofNullable(delegate.getValue(createKey(ratingIdentifier)));
	}

	/**
	 * Returns all ratings for a review by a user as a map from finding ID to rating value.
	 */
	public Map<String, EAiReviewFindingRating> getRatings(String reviewId, String username) throws StorageException {
		String prefix = createReviewUserPrefix(reviewId, username);
		PairList<String, EAiReviewFindingRating> entries = delegate.getEntriesStartingWith(prefix);
		Map<String, EAiReviewFindingRating> result = new HashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			// The finding ID is whatever follows the review and user prefix, so a finding ID
			// containing the separator is returned unchanged.
			String findingId = entries.getFirst(i).substring(prefix.length());
			result.put(findingId, entries.getSecond(i));
		}
		return result;
	}

	/** Returns the ratings of all users for a review as a map from finding ID to rating (one user's where several rated). */
	public Map<String, EAiReviewFindingRating> getAllRatingsForReview(String reviewId) throws StorageException {
		Map<String, EAiReviewFindingRating> result = new HashMap<>();
		int userStart = createReviewPrefix(reviewId).length();
		delegate.getEntriesStartingWith(createReviewPrefix(reviewId)).forEach((key, rating) -> result
				.put(key.substring(key.indexOf(KEY_SEPARATOR, userStart) + KEY_SEPARATOR.length()), rating));
		return result;
	}

	/**
	 * Removes all ratings of all users for the given reviews.
	 */
	public void removeRatingsForReviews(Collection<String> reviewIds) throws StorageException {
		if (reviewIds.isEmpty()) {
			return;
		}
		// The prefix ends with the separator, so removing review "1" does not remove review "12".
		// Ratings of all users are removed.
		delegate.removeEntriesStartingWith(reviewIds.stream().map(AiReviewFindingRatingIndex::createReviewPrefix).toList());
	}

	private static String createKey(AiReviewFindingRatingIdentifier ratingIdentifier) {
		return createReviewUserPrefix(ratingIdentifier.reviewId, ratingIdentifier.username) + ratingIdentifier.findingId;
	}

	private static String createReviewUserPrefix(String reviewId, String username) {
		// The user name is not escaped. A name containing the separator could make keys of
		// different users collide.
		return createReviewPrefix(reviewId) + username + KEY_SEPARATOR;
	}

	private static String createReviewPrefix(String reviewId) {
		return reviewId + KEY_SEPARATOR;
	}

	public record AiReviewFindingRatingIdentifier(String reviewId, String username, String findingId) {
	}

	public record AiReviewFindingRating(AiReviewFindingRatingIdentifier identifier, EAiReviewFindingRating ratingValue) {
		public AiReviewFindingRating(String reviewId, String username, String findingId, EAiReviewFindingRating ratingValue) {
			this(new AiReviewFindingRatingIdentifier(reviewId, username, findingId), ratingValue);
		}
	}
}
