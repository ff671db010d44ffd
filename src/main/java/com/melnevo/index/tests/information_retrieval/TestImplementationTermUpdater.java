package com.melnevo.index.tests.information_retrieval;

import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.tests.information_retrieval.data.Term;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.util.StorageStringAbbreviator;
import org.conqat.lib.commons.collections.CounterSet;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.region.OffsetBasedRegion;

/**
 * Indexes the test implementations of a test-code file at a commit: each method of the file is a test implementation
 * {@code <file>/<method>} whose bag of words is the content of the method and its context in the file
 * ({@link TokenTermExtractor}); the bags go to the {@link PathTermFrequencyIndex} and {@link TermPathFrequencyIndex},
 * the words to the project's abbreviations, and the implementations to the {@link TestLinksIndex}. The previous
 * implementations of the file are removed first.
 */
public class TestImplementationTermUpdater {

	/** The bags of words by path at the commit. */
	private final PathTermFrequencyIndex pathTermIndex;

	/** The paths by term at the commit. */
	private final TermPathFrequencyIndex termPathIndex;

	/** The test implementations by test name at the commit. */
	private final TestLinksIndex testLinksIndex;

	/** The project's abbreviations. */
	private final StorageStringAbbreviator abbreviator;

	/** Constructor. */
	public TestImplementationTermUpdater(PathTermFrequencyIndex pathTermIndex, TermPathFrequencyIndex termPathIndex,
			TestLinksIndex testLinksIndex, StorageStringAbbreviator abbreviator) {
		this.pathTermIndex = pathTermIndex;
		this.termPathIndex = termPathIndex;
		this.testLinksIndex = testLinksIndex;
		this.abbreviator = abbreviator;
	}

	/** Indexes the test implementations of the file. */
	public void update(TokenElementInfo element) throws StorageException {
		// Removing first clears methods deleted or renamed since the previous version; otherwise
		// their paths would stay in all three indexes.
		remove(element.getUniformPath());
		for (ShallowEntity method : ShallowEntityTraversalUtils
				.listMethodsNonRecursive(element.getShallowEntitiesWithoutPreprocessorTokens())) {
			// Content words of the method joined with the identifiers of its context, i.e. those
			// before the method and outside every method.
			CounterSet<String> words = new CounterSet<>(TokenTermExtractor.extractContentAsList(method.includedTokens()))
					.newJoinedWith(TokenTermExtractor.getContextBagOfWords(element,
							new OffsetBasedRegion(method.getStartOffset(), method.getEndOffset())));
			List<Term> terms = new ArrayList<>();
			for (String word : words.getKeys()) {
				// One term per occurrence, so the bag keeps each word's count; words go through
				// the project's abbreviator.
				terms.addAll(Collections.nCopies(words.getValue(word), new Term(abbreviator.abbreviate(word))));
			}
			String path = element.getUniformPath() + "/" + method.getName();
			CounterSet<Term> bag = new CounterSet<>(terms);
			pathTermIndex.setBagOfWords(path, bag);
			termPathIndex.setOccurrences(path, bag, false);
			testLinksIndex.addTestImplementation(path);
		}
	}

	/** Removes the test implementations of the file. */
	public void remove(String uniformPath) throws StorageException {
		// The stored bags are read first because they name the term keys to clear in the term-path
		// index.
		PairList<String, CounterSet<Term>> previous = pathTermIndex.getBagsOfWordsOfFile(uniformPath);
		for (int i = 0; i < previous.size(); i++) {
			// The old bag read above still drives the term-path removal on the next line.
			pathTermIndex.setBagOfWords(previous.getFirst(i), null);
			termPathIndex.setOccurrences(previous.getFirst(i), previous.getSecond(i), true);
			testLinksIndex.removeTestImplementation(previous.getFirst(i));
		}
	}
}
