package com.melnevo.core.findings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The SAP Code Inspector checks that an SAP system has no documentation for, by SAP system id, so that the SAP system
 * is not asked for them again. Shared through the {@code "__global__"} cache provider; accessed only through its
 * synchronized cache access.
 */
public class SciFindingsDescriptionOverrideCache {

	/** The SCI check ids without documentation, by SAP system id. */
	private final Map<String, Set<String>> checksWithoutDescription = new HashMap<>();

	/** Returns whether the check is remembered as having no documentation on the SAP system. */
	public boolean hasNoDescription(String sapSystemId, String sciCheckId) {
		// Set.of() answers for an unknown SAP system without adding an entry to the map.
		return checksWithoutDescription.getOrDefault(sapSystemId, Set.of()).contains(sciCheckId);
	}

	/** Remembers that the SAP system has no documentation for the check. */
	public void markAsWithoutDescription(String sapSystemId, String sciCheckId) {
		// Marking the same check twice has no further effect.
		checksWithoutDescription.computeIfAbsent(sapSystemId, id -> new HashSet<>()).add(sciCheckId);
	}

	/** Forgets what is remembered about the checks of the SAP system; returns whether anything was remembered. */
	public boolean removeCachedDescriptions(String sapSystemId, Set<String> sciCheckIds) {
		Set<String> checks = checksWithoutDescription.get(sapSystemId);
		// True only if at least one of the given ids was remembered. An emptied set stays in the
		// map for its SAP system.
		return checks != null && checks.removeAll(sciCheckIds);
	}
}
