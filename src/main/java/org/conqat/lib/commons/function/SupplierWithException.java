package org.conqat.lib.commons.function;

/** A supplier that may throw a checked exception of type {@code E}. */
@FunctionalInterface
public interface SupplierWithException<T, E extends Exception> {

	/** Gets a result. */
	T get() throws E;

	/**
	 * Returns a supplier that calls the given one on its first successful use only and then returns the same value.
	 * A call that throws is not remembered, so the next call tries again. The returned supplier is thread-safe.
	 */
	static <T, E extends Exception> SupplierWithException<T, E> memoize(SupplierWithException<T, E> supplier) {
		return new SupplierWithException<>() {

			/** Whether {@link #value} holds the result. */
			private volatile boolean computed;

			/** The result, once computed. */
			private T value;

			@Override
			public T get() throws E {
				if (!computed) {
					synchronized (this) {
						if (!computed) {
							// The value must be written before the volatile flag, so a thread that
							// sees computed as true also sees the value. If the supplier throws,
							// computed stays false.
							value = supplier.get();
							computed = true;
						}
					}
				}
				return value;
			}
		};
	}
}
