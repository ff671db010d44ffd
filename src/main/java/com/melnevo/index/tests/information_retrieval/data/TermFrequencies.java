package com.melnevo.index.tests.information_retrieval.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.util.StorageStringAbbreviator;

/** Utility methods for weighted terms. */
public class TermFrequencies {

	/** Returns the terms with their weights, in their order, each term expanded to its word. */
	public static Map<String, Double> getExpansionOf(SequencedMap<Term, Double> terms,
			StorageStringAbbreviator abbreviator) throws StorageException {
		// LinkedHashMap keeps the input order; two terms expanding to the same word leave one
		// entry, at the first one's position, with the later weight.
		Map<String, Double> expanded = new LinkedHashMap<>();
		for (Map.Entry<Term, Double> term : terms.entrySet()) {
			expanded.put(abbreviator.expand(term.getKey().abbreviation()), term.getValue());
		}
		return expanded;
	}
}
