package org.conqat.lib.commons.function;

/** A predicate that may throw a checked exception of type {@code E}. */
@FunctionalInterface
public interface PredicateWithException<T, E extends Exception> {

	/** Evaluates this predicate on the given argument. */
	boolean test(T t) throws E;
}
