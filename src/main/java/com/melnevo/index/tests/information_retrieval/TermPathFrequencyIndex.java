package com.melnevo.index.tests.information_retrieval;

import com.melnevo.index.tests.information_retrieval.data.Term;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CounterSet;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * For each term, the test implementation paths whose bag of words holds it with its number of occurrences (the
 * inverse of the {@link PathTermFrequencyIndex}), written by the {@link TestImplementationTermUpdater}. The index is
 * historised.
 */
@Index(name = TermPathFrequencyIndex.NAME)
public class TermPathFrequencyIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "test-implementation-term-paths";

	/** The occurrences by {@code <term abbreviation>|<path>}. */
	private final ValueIndex<Integer> delegate;

	/** Constructor. */
	public TermPathFrequencyIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns for each term the number of paths that hold it, counting only the given paths ({@code null}: all).
	 */
	public CounterSet<Term> getNumberOfPathsIncludingTerms(Collection<Term> terms, Set<UniformPath> paths)
			throws StorageException {
		List<Term> occurrences = new ArrayList<>();
		for (Term term : terms) {
			// The '|' ends the abbreviation, so term "ab" does not match the keys of term "abc".
			String prefix = term.abbreviation() + "|";
			for (String key : delegate.getKeysStartingWith(prefix)) {
				// Each key is one path holding the term, so the count is of paths and the stored
				// occurrence numbers are not read. The key's path is parsed back to compare it
				// with the given paths.
				if (paths == null || paths.contains(UniformPath.parse(key.substring(prefix.length())))) {
					occurrences.add(term);
				}
			}
		}
		return new CounterSet<>(occurrences);
	}

	/** Records the occurrences of the terms of the path's bag of words, or removes them. */
	void setOccurrences(String path, CounterSet<Term> bag, boolean remove) throws StorageException {
		for (Term term : bag.getKeys()) {
			// Storing null removes the key. Removal clears only the terms of the given bag, so it
			// must be the bag stored for the path.
			delegate.setValue(term.abbreviation() + "|" + path, remove ? null : bag.getValue(term));
		}
	}
}
