package com.melnevo.index.tracking;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.TrackedFinding;

/**
 * Tracks the findings of one file from its previous version to its current one. A current finding keeps the id of a
 * previous finding of the same type and message whose lines have the same text (the nearest such finding first) or,
 * failing that, that is at the same location; each previous finding passes its id on at most once. The other current
 * findings get new ids, derived from the commit, the file and the finding, so that analysing a commit again gives them
 * the same ids. A finding that keeps an id keeps the birth commit of its previous finding; the others are born at the
 * commit. Previous findings whose id is not passed on are fixed.
 */
public class FindingsTracker {

	/** The commit of the current version. */
	private final CommitDescriptor commit;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The lines of the previous version of the file (none if there is none). */
	private final List<String> previousLines;

	/** The lines of the current version of the file. */
	private final List<String> currentLines;

	/** Constructor; the previous text is {@code null} for a new file. */
	public FindingsTracker(CommitDescriptor commit, String uniformPath, String previousText, String currentText) {
		this.commit = commit;
		this.uniformPath = uniformPath;
		// A new file has no previous lines, so any previous line region is out of range and yields
		// no text.
		this.previousLines = previousText == null ? List.of() : previousText.lines().toList();
		// String.lines splits at \n, \r and \r\n and drops the terminators, so line-ending changes
		// alone do not break text matches.
		this.currentLines = currentText.lines().toList();
	}

	/**
	 * Returns the current findings (whose ids are ignored) in their order with the ids they keep from the previous
	 * findings or new ones.
	 */
	public List<TrackedFinding> track(List<TrackedFinding> previousFindings, List<TrackedFinding> currentFindings) {
		List<TrackedFinding> unmatched = new ArrayList<>(previousFindings);
		TrackedFinding[] matches = new TrackedFinding[currentFindings.size()];
		// Text pass first: a finding whose lines moved keeps its id before a location match could
		// hand that id to whatever now sits at the old place.
		match(currentFindings, unmatched, matches, (previous, current) -> Objects.equals(
				regionText(previous.getLocation(), previousLines), regionText(current.getLocation(), currentLines)));
		// Only current findings still without match, against previous findings not taken in the
		// text pass.
		match(currentFindings, unmatched, matches,
				(previous, current) -> previous.getLocation().equals(current.getLocation()));
		List<TrackedFinding> tracked = new ArrayList<>();
		for (int i = 0; i < matches.length; i++) {
			TrackedFinding finding = currentFindings.get(i);
			String id;
			CommitDescriptor birthCommit;
			if (matches[i] != null) {
				id = matches[i].getId();
				birthCommit = matches[i].getBirthCommit();
			} else {
				// The index is part of the key, so identical findings in one file get distinct
				// ids.
				id = createId(i, finding);
				birthCommit = commit;
			}
			tracked.add(new TrackedFinding(id, finding.getTypeId(), finding.getGroupName(), finding.getMessage(),
					finding.getLocation(), finding.getCodeScopeName(), finding.getAssessment(), birthCommit));
		}
		return tracked;
	}

	/**
	 * Matches each current finding without match to the nearest unmatched previous finding of the same type and
	 * message at the same location as the predicate says, and removes that one from the unmatched findings.
	 */
	private static void match(List<TrackedFinding> currentFindings, List<TrackedFinding> unmatched,
			TrackedFinding[] matches, BiPredicate<TrackedFinding, TrackedFinding> sameLocation) {
		// Current findings choose in list order, so an earlier one takes the nearest candidate
		// before a later one sees it.
		for (int i = 0; i < matches.length; i++) {
			TrackedFinding current = currentFindings.get(i);
			if (matches[i] != null) {
				continue;
			}
			Optional<TrackedFinding> match = unmatched.stream()
					.filter(previous -> previous.getTypeId().equals(current.getTypeId())
							&& previous.getMessage().equals(current.getMessage())
							&& sameLocation.test(previous, current))
					.min(Comparator.comparingInt(previous -> Math.abs(startLine(previous) - startLine(current))));
			if (match.isPresent()) {
				matches[i] = match.get();
				// Removed so that each previous id passes on at most once.
				unmatched.remove(match.get());
			}
		}
	}

	/** Returns the first line of the finding, 0 for a finding on the whole file. */
	private static int startLine(TrackedFinding finding) {
		return finding.getLocation() instanceof TextRegionLocation region ? region.getRawStartLine() : 0;
	}

	/** Returns the text of the lines of the location, the whole text for a whole file, {@code null} if out of range. */
	private static String regionText(ElementLocation location, List<String> lines) {
		if (!(location instanceof TextRegionLocation region)) {
			return String.join("\n", lines);
		}
		// Null on both sides counts as equal text for Objects.equals.
		if (region.getRawStartLine() < 1 || region.getRawEndLine() > lines.size()) {
			return null;
		}
		return String.join("\n", lines.subList(region.getRawStartLine() - 1, region.getRawEndLine()));
	}

	/** Creates the id (32 hex digits) of the finding at the index among the current findings of the file. */
	private String createId(int index, TrackedFinding finding) {
		// Only commit, path, index, type and message enter the key, so re-analysing the commit
		// recreates the same id.
		String key = String.join("\n", commit.toServiceCallFormat(), uniformPath, String.valueOf(index),
				finding.getTypeId(), finding.getMessage());
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			// First 16 of the 32 digest bytes, i.e. 32 hex digits.
			return HexFormat.of().formatHex(Arrays.copyOf(hash, 16));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to be reached.
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}
