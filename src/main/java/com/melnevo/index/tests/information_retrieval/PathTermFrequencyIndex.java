package com.melnevo.index.tests.information_retrieval;

import com.melnevo.index.tests.information_retrieval.data.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.util.StorageStringAbbreviator;
import org.conqat.lib.commons.collections.CounterSet;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * The bag of words (terms with their number of occurrences) of each test implementation, by its path
 * ({@code <file>/<test method>}), written by the {@link TestImplementationTermUpdater}. The index is historised.
 */
@Index(name = PathTermFrequencyIndex.NAME)
public class PathTermFrequencyIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "test-implementation-terms";

	/** The bags of words by path. */
	private final ValueIndex<CounterSet<Term>> delegate;

	/** The words this instance abbreviated, by abbreviation. */
	private final Map<String, String> abbreviatedWords = new HashMap<>();

	/** Constructor. */
	public PathTermFrequencyIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the bag of words with each word abbreviated to its term. */
	public CounterSet<Term> abbreviateToBagOfWords(CounterSet<String> words) {
		List<Term> terms = new ArrayList<>();
		for (String word : words.getKeys()) {
			String abbreviation = StorageStringAbbreviator.abbreviationOf(word);
			// Only words abbreviated through this instance can be expanded again by
			// unabbreviateBagOfWords; the map is held in memory and keeps every word it has seen.
			abbreviatedWords.put(abbreviation, word);
			// One Term copy per occurrence, so a word counted 3 times gives its term a count of 3
			// in the new bag.
			terms.addAll(Collections.nCopies(words.getValue(word), new Term(abbreviation)));
		}
		return new CounterSet<>(terms);
	}

	/** Returns the bag of words of terms that this index abbreviated, with each term expanded to its word. */
	public CounterSet<String> unabbreviateBagOfWords(CounterSet<Term> terms) {
		List<String> words = new ArrayList<>();
		for (Term term : terms.getKeys()) {
			words.addAll(Collections.nCopies(terms.getValue(term),
					abbreviatedWords.getOrDefault(term.abbreviation(), term.abbreviation())));
		}
		return new CounterSet<>(words);
	}

	/** Returns the bags of words of the paths in their order, {@code null} for a path without. */
	public List<CounterSet<Term>> getBagsOfWords(List<UniformPath> paths) throws StorageException {
		return delegate.getValues(paths.stream().map(UniformPath::toString).toList());
	}

	/**
	 * Returns the average number of term occurrences per path, over the given paths ({@code null}: all indexed paths;
	 * paths without bag count with 0).
	 */
	public double getAverageTermInstanceCount(Set<UniformPath> paths) throws StorageException {
		List<CounterSet<Term>> bags;
		if (paths == null) {
			// The empty prefix reads every stored path with its bag.
			bags = delegate.getEntriesStartingWith("").getSecondList();
		} else {
			bags = getBagsOfWords(new ArrayList<>(paths));
		}
		// No bags gives 0 rather than 0.0 / 0, which would be NaN.
		if (bags.isEmpty()) {
			return 0;
		}
		double total = 0;
		for (CounterSet<Term> bag : bags) {
			if (bag != null) {
				total += bag.getKeys().stream().mapToInt(bag::getValue).sum();
			}
		}
		// Missing bags count in the divisor: bags {a:2, b:1}, null and {c:3} give (3 + 0 + 3) / 3
		// = 2.0.
		return total / bags.size();
	}

	/** Returns the paths and bags of words of the test implementations of the file. */
	PairList<String, CounterSet<Term>> getBagsOfWordsOfFile(String uniformPath) throws StorageException {
		// The trailing slash keeps the prefix from matching other files: "a/B.java/" does not
		// match "a/B.javax/test".
		return delegate.getEntriesStartingWith(uniformPath + "/");
	}

	/** Stores the bag of words of the path; {@code null} removes it. */
	void setBagOfWords(String path, CounterSet<Term> bag) throws StorageException {
		delegate.setValue(path, bag);
	}
}
