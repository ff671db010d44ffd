/*
 * Ranks test implementations by how well their indexed terms match a query bag of words, using
 * information-retrieval scoring. Change-based requests build the query from the methods changed in
 * a baseline delta and/or an issue: the method body tokens plus context words taken from the
 * enclosing file. Requirement requests build it from tokenized free text. Both paths then call
 * computeRelatedTests, which builds document statistics over the candidate tests, scores each test
 * with the chosen operator, sorts by score and truncates to the limit. Candidate tests are test
 * history entries at the end commit, mapped through test links to their implementation paths.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.MethodInfoFilter;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.information_retrieval.PathTermFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TermPathFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TokenTermExtractor;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.index.tests.information_retrieval.data.TermFrequencies;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.testimpact.information_retrieval.scoring.IScoringOperator;
import com.melnevo.service.testimpact.information_retrieval.scoring.ScoringOperatorFactory;
import com.melnevo.service.tests.TestQueryUtils;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedMap;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.StorageIterators;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.engine.persistence.store.util.StorageStringAbbreviator;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.CounterSet;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.conqat.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.eclipse.jgit.util.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * REST endpoint for retrieving test suite for given code changes
 */
@Path("api/projects/{project}/tests/related-to")
public class RelatedTestSearchService extends ApiBase
		implements IRelatedTestSearchService, IRequirementRelatedTestSearchService {

	private static final Logger LOGGER = org.apache.logging.log4j.LogManager.getLogger();

	/**
	 * Every public entry point calls this first, so a disabled toggle yields a 400 before any
	 * index is opened.
	 */
	private static void assertFeatureToggleEnabled() {
		if (!EFeatureToggle.INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			throw new BadRequestException(
					String.format("The service has not been enabled. " +
							"Please set the feature toggle '%s' to true to use the service.",
							EFeatureToggle.INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.getId()
					)
			);
		}
	}

	@Override
	public RelatedTestsResult getRelatedTests(RelatedTestsRequestOptions relatedTestsRequestOptions)
			throws StorageException {
		assertFeatureToggleEnabled();
		// Runs before any index read, so an unprocessed commit is rejected instead of producing a
		// ranking from a stale index state.
		ensureCommitProcessed(relatedTestsRequestOptions);

		// The same history option is used for term indexes, test links and scoring, so query terms
		// and test bags come from one index state.
		HistoryAccessOption endPointInHistory = determineHistoryOption(relatedTestsRequestOptions.endCommit);
		PathTermFrequencyIndex pathTermFrequencyIndex =
				openProjectIndex(PathTermFrequencyIndex.class, endPointInHistory);

		// A null or empty query ranks every test; the flag later makes the statistics use the
		// whole index (null path set) instead of only the candidates.
		boolean considerAllTests = StringUtils.isEmptyOrNull(relatedTestsRequestOptions.query);
		List<UniformPath> testsToRank = queryTestImplementationsToRank(relatedTestsRequestOptions.query,
				relatedTestsRequestOptions.endCommit);
		CounterSet<Term> changeRequestTerms = getChangeRequestTerms(relatedTestsRequestOptions, pathTermFrequencyIndex);

		return computeRelatedTests(testsToRank,
				changeRequestTerms,
				considerAllTests,
				relatedTestsRequestOptions,
				endPointInHistory,
				pathTermFrequencyIndex
		);
	}

	@Override
	public RelatedTestsResult getRequirementRelatedTests(
			RelatedTestsRequestOptionsBase relatedTestsRequestOptions, String requirementText)
			throws StorageException {
		assertFeatureToggleEnabled();

		HistoryAccessOption endPointInHistory = determineHistoryOption(relatedTestsRequestOptions.endCommit);
		PathTermFrequencyIndex pathTermFrequencyIndex =
				openProjectIndex(PathTermFrequencyIndex.class, endPointInHistory);

		boolean considerAllTests = StringUtils.isEmptyOrNull(relatedTestsRequestOptions.query);
		List<UniformPath> testsToRank = queryTestImplementationsToRank(relatedTestsRequestOptions.query,
				relatedTestsRequestOptions.endCommit);

		// Scans the raw text as TEXT; "Request Body" serves as the origin label for the produced
		// tokens.
		List<IToken> textTokens = ScannerUtils.getTokens(requirementText, ELanguage.TEXT, "Request Body");
		CounterSet<Term> requirementTerms = getRequirementTerms(pathTermFrequencyIndex, textTokens);

		return computeRelatedTests(testsToRank,
				requirementTerms,
				considerAllTests,
				relatedTestsRequestOptions,
				endPointInHistory,
				pathTermFrequencyIndex
		);
	}

	/** Search terms extracted from the requirement text tokens. */
	private static CounterSet<Term> getRequirementTerms(PathTermFrequencyIndex pathTermFrequencyIndex,
														List<IToken> textTokens)
			throws StorageException {
		// Keywords become string counts first; abbreviateToBagOfWords then maps them into the Term
		// form used by the index, so they compare with the stored test bags.
		CounterSet<String> counterSet = new CounterSet<>(TokenTermExtractor.extractFromKeywords(textTokens));
		return pathTermFrequencyIndex.abbreviateToBagOfWords(counterSet);

	}

	/**
	 * For each commit group, the TokenElementIndex is opened at that commit, so method regions
	 * recorded there are resolved against the matching file tokens. The per-method bags are folded
	 * into one counter set across all commits.
	 */
	private CounterSet<Term> getChangeRequestTerms(RelatedTestsRequestOptions requestOptions,
												   PathTermFrequencyIndex pathTermFrequencyIndex)
			throws StorageException {
		Map<CommitDescriptor, Collection<MethodLocation>> methodsWithChangesPerCommit =
				identifyChangedMethodLocations(requestOptions);
		CounterSet<String> counterSet = new CounterSet<>();
		for (var entry : methodsWithChangesPerCommit.entrySet()) {
			HistoryAccessOption commitPointInTime = HistoryAccessOption.readCommit(entry.getKey());
			Collection<MethodLocation> methodsWithChanges = entry.getValue();
			// Distinct paths mean each file's token element is fetched once, even when several
			// changed methods live in the same file.
			List<String> uniformPaths = methodsWithChanges.stream()
					.map(methodLocation -> methodLocation.getUniformPath().toStringAsMigrationFrontier())
					.distinct().toList();
			TokenElementIndex tokenElementIndex =
					TokenElementIndex.open(getProjectStorageSystem(), commitPointInTime);
			Map<String, TokenElementInfo> pathToTokenElements =
					tokenElementIndex.getTokenElementsByUniformPath(uniformPaths);

			for (MethodLocation method : methodsWithChanges) {
				TokenElementInfo fileTokenElement =
						pathToTokenElements.get(method.getUniformPath().toStringAsMigrationFrontier());
				// Methods whose file has no token element are logged and skipped, so the query can
				// end up empty if none are found.
				if (fileTokenElement == null) {
					LOGGER.warn("Could not find token element for uniform path {}", method.getUniformPath());
					continue;
				}
				CounterSet<String> methodBagOfWords = getMethodBagOfWords(method, fileTokenElement);
				CounterSet<String> importBagOfWords = TokenTermExtractor.getContextBagOfWords(fileTokenElement,
						method.getRegion());
				// The join result is reassigned, so counterSet holds the combined body and context
				// terms of every method processed so far.
				counterSet = counterSet.newJoinedWith(methodBagOfWords, importBagOfWords);
			}
		}
		return pathTermFrequencyIndex.abbreviateToBagOfWords(counterSet);
	}

	/** Search terms extracted from the method body. */
	private static CounterSet<String> getMethodBagOfWords(MethodLocation method,
														  TokenElementInfo fileTokenElement) {
		// Only the tokens between the start and end of the method region are used, so code outside
		// the method adds nothing to the body terms.
		List<IToken> methodTokens =
				TokenStreamUtils.getTokensBetween(fileTokenElement.getRawTokens(),
						method.getRegion().getStart(),
						method.getRegion().getEnd());
		return new CounterSet<>(TokenTermExtractor.extractContentAsList(methodTokens));
	}

	@Override
	public Response getRelatedTestsCsv(RelatedTestsRequestOptions relatedTestsRequestOptions)
			throws StorageException {
		assertFeatureToggleEnabled();
		// Uses the ensureProcessed flag without the branch-name condition; getRelatedTests then
		// performs its own branch-aware check again.
		ensureCommitIsProcessed(relatedTestsRequestOptions.ensureProcessed, relatedTestsRequestOptions.endCommit);

		// The pattern keeps two decimals without grouping, and the separator is forced to '.' so
		// output does not depend on the default locale: 1234.567 becomes "1234.57" and 0.5 becomes
		// "0.50".
		DecimalFormat decimalFormat = getScoreDecimalFormat();
		RelatedTestsResult relatedTests = getRelatedTests(relatedTestsRequestOptions);
		// Each match becomes one row of path segments, formatted score and explanation under the
		// fixed header; the list is only the already-limited matches.
		return Response.ok(
				IteratorStreaming.createCsvStreamFromStorageIterator(
						new String[]{"Test Path", "Score", "Explanation"},
						match -> new String[]{
								match.uniformPath().getPathSegmentsString(),
								decimalFormat.format(match.score()),
								match.matchExplanation()
						},
						StorageIterators.asStorageIterator(relatedTests.matchingTestImplementations())
				)).build();
	}

	private void ensureCommitProcessed(RelatedTestsRequestOptions relatedTestsRequestOptions) throws StorageException {
		// The processed check applies only when the caller asked for it and the end commit names a
		// branch.
		ensureCommitIsProcessed(relatedTestsRequestOptions.ensureProcessed && relatedTestsRequestOptions.endCommit.getBranchName() != null,
				relatedTestsRequestOptions.endCommit);
	}

	private static DecimalFormat getScoreDecimalFormat() {
		DecimalFormat decimalFormat = new DecimalFormat("###0.00");
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
		return decimalFormat;
	}

	/**
	 * Test history entries at the resolved end commit are mapped to implementation paths through
	 * TestLinks. Links without an implementation are dropped by the nonNull filter, so the result
	 * can be shorter than the history list.
	 */
	private List<UniformPath> queryTestImplementationsToRank(@Nullable String query, UnresolvedCommitDescriptor endCommit)
			throws StorageException {
		org.conqat.engine.index.shared.CommitDescriptor endCommitResolved = resolve(endCommit);
		List<TestHistoryEntry> testHistoryEntries =
				TestQueryUtils.getTestHistoryEntries(query, false, false, endCommitResolved, serviceInfo);
		List<String> uniformPathStrings =
				CollectionUtils.map(testHistoryEntries, TestHistoryEntry::getUniformPath);
		TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, determineHistoryOption(endCommit));
		List<TestLinks> pathTestLinks = testLinksIndex.getTestLinks(uniformPathStrings, false);
		return pathTestLinks.stream()
				.map(TestLinks::getTestImplementation)
				.filter(Objects::nonNull)
				.map(UniformPathCompatibilityUtil::convert)
				.toList();
	}

	private RelatedTestsResult computeRelatedTests(List<UniformPath> testsToRank,
												   CounterSet<Term> relevantSearchTerms,
												   boolean considerAllTests,
												   RelatedTestsRequestOptionsBase relatedTestsRequestOptions,
												   HistoryAccessOption endPointInHistory,
												   PathTermFrequencyIndex pathTermFrequencyIndex)
			throws StorageException {
		// The ground truth and the scoring operator are built from the same candidate list and
		// query terms, so the document counts match the tests being scored.
		ITfIdfGroundTruth groundTruth =
				getTestInformationRetriever(testsToRank, endPointInHistory, considerAllTests, relevantSearchTerms);
		IScoringOperator scoringOperator = ScoringOperatorFactory.createScoringOperator(
				relatedTestsRequestOptions.scoringOperator,
				groundTruth, relevantSearchTerms, relatedTestsRequestOptions.provideTopContributingTerms);
		List<TestMatchingScore> scored =
				scoreTestsForChangeRequest(testsToRank, relevantSearchTerms, endPointInHistory, scoringOperator);
		// The sort comes before limiting so the highest scores survive the truncation.
		scored.sort(Comparator.comparing(TestMatchingScore::score).reversed());

		CounterSet<String> queryTerms =
				pathTermFrequencyIndex.unabbreviateBagOfWords(relevantSearchTerms);
		// The reported total is scored.size(), which counts every positively scored test before
		// the limit is applied.
		List<TestMatchingScore> scoredLimited = CollectionUtils.limitList(relatedTestsRequestOptions.limit, scored);

		// The query terms are turned back from abbreviated Terms into strings so the response
		// shows readable words.
		return new RelatedTestsResult(scoredLimited, scored.size(), queryTerms.getKeys());
	}

	/**
	 * Bags are fetched in one batch and taken by index, so bag i belongs to path i. A missing bag
	 * is scored as empty instead of failing. Only tests with a score above zero are kept.
	 */
	private List<TestMatchingScore> scoreTestsForChangeRequest(List<UniformPath> testImplementationPaths,
															   CounterSet<Term> changeRequestTerms,
															   HistoryAccessOption historyOptions,
															   IScoringOperator scoringOperator)
			throws StorageException {
		List<@Nullable CounterSet<Term>> testBagsOfWords = getBagsOfWords(testImplementationPaths, historyOptions);

		List<TestMatchingScore> result = new ArrayList<>();
		for (int i = 0; i < testImplementationPaths.size(); i++) {
			UniformPath testPath = testImplementationPaths.get(i);
			CounterSet<Term> testBag = testBagsOfWords.get(i);
			if (testBag == null) {
				testBag = CounterSet.empty();
			}
			double score = scoringOperator.score(testPath, changeRequestTerms, testBag);
			// This takes no arguments, so it is read right after score for this test, before the
			// next test is scored.
			SequencedMap<Term, Double> topContributors = scoringOperator.getTopContributingTerms();
			if (score > 0) {
				result.add(
						new TestMatchingScore(
								testPath,
								score,
								TermFrequencies.getExpansionOf(topContributors,
										new StorageStringAbbreviator(getProjectStorageSystem().getAbbreviator()))
										.toString()
						)
				);
			}
		}
		return result;
	}

	private List<@Nullable CounterSet<Term>> getBagsOfWords(
			List<UniformPath> testImplementationPaths,
			HistoryAccessOption historyOptions
	) throws StorageException {
		PathTermFrequencyIndex pathTermFrequencyIndex = openProjectIndex(PathTermFrequencyIndex.class, historyOptions);
		return pathTermFrequencyIndex.getBagsOfWords(testImplementationPaths);
	}

	/**
	 * Builds corpus statistics for the scoring operator. The document count is always the
	 * candidate list size. The document frequencies and the average length come from the indexes,
	 * restricted to the candidates unless all tests are considered. Example: with 10 candidates
	 * and a query term found in 3 of them, the operator sees 10 documents and 3 containing that
	 * term.
	 */
	private ITfIdfGroundTruth getTestInformationRetriever(
			List<UniformPath> testImplementationPaths,
			HistoryAccessOption historyOptions,
			boolean consideringAllTests,
			CounterSet<Term> changeRequestTerms
	) throws StorageException {
		TermPathFrequencyIndex termPathFrequencyIndex =
				openProjectIndex(TermPathFrequencyIndex.class, historyOptions);
		PathTermFrequencyIndex pathTermFrequencyIndex =
				openProjectIndex(PathTermFrequencyIndex.class, historyOptions);
		// null if all tests are considered
		Set<UniformPath> testImplementationPathSet =
				consideringAllTests ? null : Set.copyOf(testImplementationPaths);
		double averageDocumentLength =
				pathTermFrequencyIndex.getAverageTermInstanceCount(testImplementationPathSet);
		// Document frequencies are fetched only for the query terms, since those are the only
		// terms the operator asks about.
		CounterSet<Term> numberOfPathsIncludingTerm =
				termPathFrequencyIndex.getNumberOfPathsIncludingTerms(changeRequestTerms.getKeys(),
						testImplementationPathSet
				);
		return new ITfIdfGroundTruth() {
			@Override
			public int totalNumberOfDocuments() {
				return testImplementationPaths.size();
			}

			@Override
			public int getNumberOfDocumentsContaining(Term term) {
				return numberOfPathsIncludingTerm.getValue(term);
			}

			@Override
			public double getAverageDocumentLength() {
				return averageDocumentLength;
			}
		};
	}

	/**
	 * Groups changed methods by the commit at which their tokens must be read. The baseline delta
	 * goes under the resolved end commit, and issue changes go under the issue's last commit, or
	 * the end commit if the issue has no mapped commits. When both land on the same commit, the
	 * LinkedHashSet merges duplicate locations; the LinkedHashMap keeps the baseline group first.
	 */
	private Map<CommitDescriptor, Collection<MethodLocation>> identifyChangedMethodLocations(
			RelatedTestsRequestOptions requestOptions
	) throws StorageException {
		Map<CommitDescriptor, Collection<MethodLocation>> result = new LinkedHashMap<>();
		if (requestOptions.baselineCommit != null) {
			CommitDescriptor endCommit = resolve(requestOptions.endCommit);
			Collection<MethodLocation> branchLocations = result.computeIfAbsent(endCommit, branchName -> new LinkedHashSet<>());
			branchLocations.addAll(
					identifyChangedMethodLocationsForBaseline(requestOptions.baselineCommit, requestOptions.endCommit)
			);
		}

		if (requestOptions.issueId != null) {
			Pair<CommitDescriptor, Collection<MethodLocation>> issueChanges =
					identifyChangedMethodLocationsForIssue(MelnevoIssueId.fromInternalId(requestOptions.issueId),
							requestOptions.endCommit);
			result.computeIfAbsent(issueChanges.getFirst(), commit -> new LinkedHashSet<>())
					.addAll(issueChanges.getSecond());
		}
		return result;
	}

	/**
	 * Preloads the commit mapping for this single issue; an issue without mapped commits yields an
	 * empty list keyed on the end commit. Otherwise a churn assessment is run up to the end commit
	 * timestamp on the branch of the issue's last commit. The locations are keyed to that last
	 * commit so their tokens are read where the change was made.
	 */
	private Pair<CommitDescriptor, Collection<MethodLocation>> identifyChangedMethodLocationsForIssue(
			MelnevoIssueId issueId, UnresolvedCommitDescriptor endCommit
	) throws StorageException {
		var resolvedEndCommit = resolve(endCommit);
		RepositoryCommitIssueMappingIndexCache mappingIndexCache =
				TgaRequestUtils.createAndPreloadIssueMappingCache(List.of(issueId),
						serviceInfo.getProjectStorageSystem()
				);
		FirstLastCommit issueFirstAndLastCommit = mappingIndexCache.getValue(issueId);
		if (issueFirstAndLastCommit == null) {
			return Pair.createPair(resolvedEndCommit, List.of());
		}
		CommitDescriptor lastIssueCommit = issueFirstAndLastCommit.lastCommit;
		IssueTgaParameters tgaParams = new IssueTgaParameters(
				false,
				lastIssueCommit.getBranchName(),
				false
		);

		TgaIssueRequest tgaIssueRequest = TgaIssueRequest.createRequest(issueId,
				TgaCoverageSourceQueryParameters.NO_PARTITIONS,
				tgaParams,
				ETgaAssessmentType.CHURN,
				resolvedEndCommit.getTimestamp(),
				serviceInfo.getPrimaryPublicId(),
				getIndexLayer(),
				mappingIndexCache
		);
		List<AssessedTgaData.AssessedMethodData> changedMethods = tgaIssueRequest
				.fetchAndAssessData(MethodInfoFilter.INCLUDE_NON_TRIVIAL_AND_TESTS).getChangedMethods(false);
		return Pair.createPair(lastIssueCommit,
				changedMethods.stream().map(AssessedTgaData.AssessedMethodData::getLocation).toList());
	}

	/**
	 * Runs a churn assessment over the interval between the baseline and the resolved end commit,
	 * with empty coverage source parameters. It returns the locations of the changed methods,
	 * which are later read at the end commit.
	 */
	private Collection<MethodLocation> identifyChangedMethodLocationsForBaseline(
			UnresolvedCommitDescriptor baselineCommit,
			UnresolvedCommitDescriptor endCommit) throws StorageException {
		TgaCoverageSourceQueryParameters coverageSource =
				new TgaCoverageSourceQueryParameters(Set.of(), List.of(), false);
		// The constructor takes the end commit first and the baseline second.
		TimeIntervalBasedServiceQueryOptions timeInterval =
				new TimeIntervalBasedServiceQueryOptions(endCommit, baselineCommit);
		TgaRequestQueryOptions tgaParams = new TgaRequestQueryOptions();
		CommitDescriptor resolvedEndCommit = resolve(endCommit);
		TgaPathRequest tgaPathRequest = TgaPathRequest.createRequest(resolvedEndCommit,
				coverageSource,
				timeInterval,
				tgaParams,
				ETgaAssessmentType.CHURN,
				getIndexLayer(),
				serviceInfo.getPrimaryPublicId()
		);
		List<AssessedTgaData.AssessedMethodData> changedMethods = tgaPathRequest
				.fetchAndAssessData(MethodInfoFilter.INCLUDE_NON_TRIVIAL_AND_TESTS).getChangedMethods(false);
		return changedMethods.stream().map(AssessedTgaData.AssessedMethodData::getLocation).toList();
	}

}
