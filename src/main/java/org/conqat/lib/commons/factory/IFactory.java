package org.conqat.lib.commons.factory;

/**
 * Creates new objects.
 *
 * @param <T>
 *            the type of the created objects.
 * @param <X>
 *            the exception thrown when creating fails.
 */
@FunctionalInterface
public interface IFactory<T, X extends Exception> {

	/** Creates a new object. */
	T create() throws X;
}
