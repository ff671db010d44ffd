package org.conqat.engine.persistence.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.conqat.lib.commons.function.FunctionWithException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creation and lazy transformation of {@link StorageIterator}s. */
public final class StorageIterators {

	private StorageIterators() {
		// Throwing keeps even reflective instantiation of this utility class from succeeding.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns an iterator over the elements of the collection. */
	public static <T, E extends Exception> StorageIterator<T, E> asStorageIterator(Collection<T> elements) {
		// The iterator is taken at once, when this method is called, not on the first hasNext.
		Iterator<T> iterator = elements.iterator();
		return new StorageIterator<>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public T next() {
				return iterator.next();
			}
		};
	}

	/** Returns an iterator over consecutive blocks of at most the block size elements of the iterator. */
	public static <T, E extends Exception> StorageIterator<List<T>, E> makeBlockIterator(StorageIterator<T, E> iterator,
			int blockSize) {
		return new StorageIterator<>() {
			@Override
			public boolean hasNext() throws E {
				return iterator.hasNext();
			}

			@Override
			public List<T> next() throws E {
				// A block is filled until it reaches the block size or the source ends, so only
				// the last block can be shorter. Seven elements with block size 3 give 3, 3 and 1.
				// A call to next after the end returns an empty list instead of throwing.
				List<T> block = new ArrayList<>(blockSize);
				while (block.size() < blockSize && iterator.hasNext()) {
					block.add(iterator.next());
				}
				return block;
			}
		};
	}

	/** Returns an iterator that maps each element of the iterator when it is requested. */
	public static <S, T, E extends Exception> StorageIterator<T, E> mapSequentially(StorageIterator<S, E> iterator,
			FunctionWithException<? super S, ? extends T, E> mapper) {
		return new StorageIterator<>() {
			@Override
			public boolean hasNext() throws E {
				return iterator.hasNext();
			}

			@Override
			public T next() throws E {
				// The mapper runs once per next call and never in hasNext, so its exceptions
				// surface from next.
				return mapper.apply(iterator.next());
			}
		};
	}

	/** Returns an iterator over the elements of the collections returned by the iterator, in order. */
	public static <T, E extends Exception> StorageIterator<T, E> flattenIterator(
			StorageIterator<? extends Collection<T>, E> iterator) {
		return new StorageIterator<>() {

			/** The elements of the current collection not yet returned. */
			private Iterator<T> current = Collections.emptyIterator();

			@Override
			public boolean hasNext() throws E {
				// Empty collections are skipped, so hasNext is true only if an element is really
				// left. [], [], [x] yields just x.
				while (!current.hasNext() && iterator.hasNext()) {
					current = iterator.next().iterator();
				}
				return current.hasNext();
			}

			@Override
			public T next() throws E {
				// next checks for itself, so it works without a preceding hasNext call and throws
				// once all collections are used up.
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return current.next();
			}
		};
	}

	/**
	 * Returns the elements of the iterator kept by a reduction: the reducer is called with each element and the
	 * current accumulator, says whether to keep the element and gives the next accumulator. Iteration ends after the
	 * element whose new accumulator fulfils the stop condition.
	 */
	public static <T, A, E extends Exception> StorageIterator<T, E> filterOnReduce(StorageIterator<T, E> iterator,
			A initialAccumulator, BiFunction<? super T, A, ReductionFilterResult<A>> reducer,
			Predicate<? super A> stopCondition) {
		return new StorageIterator<>() {

			/** The current accumulator. */
			private A accumulator = initialAccumulator;

			/** Whether the stop condition was reached. */
			private boolean stopped = stopCondition.test(initialAccumulator);

			/** The next element to return, valid if {@link #hasNextElement}. */
			private T nextElement;

			/** Whether {@link #nextElement} holds an element. */
			private boolean hasNextElement;

			@Override
			public boolean hasNext() throws E {
				// Reads ahead until it finds a kept element. The accumulator advances for every
				// element read, kept or not. An element that reaches the stop condition is still
				// returned if kept. Counting kept elements with stop at count >= 2 yields exactly
				// two.
				while (!hasNextElement && !stopped && iterator.hasNext()) {
					T element = iterator.next();
					ReductionFilterResult<A> result = reducer.apply(element, accumulator);
					accumulator = result.accumulator();
					stopped = stopCondition.test(accumulator);
					if (result.keep()) {
						nextElement = element;
						hasNextElement = true;
					}
				}
				return hasNextElement;
			}

			@Override
			public T next() throws E {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Clearing the flag makes the next hasNext call read further instead of returning
				// the same element again.
				hasNextElement = false;
				return nextElement;
			}
		};
	}

	/** Returns the elements of the iterator from the start index on, at most the maximal number. */
	public static <T, E extends Exception> List<T> extractSubList(StorageIterator<T, E> iterator, int startIndex,
			int maxResults) throws E {
		List<T> result = new ArrayList<>();
		// Skips the first startIndex elements. With fewer elements than that, the result is empty.
		// Start 10 and maximum 5 give the elements at positions 10 to 14.
		for (int i = 0; i < startIndex && iterator.hasNext(); i++) {
			iterator.next();
		}
		// A maximum of zero or less gives an empty list.
		while (result.size() < maxResults && iterator.hasNext()) {
			result.add(iterator.next());
		}
		return result;
	}

	/**
	 * The result of a reduction step of {@link #filterOnReduce}.
	 *
	 * @param keep whether the element is kept
	 * @param accumulator the accumulator for the next step
	 */
	public record ReductionFilterResult<A>(boolean keep, A accumulator) {
	}
}
