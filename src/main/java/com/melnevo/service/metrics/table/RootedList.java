package com.melnevo.service.metrics.table;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.conqat.lib.commons.function.FunctionWithException;

/** A root element with its child elements, e.g. a folder of a metric table and the paths directly below it. */
public class RootedList<T> {

	/** The root followed by the children. */
	private final List<T> rootAndChildren;

	/** Constructor. */
	public RootedList(T root, List<T> children) {
		// The elements are copied into a new list, so the root always sits at index 0, ahead of
		// the children.
		rootAndChildren = new ArrayList<>();
		rootAndChildren.add(root);
		rootAndChildren.addAll(children);
	}

	/**
	 * Maps the root and the children at once: the function gets them (root first) and returns one value for each, in
	 * their order.
	 */
	public <R, E extends Exception> RootedData<T, R> bulkMap(FunctionWithException<List<T>, List<R>, E> function)
			throws E {
		// The function must return at least one value per element. Extra values are ignored, and
		// too few make get throw IndexOutOfBoundsException.
		List<R> values = function.apply(rootAndChildren);
		// The cast widens each entry to Map.Entry so that the list type matches what RootedData
		// expects.
		return new RootedData<>(IntStream.range(0, rootAndChildren.size())
				.mapToObj(i -> (Map.Entry<T, R>) new AbstractMap.SimpleImmutableEntry<>(rootAndChildren.get(i),
						values.get(i)))
				.toList());
	}

	/** The root and the children, each with a value. */
	public static class RootedData<T, R> {

		/** The root entry followed by the child entries. */
		private final List<Map.Entry<T, R>> entries;

		private RootedData(List<Map.Entry<T, R>> entries) {
			this.entries = entries;
		}

		/** Returns the root entry followed by the child entries. */
		public Stream<Map.Entry<T, R>> rootAndChildEntries() {
			return entries.stream();
		}
	}
}
