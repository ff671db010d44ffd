package com.melnevo.service.testgap.prioritization;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.structure.CyclomaticComplexityAnalyzer;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.service.testgap.method_history.MethodPredecessorUtils;
import com.melnevo.service.testgap.prioritization.metrics.MetricComputationContext;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.engine.resource.text.filter.util.StringOffsetTransformer;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.region.OffsetBasedRegion;
import org.jspecify.annotations.Nullable;

/**
 * Collects per-method input data for metric computation. Each input carries two versions of a method: the current
 * version at HEAD and a reference version that lies in the past. The reference version is the version that existed at
 * the later of the baseline timestamp and the method's last test execution.
 *
 * <p>
 * For methods marked as {@link ETestGapState#UNTESTED_ADDITION} no reference version is computed because the method did
 * not exist before. In that case {@link ReferenceData#EMPTY} is used and the reference values stay empty.
 *
 * <p>
 * Per-method in-memory AST extraction happens here.
 */
class SharedInputDataCollector {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Reference data for a single method — maps to either the past version or is a default.
	 */
	private record ReferenceData(@Nullable TokenElementInfo tokenElementInfo, @Nullable MethodLocation referenceLocation) {

		static final ReferenceData EMPTY = new ReferenceData(null, null);
	}

	/**
	 * Collects input data for all methods. Opens TokenElementIndex at HEAD and at individual reference commits.
	 */
	static List<MethodPrioritizationInputData> collect(List<AssessedMethodData> methods,
			MetricComputationContext context) throws StorageException {
		CommitResolvingStorageSystem storage = context.indexLayer().openProjectStorageSystem(context.projectId());

		// Open TokenElementIndex at HEAD for current method content (used for all methods)
		TokenElementIndex currentIndex = TokenElementIndex.open(storage,
				HistoryAccessOption.readCommit(context.commit()));

		// Batch-load current TokenElementInfo for all files at once
		List<String> distinctCurrentPaths = methods.stream().map(m -> m.getLocation().getUniformPath().toString())
				.distinct().toList();
		// Looks up each file only once, even when several methods share it, so the size of this
		// map can be compared against the number of distinct paths below.
		Map<String, TokenElementInfo> currentElements = currentIndex.getTokenElementsByUniformPath(
				distinctCurrentPaths);

		// Verify all method paths resolved to TokenElementInfo
		if (currentElements.size() != distinctCurrentPaths.size()) {
			// A missing file is logged but does not abort collection. Methods in that file still
			// get an entry, just with empty current content and zero complexity.
			LOGGER.error("Failed to load all TokenElements for {}/{} method paths. Missing elements: {}",
					currentElements.size(), distinctCurrentPaths.size(),
					CollectionUtils.differenceSet(distinctCurrentPaths, currentElements.keySet()));
		}

		// Batch-resolve MethodInfo at HEAD for all methods at once
		Map<MethodLocation, AssociatedMethodInfo> methodInfosByLocation = batchFetchMethodInfos(methods, storage,
				context);

		// Results keep the order of the input methods, one entry per method, so callers can match
		// them by index.
		List<MethodPrioritizationInputData> results = new ArrayList<>(methods.size());

		for (AssessedMethodData method : methods) {
			// Each non-new method may open its own TokenElementIndex at its reference commit. The
			// cost therefore grows with the number of methods, not the number of files.
			ReferenceData referenceData = resolveReferenceData(method, methodInfosByLocation, storage, context);
			results.add(collectForMethod(method, currentElements, referenceData));
		}

		return results;
	}

	/**
	 * Batch-fetches {@link AssociatedMethodInfo} at HEAD for all non-new methods in a single
	 * {@link MethodInfoIndex#getAssociatedMethodInfosForExactPathsAndRegions} call. Only the HEAD version is retrieved
	 * here; predecessor chain traversal uses storage as normal.
	 */
	private static Map<MethodLocation, AssociatedMethodInfo> batchFetchMethodInfos(List<AssessedMethodData> methods,
			CommitResolvingStorageSystem storage, MetricComputationContext context) throws StorageException {
		// Untested additions have no predecessor, so they are left out of the batch lookup.
		// resolveReferenceData returns EMPTY for them before it ever consults the map.
		List<MethodLocation> nonNewMethodLocations = methods.stream()
				.filter(m -> m.getTestGapState() != ETestGapState.UNTESTED_ADDITION)
				.map(AssessedMethodData::getLocation).toList();
		// If every method is an untested addition, the method index is never opened.
		if (nonNewMethodLocations.isEmpty()) {
			return Map.of();
		}

		MethodInfoIndex methodInfoIndex = storage.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readCommit(context.commit()));

