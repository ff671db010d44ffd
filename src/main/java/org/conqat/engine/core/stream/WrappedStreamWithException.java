package org.conqat.engine.core.stream;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;

import org.conqat.lib.commons.function.ConsumerWithTwoExceptions;
import org.conqat.lib.commons.function.FunctionWithException;
import org.conqat.lib.commons.function.PredicateWithException;
import org.conqat.lib.commons.function.SupplierWithException;

/**
 * Implements {@link IStreamWithException} on a {@link Stream}: checked exceptions of the functions are carried
 * through the stream in a {@link TunnelException} and unwrapped by the terminal operation.
 */
/* package */ class WrappedStreamWithException<T, E extends Exception> implements IStreamWithException<T, E> {

	/** The wrapped stream. */
	private final Stream<T> stream;

	/** The type of the checked exceptions. */
	private final Class<E> exceptionClass;

	/** Constructor. */
	/* package */ WrappedStreamWithException(Stream<T> stream, Class<E> exceptionClass) {
		this.stream = stream;
		this.exceptionClass = exceptionClass;
	}

	@Override
	public <R> IStreamWithException<R, E> map(FunctionWithException<? super T, ? extends R, ? extends E> mapper) {
		// Lazy like Stream.map: the mapper runs only in a terminal operation. That is why
		// exceptions are tunnelled here and unwrapped there.
		return new WrappedStreamWithException<R, E>(stream.map(element -> tunnel(() -> mapper.apply(element))),
				exceptionClass);
	}

	@Override
	public IStreamWithException<T, E> filter(PredicateWithException<? super T, ? extends E> predicate) {
		return new WrappedStreamWithException<>(stream.filter(element -> tunnel(() -> predicate.test(element))),
				exceptionClass);
	}

	@Override
	public Optional<T> findFirst() throws E {
		// Unwraps exceptions of upstream map and filter functions, which run during this call.
		return untunnel(stream::findFirst);
	}

	@Override
	public boolean allMatch(PredicateWithException<? super T, ? extends E> predicate) throws E {
		// Stops at the first rejected element; later predicates are not called.
		return untunnel(() -> stream.allMatch(element -> tunnel(() -> predicate.test(element))));
	}

	@Override
	public void forEach(ConsumerWithTwoExceptions<? super T, ? extends E, ? extends RuntimeException> action)
			throws E {
		untunnel(() -> {
			// forEachOrdered keeps the encounter order that forEach of this interface promises.
			stream.forEachOrdered(element -> tunnel(() -> {
				action.accept(element);
				return null;
			}));
			// Needed to satisfy Supplier; the value is ignored.
			return null;
		});
	}

	@Override
	public <R, A> R collect(Collector<? super T, A, R> collector) throws E {
		return untunnel(() -> stream.collect(collector));
	}

	/** Calls the supplier, wrapping a checked exception into a {@link TunnelException}. */
	private static <R> R tunnel(SupplierWithException<R, ? extends Exception> supplier) {
		try {
			return supplier.get();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new TunnelException(e);
		}
	}

	/** Runs the terminal operation, throwing the checked exception carried by a {@link TunnelException}. */
	private <R> R untunnel(Supplier<R> operation) throws E {
		try {
			return operation.get();
		} catch (TunnelException e) {
			// The cause is always a checked exception of one of the functions, typed E by their
			// signatures; the cast restores that type.
			throw exceptionClass.cast(e.getCause());
		}
	}

	/** Carries a checked exception through the functions of the wrapped stream. */
	private static class TunnelException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private TunnelException(Exception cause) {
			super(cause);
		}
	}
}
