package com.melnevo.index.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.TrackedFinding;
import org.junit.jupiter.api.Test;

/** Which ids the findings of a file keep from its previous version. */
class FindingsTrackerTest {

	/**
	 * Of two equal findings on equal lines, the remaining one keeps its own id when the first is deleted (it is the
	 * nearer one); a finding
	 * whose line changed gets a new id, the same each time the commit is tracked.
	 */
	@Test
	void keepsIdsOfNearestEqualFindingsOnly() {
		String previous = "a\nx = 1\n\n\n\n\n\n\nb\nx = 1\nc = 2\n";
		String current = "a\n\n\n\n\n\n\nb\nx = 1\nc = 3\n";
		// p1 sits on the deleted line, p2 on the moved equal line, p3 on the changed one.
		List<TrackedFinding> previousFindings = List.of(finding("p1", 2), finding("p2", 10), finding("p3", 11));
		List<TrackedFinding> currentFindings = List.of(finding(null, 9), finding(null, 10));

		List<TrackedFinding> tracked = track(previous, current, previousFindings, currentFindings);
		assertEquals("p2", tracked.get(0).getId());
		assertNotEquals("p3", tracked.get(1).getId());
		// Tracking the same commit and contents again gives the same new id.
		assertEquals(tracked.get(1).getId(), track(previous, current, previousFindings, currentFindings).get(1).getId());
	}

	private static List<TrackedFinding> track(String previous, String current, List<TrackedFinding> previousFindings,
			List<TrackedFinding> currentFindings) {
		return new FindingsTracker(new CommitDescriptor("main", 1000), "a.py", previous, current).track(previousFindings,
				currentFindings);
	}

	/** Returns a finding of the same type and message on the line. */
	private static TrackedFinding finding(String id, int line) {
		return new TrackedFinding(id, "Style", "Bad", new TextRegionLocation("a.py", line * 10, line * 10 + 4, line,
				line));
	}
}
