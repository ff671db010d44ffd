package eu.galriro.check.framework.shallowparser.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Collects groups of connected entities: runs of consecutive siblings that are of one type and accepted by a
 * predicate. Any other sibling ends a run. The children of all entities are searched for further groups.
 */
public class ConnectedEntityCollector {

	/** The type of the collected entities. */
	private final EShallowEntityType type;

	/** Decides which entities of the type are collected. */
	private final Predicate<ShallowEntity> predicate;

	/** Constructor. */
	public ConnectedEntityCollector(EShallowEntityType type, Predicate<ShallowEntity> predicate) {
		this.type = type;
		this.predicate = predicate;
	}

	/** Returns the groups of connected entities within the given entities, each in source order. */
	public List<List<ShallowEntity>> getConnectedGroups(List<ShallowEntity> entities) {
		List<List<ShallowEntity>> groups = new ArrayList<>();
		collectGroups(entities, groups);
		return groups;
	}

	/** Adds the groups among the siblings and within their descendants. */
	private void collectGroups(List<ShallowEntity> siblings, List<List<ShallowEntity>> groups) {
		List<ShallowEntity> group = new ArrayList<>();
		for (ShallowEntity sibling : siblings) {
			// A non-matching sibling closes the current run. For siblings A, B, x, C where only x
			// fails, the groups are [A, B] and [C].
			if (sibling.getType() == type && predicate.test(sibling)) {
				group.add(sibling);
			} else if (!group.isEmpty()) {
				groups.add(group);
				group = new ArrayList<>();
			}
		}
		// The last run has no following sibling to close it.
		if (!group.isEmpty()) {
			groups.add(group);
		}
		// Runs never span levels. The children of every sibling, collected ones included, are
		// searched only after this level's groups are added.
		for (ShallowEntity sibling : siblings) {
			collectGroups(sibling.getChildren(), groups);
		}
	}
}
