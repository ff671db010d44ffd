package org.conqat.lib.commons.function;

/** A function that may throw a checked exception of type {@code E}. */
@FunctionalInterface
public interface FunctionWithException<T, R, E extends Exception> {

	/** Applies this function to the given argument. */
	R apply(T t) throws E;
}
