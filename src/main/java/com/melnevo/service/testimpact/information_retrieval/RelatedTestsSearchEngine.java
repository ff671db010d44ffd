/*
 * Ranks test implementations by how well their terms match a bag of query terms, reading every
 * index at one commit through the shared storage context. extractMethodsInContextsBagOfTerms
 * builds that bag from changed methods, using each method's own tokens plus its surrounding file
 * context. queryTestsRelatedTo then picks the implementations to rank and computes corpus
 * statistics over that set. It scores each implementation's bag with the chosen operator and
 * returns the positive scores, best first.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.information_retrieval.PathTermFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TermPathFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TokenTermExtractor;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.index.tests.information_retrieval.data.TermFrequencies;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.information_retrieval.scoring.EScoringOperator;
import com.melnevo.service.testimpact.information_retrieval.scoring.IScoringOperator;
import com.melnevo.service.testimpact.information_retrieval.scoring.ScoringOperatorFactory;
import com.melnevo.service.tests.TestQueryUtils;

import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.engine.persistence.store.util.StorageStringAbbreviator;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.CounterSet;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.conqat.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * Ranks the indexed test implementations of a project by how their terms relate to a bag of query terms, with the
 * term indexes at a commit (as the related-test search routes do).
 */
public class RelatedTestsSearchEngine {

	/** The storage and user of the search. */
	private final IStorageQueryContext context;

	/** Constructor. */
	public RelatedTestsSearchEngine(IStorageQueryContext context) {
		this.context = context;
	}

	/**
	 * Returns the abbreviated terms of the methods at the commit: the terms of each method's tokens and of its
	 * context in its file (files without tokens at the commit are skipped).
	 */
	public CounterSet<Term> extractMethodsInContextsBagOfTerms(Set<MethodLocation> methods, CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption atCommit = HistoryAccessOption.readCommit(commit);
		// Each distinct file is fetched once, in one call, even when several methods share it.
		Map<String, TokenElementInfo> tokenElements = TokenElementIndex
				.open(context.getProjectStorageSystem(), atCommit).getTokenElementsByUniformPath(methods.stream()
						.map(method -> method.getUniformPath().toStringAsMigrationFrontier()).distinct().toList());
		CounterSet<String> words = new CounterSet<>();
		for (MethodLocation method : methods) {
			TokenElementInfo file = tokenElements.get(method.getUniformPath().toStringAsMigrationFrontier());
			if (file != null) {
				// The method's token terms and its context terms are joined into the running bag,
				// which is reassigned, so counts accumulate across all methods.
				words = words.newJoinedWith(
						new CounterSet<>(TokenTermExtractor.extractContentAsList(TokenStreamUtils.getTokensBetween(
								file.getRawTokens(), method.getRegion().getStart(), method.getRegion().getEnd()))),
						TokenTermExtractor.getContextBagOfWords(file, method.getRegion()));
			}
		}
		// Converts the plain words into the terms stored in the path term index, so they can be
		// compared with the test implementations' bags.
		return context.openProjectIndex(PathTermFrequencyIndex.class, atCommit).abbreviateToBagOfWords(words);
	}

	/**
	 * Returns the test implementations (of the given tests, or else of the tests the test query selects at the
	 * commit) scored positively for the query terms, best first, at most {@code limit}; the count is that of all
	 * positively scored ones.
	 */
	public RelatedTestsResult queryTestsRelatedTo(CommitDescriptor commit, CounterSet<Term> queryTerms,
			@Nullable String testQuery, boolean onlyWithCoverage, @Nullable List<UniformPath> testsToRank,
			EScoringOperator scoringOperator, int limit) throws StorageException {
		HistoryAccessOption atCommit = HistoryAccessOption.readCommit(commit);
		// True only when nothing narrows the selection (no explicit list, an empty or null query,
		// no coverage filter); corpus statistics then span every indexed path.
		boolean allTests = testsToRank == null && (testQuery == null || testQuery.isEmpty()) && !onlyWithCoverage;
		if (testsToRank == null) {
			List<String> tests = CollectionUtils.map(
					TestQueryUtils.getTestHistoryEntries(testQuery, onlyWithCoverage, false, commit, context),
					TestHistoryEntry::getUniformPath);
			// Tests without an implementation are dropped, and duplicates are removed because
			// several tests can share one implementation.
			testsToRank = context.openProjectIndex(TestLinksIndex.class, atCommit).getTestLinks(tests, false).stream()
					.map(TestLinks::getTestImplementation).filter(Objects::nonNull).distinct()
					.map(UniformPathCompatibilityUtil::convert).toList();
		}
		PathTermFrequencyIndex pathTermIndex = context.openProjectIndex(PathTermFrequencyIndex.class, atCommit);
		// A null set makes the average length and the document counts cover all indexed paths
		// instead of only the ranked ones.
		Set<UniformPath> paths = allTests ? null : Set.copyOf(testsToRank);
		double averageLength = pathTermIndex.getAverageTermInstanceCount(paths);
		CounterSet<Term> documentCounts = context.openProjectIndex(TermPathFrequencyIndex.class, atCommit)
				.getNumberOfPathsIncludingTerms(queryTerms.getKeys(), paths);
		// The document count is always the number of ranked implementations, even when the other
		// statistics span all paths.
		int documents = testsToRank.size();
		IScoringOperator operator = ScoringOperatorFactory.createScoringOperator(scoringOperator,
				new ITfIdfGroundTruth() {
					@Override
					public int totalNumberOfDocuments() {
						return documents;
					}

					@Override
					public int getNumberOfDocumentsContaining(Term term) {
						return documentCounts.getValue(term);
					}

					@Override
					public double getAverageDocumentLength() {
						return averageLength;
					}
				}, queryTerms, true);
		List<CounterSet<Term>> bags = pathTermIndex.getBagsOfWords(testsToRank);
		StorageStringAbbreviator abbreviator = new StorageStringAbbreviator(
				context.getProjectStorageSystem().getAbbreviator());
		List<TestMatchingScore> scored = new ArrayList<>();
		for (int i = 0; i < testsToRank.size(); i++) {
			// A path with no stored bag scores 0 and is left out of the result.
			CounterSet<Term> bag = bags.get(i) == null ? CounterSet.empty() : bags.get(i);
			double score = operator.score(testsToRank.get(i), queryTerms, bag);
			if (score > 0) {
				// The top terms describe only the score just computed, so they must be read before
				// the next call to score.
				scored.add(new TestMatchingScore(testsToRank.get(i), score,
						TermFrequencies.getExpansionOf(operator.getTopContributingTerms(), abbreviator).toString()));
			}
		}
		// Highest score first.
		scored.sort(Comparator.comparing(TestMatchingScore::score).reversed());
		// The count is taken before the limit, so 250 positive matches with limit 100 yield 100
		// entries and a count of 250. The query terms are turned back into readable words.
		return new RelatedTestsResult(CollectionUtils.limitList(limit, scored), scored.size(),
				pathTermIndex.unabbreviateBagOfWords(queryTerms).getKeys());
	}
}
