package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Helpers for searching and walking trees of {@link ShallowEntity}s. Unless said otherwise, listing methods walk the
 * given entities and all their descendants depth-first in source order.
 */
public final class ShallowEntityTraversalUtils {

	/**
	 * Throws even when reached by reflection, so the class is used only through its static
	 * methods.
	 */
	private ShallowEntityTraversalUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the given entities and all their descendants. */
	public static List<ShallowEntity> listAllEntities(Collection<ShallowEntity> entities) {
		return selectEntities(entities, entity -> true);
	}

	/** Returns the given entities and all their descendants (same as {@link #listAllEntities(Collection)}). */
	public static List<ShallowEntity> getAllEntities(Collection<ShallowEntity> entities) {
		return listAllEntities(entities);
	}

	/** Returns all entities (including descendants) matching the predicate. */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> predicate) {
		// Creates a new visitor per call, so each call collects into its own list.
		return new CollectingVisitorBase() {
			@Override
			protected boolean collect(ShallowEntity entity) {
				return predicate.test(entity);
			}
		}.apply(entities);
	}

	/** Returns all entities (including descendants) of the given type. */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities, EShallowEntityType type) {
		return selectEntities(entities, entity -> entity.getType() == type);
	}

	/** Returns all entities (including descendants) of one of the given types. */
	public static List<ShallowEntity> listEntitiesOfTypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types) {
		return selectEntities(entities, entity -> types.contains(entity.getType()));
	}

	/** Returns all entities (including descendants) of one of the given types with one of the given subtypes. */
	public static List<ShallowEntity> listEntitiesOfTypesWithSubtypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types, Set<String> subtypes) {
		return selectEntities(entities,
				entity -> types.contains(entity.getType()) && subtypes.contains(entity.getSubtype()));
	}

	/**
	 * Returns the entities of the given type, searching through all entities but not into the found ones. So for
	 * types, nested types are not returned.
	 */
	public static List<ShallowEntity> listEntitiesOfTypeNonRecursive(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		List<ShallowEntity> result = new ArrayList<>();
		ShallowEntity.traverse(entities, new ShallowEntityVisitorBase() {
			@Override
			public boolean visit(ShallowEntity entity) {
				if (entity.getType() == type) {
					result.add(entity);
					// Not descending keeps nested entities of the same type, such as inner
					// classes, out of the result.
					return false;
				}
				return true;
			}
		});
		return result;
	}

	/** Returns the methods, searching through all entities but not into methods (so lambdas are not returned). */
	public static List<ShallowEntity> listMethodsNonRecursive(Collection<ShallowEntity> entities) {
		return listEntitiesOfTypeNonRecursive(entities, EShallowEntityType.METHOD);
	}

	/**
	 * Returns the entities of the inner type nested (at any depth) in entities of the outer type that match the outer
	 * predicate. An outer entity nested in another matching one is covered by that one, so no entity is returned
	 * twice.
	 */
	public static List<ShallowEntity> findNestedEntities(Collection<ShallowEntity> entities,
			EShallowEntityType outerType, Predicate<ShallowEntity> outerPredicate, EShallowEntityType innerType) {
		List<ShallowEntity> result = new ArrayList<>();
		ShallowEntity.traverse(entities, new ShallowEntityVisitorBase() {
			@Override
			public boolean visit(ShallowEntity entity) {
				if (entity.getType() == outerType && outerPredicate.test(entity)) {
					// Searches only the children, so the outer entity itself is never returned,
					// even if the inner type equals the outer type.
					result.addAll(listEntitiesOfType(entity.getChildren(), innerType));
					// Skipping the subtree keeps nested outer matches from adding their inner
					// entities a second time.
					return false;
				}
				return true;
			}
		});
		return result;
	}

	/** Returns the nearest ancestor (not the entity itself) matching the predicate. */
	public static Optional<ShallowEntity> findParentEntity(ShallowEntity entity, Predicate<ShallowEntity> predicate) {
		// Starts at the parent so that the entity itself is excluded. Without a parent, the result
		// is empty.
		return findEntityOrParentEntity(entity.getParent(), predicate);
	}

	/** Returns the entity itself if it matches the predicate, otherwise its nearest matching ancestor. */
	public static Optional<ShallowEntity> findEntityOrParentEntity(ShallowEntity entity,
			Predicate<ShallowEntity> predicate) {
		ShallowEntity current = entity;
		// Walks up to and including the root, whose null parent ends the loop.
		while (current != null && !predicate.test(current)) {
			current = current.getParent();
		}
		return Optional.ofNullable(current);
	}

	/** Returns the innermost entity whose tokens include the given token (compared by offset). */
	public static Optional<ShallowEntity> findContainingEntityDepthFirst(IToken token,
			Collection<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			// Skips empty entities, since their offsets belong to a neighbouring token. Both
			// bounds are inclusive because the end offset is that of the last character.
			if (!entity.isEmpty() && entity.getStartOffset() <= token.getOffset()
					&& token.getOffset() <= entity.getEndOffset()) {
				// Tries the children first so that the innermost entity wins; this entity is
				// returned only if no child contains the token. Among siblings whose ranges
				// overlap, the first one wins.
				return findContainingEntityDepthFirst(token, entity.getChildren()).or(() -> Optional.of(entity));
			}
		}
		return Optional.empty();
	}

	/** Returns the previous sibling of the entity, or null if it is the first child (or top-level entity). */
	public static ShallowEntity getPreviousSiblingEntity(ShallowEntity entity) {
		return siblingAt(entity, -1);
	}

	/** Returns the next sibling of the entity, or null if it is the last child (or top-level entity). */
	public static ShallowEntity getSubsequentSiblingEntity(ShallowEntity entity) {
		return siblingAt(entity, 1);
	}

	/** Returns the sibling at the given distance or null. */
	private static ShallowEntity siblingAt(ShallowEntity entity, int distance) {
		if (entity.getParent() == null) {
			return null;
		}
		List<ShallowEntity> siblings = entity.getParent().getChildren();
		// indexOf compares with equals, which ShallowEntity does not override, so the entity is
		// found by identity.
		int index = siblings.indexOf(entity) + distance;
		if (index < 0 || index >= siblings.size()) {
			return null;
		}
		return siblings.get(index);
	}

	/**
	 * Returns the entity before the given one when reading backwards through the tree: the previous sibling or, for a
	 * first child, the parent. Returns null at the beginning.
	 */
	public static ShallowEntity getPreviousEntity(ShallowEntity entity) {
		// Returns the previous sibling itself, not its last descendant, so the walk back never
		// enters earlier subtrees.
		ShallowEntity sibling = getPreviousSiblingEntity(entity);
		if (sibling != null) {
			return sibling;
		}
		return entity.getParent();
	}

	/** Returns the nearest entity before the given one (see {@link #getPreviousEntity}) with one of the subtypes. */
	public static Optional<ShallowEntity> getPreviousEntityWithSubtype(ShallowEntity entity, String... subtypes) {
		// Set.of throws on duplicate or null subtypes, so callers must pass each subtype once.
		Set<String> subtypeSet = Set.of(subtypes);
		ShallowEntity current = getPreviousEntity(entity);
		// Walks back sibling by sibling, then up to the parent, and ends after the root.
		while (current != null && !subtypeSet.contains(current.getSubtype())) {
			current = getPreviousEntity(current);
		}
		return Optional.ofNullable(current);
	}

	/** Visitor for {@link ShallowEntity#traverse(Collection, ShallowEntityVisitorBase)}. */
	public abstract static class ShallowEntityVisitorBase {

		/** Visits the entity and returns whether its children should be visited. */
		public abstract boolean visit(ShallowEntity entity);
	}

	/** Visitor that collects all entities (including descendants) accepted by {@link #collect(ShallowEntity)}. */
	public abstract static class CollectingVisitorBase extends ShallowEntityVisitorBase {

		/** The entities accepted during the current {@link #apply(Collection)}. */
		private List<ShallowEntity> collected = new ArrayList<>();

		/** Returns whether the entity is to be collected. */
		protected abstract boolean collect(ShallowEntity entity);

		@Override
		public boolean visit(ShallowEntity entity) {
			if (collect(entity)) {
				collected.add(entity);
			}
			// Always returns true, so the descendants of rejected entities are still examined.
			return true;
		}

		/** Traverses the entities and returns the collected ones in source order. */
		public List<ShallowEntity> apply(Collection<ShallowEntity> entities) {
			// Uses a fresh list per call, so a list returned earlier is not changed by a later
			// apply on the same visitor.
			collected = new ArrayList<>();
			ShallowEntity.traverse(entities, this);
			return collected;
		}
	}
}
