package org.conqat.engine.core.stream;

import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Stream;

import org.conqat.lib.commons.function.ConsumerWithTwoExceptions;
import org.conqat.lib.commons.function.FunctionWithException;
import org.conqat.lib.commons.function.PredicateWithException;

/**
 * A sequential {@link Stream} whose operations accept functions that throw checked exceptions of type {@code E}.
 * Like a stream it is lazy and can be consumed once; an exception thrown by a function ends the terminal operation
 * and is thrown from it. Created by {@link #wrap(Stream)} or {@link #of(Object...)} followed by
 * {@link StreamWithoutException#withException(Class)}.
 */
public interface IStreamWithException<T, E extends Exception> {

	/** Starts a stream with exceptions over the elements of the given stream. */
	static <T> StreamWithoutException<T> wrap(Stream<T> stream) {
		// Takes over the given stream, which must not be used elsewhere afterwards, as a stream
		// can be consumed only once.
		return new StreamWithoutException<>(stream);
	}

	/** Starts a stream with exceptions over the given elements. */
	@SafeVarargs
	static <T> StreamWithoutException<T> of(T... elements) {
		// Elements come in the order of the arguments.
		return new StreamWithoutException<>(Stream.of(elements));
	}

	/** Returns a stream of the results of the mapper for the elements. */
	<R> IStreamWithException<R, E> map(FunctionWithException<? super T, ? extends R, ? extends E> mapper);

	/** Returns a stream of the elements that the predicate accepts. */
	IStreamWithException<T, E> filter(PredicateWithException<? super T, ? extends E> predicate);

	/** Returns the first element, or an empty optional if there is none. The element must not be {@code null}. */
	Optional<T> findFirst() throws E;

	/** Returns whether the predicate accepts all elements ({@code true} for an empty stream). */
	boolean allMatch(PredicateWithException<? super T, ? extends E> predicate) throws E;

	/** Passes each element to the action, in order. */
	void forEach(ConsumerWithTwoExceptions<? super T, ? extends E, ? extends RuntimeException> action) throws E;

	/** Collects the elements with the given collector. */
	<R, A> R collect(Collector<? super T, A, R> collector) throws E;

	/** A stream whose exception type has not been chosen yet. */
	final class StreamWithoutException<T> {

		/** The wrapped stream. */
		private final Stream<T> stream;

		private StreamWithoutException(Stream<T> stream) {
			this.stream = stream;
		}

		/** Returns a stream whose functions may throw exceptions of the given type. */
		public <E extends Exception> IStreamWithException<T, E> withException(Class<E> exceptionClass) {
			// The class is kept so that terminal operations can cast the carried checked exception
			// back to E at runtime; the generic type alone is erased.
			return new WrappedStreamWithException<>(stream, exceptionClass);
		}
	}
}
