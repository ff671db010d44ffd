package org.conqat.engine.core.optional;

import java.util.Optional;
import java.util.function.Supplier;

import org.conqat.lib.commons.function.FunctionWithException;
import org.jspecify.annotations.Nullable;

/**
 * Like {@link Optional}, but its operations accept functions that throw checked exceptions, which are passed on to
 * the caller.
 */
public final class OptionalWithException<T> {

	/** The empty instance. */
	private static final OptionalWithException<?> EMPTY = new OptionalWithException<>(null);

	/** The value, or {@code null} if empty. */
	private final @Nullable T value;

	private OptionalWithException(@Nullable T value) {
		this.value = value;
	}

	/** Returns an instance holding the given value, or an empty one for {@code null}. */
	@SuppressWarnings("unchecked")
	public static <T> OptionalWithException<T> ofNullable(@Nullable T value) {
		if (value == null) {
			// One shared empty instance serves every T; the cast cannot fail at use because the
			// instance holds no value.
			return (OptionalWithException<T>) EMPTY;
		}
		return new OptionalWithException<>(value);
	}

	/**
	 * Returns the result of the mapper for the value, or an empty instance if this is empty. Exceptions of the
	 * mapper are passed on.
	 */
	public <U, E extends Exception> OptionalWithException<U> flatMap(
			FunctionWithException<? super T, ? extends Optional<? extends U>, E> mapper) throws E {
		if (value == null) {
			return ofNullable(null);
		}
		// An empty result of the mapper becomes an empty instance. An exception of the mapper
		// leaves this method as E.
		return ofNullable(mapper.apply(value).orElse(null));
	}

	/** Returns the value, or throws the exception of the supplier if this is empty. */
	public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
		if (value == null) {
			// Only reached when empty; the supplier is not called otherwise.
			throw exceptionSupplier.get();
		}
		return value;
	}
}
