package org.conqat.lib.commons.function;

/** A consumer that may throw checked exceptions of the types {@code E1} and {@code E2}. */
@FunctionalInterface
public interface ConsumerWithTwoExceptions<T, E1 extends Exception, E2 extends Exception> {

	/** Performs this operation on the given argument. */
	void accept(T t) throws E1, E2;
}
