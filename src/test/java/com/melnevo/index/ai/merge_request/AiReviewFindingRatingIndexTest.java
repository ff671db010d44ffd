/*
 * Registers a project, writes one rating through an AiReviewFindingRatingIndex opened at commit
 * main@1000, and reads it back through indexes opened at other commits. The reads show which
 * commits see the rating: a later one on the same branch does, while an earlier one and one on
 * another branch do not. Every index comes from openAt, which opens it on the project storage
 * system for reading at the given branch and timestamp.
 */
package com.melnevo.index.ai.merge_request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.junit.jupiter.api.Test;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex.AiReviewFindingRating;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex.AiReviewFindingRatingIdentifier;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;

/** Tests a project index read at commits through the {@link IndexLayer}. */
class AiReviewFindingRatingIndexTest {

	/** A rating written at one commit is seen at later commits of its branch, not before it nor on another branch. */
	@Test
	void ratingIsSeenFromItsCommitOnOnItsBranchOnly() throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		indexLayer.openProjectIndex().updateProjectInfo(new ProjectInfo(new InternalProjectId(UUID.randomUUID().toString()),
				List.of(new PublicProjectId("demo")), "Demo", "main", "main", false, false));
		// Opened by public id, which works only because the line above registered "demo".
		ProjectStorageSystem storage = indexLayer.openProjectStorageSystem(new PublicProjectId("demo"));
		// The test relies on this write being recorded at main@1000, the commit the index was
		// opened for.
		openAt(storage, "main", 1000).setRating(
				new AiReviewFindingRating("review", "alice", "finding", EAiReviewFindingRating.HELPFUL));

		// The key repeats the review, user and finding of the stored rating, but not the rating
		// value.
		AiReviewFindingRatingIdentifier id = new AiReviewFindingRatingIdentifier("review", "alice", "finding");
		assertEquals(Optional.of(EAiReviewFindingRating.HELPFUL), openAt(storage, "main", 2000).getRating(id));
		// One timestamp before the write, on the same branch, still sees nothing.
		assertEquals(Optional.empty(), openAt(storage, "main", 999).getRating(id));
		// A later timestamp on another branch does not see the rating written on main.
		assertEquals(Optional.empty(), openAt(storage, "feature", 2000).getRating(id));
	}

	private static AiReviewFindingRatingIndex openAt(ProjectStorageSystem storage, String branch, long timestamp)
			throws Exception {
		return storage.openProjectIndex(AiReviewFindingRatingIndex.class,
				HistoryAccessOption.readCommit(new CommitDescriptor(branch, timestamp)));
	}
}