		Map<MethodLocation, AssociatedMethodInfo> result = new HashMap<>();

		try {
			Set<AssociatedMethodInfo> methodInfos = methodInfoIndex.getAssociatedMethodInfosForExactPathsAndRegions(
					nonNewMethodLocations, true);
			for (AssociatedMethodInfo info : methodInfos) {
				// Keyed by the location stored in the index. Lookups by an assessed method's
				// location only hit when both locations compare equal.
				result.put(info.getLocation(), info);
			}
		} catch (StorageException e) {
			// The failure is swallowed on purpose. An empty map makes every method fall back to
			// EMPTY reference data instead of failing the whole collection.
			LOGGER.error("Failed to batch-load MethodInfos at HEAD; reference resolution will be skipped for all methods", e);
		}

		return result;
	}

	/**
	 * Resolves reference data for a single method: returns {@link ReferenceData#EMPTY} for
	 * {@link ETestGapState#UNTESTED_ADDITION} methods (they have no previous version), otherwise delegates to
	 * {@link #getReferenceVersion}.
	 */
	private static ReferenceData resolveReferenceData(AssessedMethodData method,
			Map<MethodLocation, AssociatedMethodInfo> methodInfosByLocation, CommitResolvingStorageSystem storage,
			MetricComputationContext context) throws StorageException {
		if (method.getTestGapState() == ETestGapState.UNTESTED_ADDITION) {
			return ReferenceData.EMPTY;
		}
		AssociatedMethodInfo methodInfo = methodInfosByLocation.get(method.getLocation());
		if (methodInfo == null) {
			LOGGER.warn("No MethodInfo found for {} — skipping reference resolution", method.getLocation().getUniformPath());
			return ReferenceData.EMPTY;
		}
		// The reference point is the later of baseline and last test execution. For example,
		// baseline 1000 and last test 1500 give threshold 1500. A method never tested (timestamp
		// 0) uses the baseline.
		long threshold = Math.max(context.baselineTimestamp(), method.getLastTestTimestamp());
		List<MethodPredecessorUtils.PredecessorChainEntry> chain = MethodPredecessorUtils.collectPredecessorChain(methodInfo,
				storage, threshold);
		AssociatedMethodInfo referenceInfo = getReferenceVersion(chain, threshold);
		if (referenceInfo == null) {
			return ReferenceData.EMPTY;
		}
		MethodLocation referenceLocation = referenceInfo.getLocation();
		TokenElementIndex referenceIndex = TokenElementIndex.open(storage,
				HistoryAccessOption.readCommit(referenceInfo.getLastInfoUpdateCommit()));
		// Reads the file at the commit where the reference MethodInfo was last updated, so the
		// offsets in referenceLocation match this text.
		TokenElementInfo referenceElement = referenceIndex.getTokenElement(referenceLocation.getUniformPath());
		return new ReferenceData(referenceElement, referenceLocation);
	}

	/**
	 * Returns the last entry of the predecessor chain if its commit is at or before the given threshold timestamp, or
	 * {@code null} if the chain is empty or its last entry is newer than the threshold.
	 */
	private static @Nullable AssociatedMethodInfo getReferenceVersion(
			List<MethodPredecessorUtils.PredecessorChainEntry> predecessorChain, long threshold) {
		if (predecessorChain.isEmpty()) {
			return null;
		}
		// The last entry is the oldest version in the chain
		AssociatedMethodInfo last = predecessorChain.getLast().methodInfo();
		// Inclusive comparison: a version updated exactly at the threshold still counts as the
		// reference.
		if (last.getLastInfoUpdateCommit().getTimestamp() <= threshold) {
			return last;
		}
		return null;
	}

	private static MethodPrioritizationInputData collectForMethod(AssessedMethodData method,
			Map<String, TokenElementInfo> currentElements, ReferenceData referenceData) {

		String uniformPath = method.getLocation().getUniformPath().toString();
		var rawRegion = method.getLocation().getRegion();

		// Extract current method content and complexity from TokenElementInfo (structural)
		String currentMethodContent = "";
		// When the file or the method entity cannot be found, content stays empty and complexity
		// stays 0. These defaults are not distinguishable from a real empty method.
		int currentComplexity = 0;

		TokenElementInfo currentElement = currentElements.get(uniformPath);
		if (currentElement == null) {
			LOGGER.warn("File not found in TokenElementIndex for current version: {}", uniformPath);
		} else {
			ExtractedMethod current = extractMethod(currentElement,
					new StringOffsetTransformer(currentElement.getFilterDeletions()), rawRegion, uniformPath);
			if (current != null) {
				currentMethodContent = current.content();
				currentComplexity = current.complexity();
			}
		}

		// Extract past method content and complexity from reference data (structural)
		String pastMethodContent = "";
		int pastComplexity = 0;
		int pastMethodLoc = 0;
		OffsetBasedRegion pastMethodRegion = null;

		// The state check repeats the guard in resolveReferenceData, so EMPTY data or a non-new
		// state alone never leads to extraction.
		if (method.getTestGapState() != ETestGapState.UNTESTED_ADDITION && referenceData.referenceLocation() != null
				&& referenceData.tokenElementInfo() != null) {
			MethodLocation referenceLocation = referenceData.referenceLocation();
			TokenElementInfo pastElement = referenceData.tokenElementInfo();
			StringOffsetTransformer pastTransformer = new StringOffsetTransformer(pastElement.getFilterDeletions());

			ExtractedMethod past = extractMethod(pastElement, pastTransformer, referenceLocation.getRegion(),
					referenceLocation.getUniformPath().toString());
			if (past != null) {
				pastMethodContent = past.content();
				pastComplexity = past.complexity();
				// Reference method region in unfiltered offsets
				int unfilteredStart = pastTransformer.getUnfilteredOffset(past.entity().getStartOffset());
				int unfilteredEnd = pastTransformer.getUnfilteredOffset(past.entity().getEndOffset());
				pastMethodRegion = new OffsetBasedRegion(unfilteredStart, unfilteredEnd);

				// Reference method LOC
				pastMethodLoc = past.entity().getEndLine() - past.entity().getStartLine() + 1;
			}
		}

		return new MethodPrioritizationInputData(currentMethodContent, pastMethodContent, currentComplexity,
				pastComplexity, pastMethodLoc, pastMethodRegion);
	}

	/**
	 * Extracts the method entity, content, and complexity from a parsed file at the given region. Returns null if the
	 * method entity cannot be resolved.
	 */
	private static @Nullable ExtractedMethod extractMethod(TokenElementInfo element, StringOffsetTransformer transformer,
			org.conqat.lib.commons.region.OffsetBasedRegion rawRegion, String logContext) {
		ShallowEntity entity = findMethodEntityByOffset(element, transformer, rawRegion);
		if (entity == null) {
			LOGGER.warn("Method entity not found in AST for {} at region [{}, {}]", logContext, rawRegion.getStart(),
					rawRegion.getEnd());
			return null;
		}
		String content = extractFilteredMethodContent(element, entity);
		int complexity = CyclomaticComplexityAnalyzer.computeComplexityForMethod(entity);
		return new ExtractedMethod(content, complexity, entity);
	}

	/**
	 * Bundles extracted method data needed by callers for further region computation.
	 */
	private record ExtractedMethod(String content, int complexity, ShallowEntity entity) {
	}

	/**
	 * Extracts the method content from the filtered text using the entity's filtered start and end offsets.
	 */
	private static String extractFilteredMethodContent(TokenElementInfo element, ShallowEntity entity) {
		String filteredText = element.getFilteredText();
		// The entity's end offset is inclusive, hence the +1. The cap at the text length prevents
		// an out-of-range substring when the entity ends on the last character.
		return filteredText.substring(entity.getStartOffset(), Math.min(entity.getEndOffset() + 1, filteredText.length()));
	}

	private static @Nullable ShallowEntity findMethodEntityByOffset(TokenElementInfo element,
			StringOffsetTransformer transformer, org.conqat.lib.commons.region.OffsetBasedRegion rawRegion) {

		// Without a parsed entity list, no method can be located, and the caller logs a warning.
		UnmodifiableList<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			return null;
		}
		// Region starts come in raw offsets, while entity offsets are filtered. Both must be in
		// the same space before they can be compared.
		int filteredStart = transformer.getFilteredOffset(rawRegion.getStart());

		// Only top-level methods are considered, not methods nested inside other methods.
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listMethodsNonRecursive(entities);

		ShallowEntity closest = null;
		int closestDistance = Integer.MAX_VALUE;
		for (ShallowEntity method : methods) {
			int distance = Math.abs(method.getStartOffset() - filteredStart);
			// An exact match ends the search early. Otherwise the first method with the smallest
			// distance wins ties.
			if (distance == 0) {
				return method;
			}
			if (distance < closestDistance) {
				closestDistance = distance;
				closest = method;
			}
		}

		// Accept the closest method if its start offset differs by at most 1
		if (closest != null && closestDistance <= 1) {
			return closest;
		}

		return null;
	}
}
