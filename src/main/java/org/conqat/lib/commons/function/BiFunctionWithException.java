package org.conqat.lib.commons.function;

/** A function of two arguments that may throw a checked exception of type {@code E}. */
@FunctionalInterface
public interface BiFunctionWithException<T, U, R, E extends Exception> {

	/** Applies this function to the given arguments. */
	R apply(T t, U u) throws E;
}
