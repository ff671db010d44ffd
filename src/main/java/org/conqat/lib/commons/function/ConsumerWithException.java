package org.conqat.lib.commons.function;

/** A consumer that may throw a checked exception of type {@code E}. */
@FunctionalInterface
public interface ConsumerWithException<T, E extends Exception> {

	/** Performs this operation on the given argument. */
	void accept(T t) throws E;
}
