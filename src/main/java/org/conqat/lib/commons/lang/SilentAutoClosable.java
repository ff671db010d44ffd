package org.conqat.lib.commons.lang;

/**
 * An {@link AutoCloseable} whose {@link #close()} throws no checked exception, e.g. the release of a lock held in a
 * try-with-resources block. Being functional, it can be given as a lambda such as {@code lock::unlock}.
 */
@FunctionalInterface
public interface SilentAutoClosable extends AutoCloseable {

	/**
	 * Narrowing the throws clause means try-with-resources needs no catch.
	 */
	@Override
	void close();
}
