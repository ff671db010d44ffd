/*
 * Exposes a REST endpoint that asks a named AI engine to rewrite the code element containing a
 * finding, and returns a trimmed before/after view with a line diff. The handler looks up the
 * tracked finding and its enclosing token element at the requested commit. It rejects findings
 * without a text region and clone findings, then passes the finding, the element and the finding
 * type description to the resolution engine, whose completions go through the injected provider.
 * trimAndConvertResolution then cuts both versions down to the changed region plus surrounding
 * lines and packs them into a FindingResolutionResult.
 */
package com.melnevo.service.ai;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsDescriptionOverrideCache;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.ai.findings.AiFindingResolutionEngine;
import com.melnevo.index.ai.findings.EAiFindingResolutionPromptGenerator;
import com.melnevo.index.ai.findings.FindingResolutionException;
import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.Tags;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.FindingTypeDescriptorService;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.resource.TokenElementServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.cache.SynchronizedCacheAccess;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.diff.DiffDescription;
import org.conqat.lib.commons.diff.LineBasedDiffer;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provides AI capabilities to resolve findings
 */
@Path("api/projects/{project}/ai/{engine}/findings/{id}")
public class FindingAiService extends ApiBase {

	/**
	 * Sets how many unchanged lines are kept around the edit. Because the start is computed from
	 * prefixLength - 1, up to eight identical lines appear before the first change and up to seven
	 * after the last.
	 */
	private final static int CONTEXT_LINES = 7;

	/**
	 * Receives every completion request of the resolution engine, together with the engine name
	 * taken from the path.
	 */
	@Inject
	private IAiEngineProvider aiEngineProvider;

	@GET
	@Operation(summary = "Get an AI generated finding resolution suggestion", description = "Retrieves the AI generated resolution for a finding.", tags = {
			Tags.FINDINGS, Tags.AI })
	@Path("resolution")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingResolutionResult getAiFindingResolution(
			@Parameter(description = "The name of the configured AI engine to use.") @PathParam("engine") String engine,
			@Parameter(description = "The id of the finding to find a resolution for.") @PathParam("id") String findingId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam(value = "t") UnresolvedCommitDescriptor commit)
			throws StorageException, ServiceCallException {

		// Lookups run in this order, so a missing finding gives 404 before the location and group
		// checks can give 400.
		TrackedFinding finding = retrieveTrackedFinding(findingId, commit);
		if (!(finding.getLocation() instanceof TextRegionLocation)) {
			throw new BadRequestException("Method is only supported for findings with text region location!");
		}
		// Compares against the exact group name string, so clone findings fail with 400 even when
		// their location is a text region.
		if (finding.getGroupName().equals("Code Clones")) {
			throw new BadRequestException("This feature is currently not supported for code clone findings.");
		}
		TokenElementInfo element = retrieveTokenElementInfo(commit, finding);
		// Builds a fresh engine for each request. The lambda ignores the monitor argument and
		// forwards the prompt unchanged to the provider with the engine name.
		AiFindingResolutionEngine resolutionEngine = new AiFindingResolutionEngine(
				(prompt, monitor) -> aiEngineProvider.complete(engine, prompt),
				EAiFindingResolutionPromptGenerator.DEFAULT, null);
		try {
			String newElementContent = resolutionEngine.suggestResolution(finding, element,
					getFindingTypeDescription(finding));
			return trimAndConvertResolution(element, newElementContent);
		} catch (FindingResolutionException e) {
			return FindingResolutionResult.error(e.getMessage());
		}
	}

	/**
	 * Tries to trim the old and new element content to the most relevant part for the finding. This makes it easier for
	 * the user to see the important changes, while not affecting the individual lines.
	 */
	@VisibleForTesting
	static @NonNull FindingResolutionResult trimAndConvertResolution(TokenElementInfo element,
			String newElementContent) {
		// Splits both texts into lines and measures the shared leading and trailing runs, each
		// bounded by the shorter list; only the region between them plus context is returned.
		// Example: old a0..a9, and new with a4 replaced by b,c, gives prefixLength 4 and
		// suffixLength 5.
		List<String> oldLines = StringUtils.splitLinesAsList(element.getText());
		List<String> newLines = StringUtils.splitLinesAsList(newElementContent);
		int prefixLength = 0;
		while (prefixLength < Math.min(oldLines.size(), newLines.size())
				&& oldLines.get(prefixLength).equals(newLines.get(prefixLength))) {
			prefixLength++;
		}
		int suffixLength = 0;
		while (suffixLength < Math.min(oldLines.size(), newLines.size())) {
			String oldLine = oldLines.get(oldLines.size() - 1 - suffixLength);
			String newLine = newLines.get(newLines.size() - 1 - suffixLength);
			if (!oldLine.equals(newLine)) {
				break;
			}
			suffixLength++;
		}

		int oldSuffixStartIndex = oldLines.size() - suffixLength;
		int newSuffixStartIndex = newLines.size() - suffixLength;

		// Identical texts of n lines give prefixLength = suffixLength = n and a suffix start of 0,
		// which is below n - 1 for n of two or more, so this returns the error. In the a4 example
		// the suffix starts are 5 and 6, both above 3, so trimming continues.
		if (oldSuffixStartIndex < prefixLength - 1 || newSuffixStartIndex < prefixLength - 1) {
			// nothing changed
			return FindingResolutionResult.error("AI resolution did not find a valid solution");
		}
		// One start index serves both versions because the prefix is identical in both, and it
		// also becomes lineOffset. In the example startIndex is max(0, 4-1-7) = 0 and the end
		// indices clamp to 10 and 11, so both snippets stay whole; with prefixLength 20 the start
		// would be 12.
		int startIndex = Math.max(0, prefixLength - 1 - CONTEXT_LINES);
		int oldEndIndex = Math.min(oldLines.size(), oldSuffixStartIndex + CONTEXT_LINES);
		int newEndIndex = Math.min(newLines.size(), newSuffixStartIndex + CONTEXT_LINES);

		String oldPartialContent = StringUtils.concat(oldLines.subList(startIndex, oldEndIndex), "\n");
		String newPartialContent = StringUtils.concat(newLines.subList(startIndex, newEndIndex), "\n");
		// Computes the diff on the trimmed snippets, so its line positions are relative to
		// startIndex, not to the file.
		DiffDescription diff = new LineBasedDiffer(false).performDiff(oldPartialContent, newPartialContent);
		return new FindingResolutionResult(null, convertToTokenElementInfo(oldPartialContent, element),
				convertToTokenElementInfo(newPartialContent, element), startIndex, diff);
	}

	private @NonNull TrackedFinding retrieveTrackedFinding(String findingId,
			UnresolvedCommitDescriptor commit) throws StorageException {
		// Uses the history option derived from the optional t parameter to select which state of
		// the findings index is read; a null result becomes a 404.
		TrackedFinding finding = openProjectIndex(TrackedFindingsByIdIndex.class, determineHistoryOption(commit))
				.getFinding(findingId);
		if (finding == null) {
			throw new NotFoundException("No finding with id " + findingId + " found!");
		}
		return finding;
	}

	private @NonNull TokenElementInfo retrieveTokenElementInfo(UnresolvedCommitDescriptor commit,
			TrackedFinding finding) throws StorageException {
		// Converts the finding's uniform path to the form the utility takes and reads the element
		// at the same commit as the finding.
		TokenElementInfo element = TokenElementServiceUtils.retrieveElement(
				UniformPathCompatibilityUtil.convert(finding.getLocation().getUniformPath()), getProjectStorageSystem(),
				determineHistoryOption(commit));
		if (element == null) {
			throw new NotFoundException("Referenced element " + finding.getLocation().getUniformPath() + " not found!");
		}
		return element;
	}

	private FindingTypeDescription getFindingTypeDescription(TrackedFinding finding) throws StorageException {
		// Unlike the other lookups, opens the schema index with a null history option instead of
		// the commit's.
		FindingsSchemaIndex findingsSchemaIndex = openProjectIndex(FindingsSchemaIndex.class, null);
		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess = getIndexLayer()
				.getStorageCacheProvider().<FindingsDescriptionOverrideCache>getCacheProvider("__global__")
				.getCacheAccess(FindingsDescriptionOverrideCache.class);
		// The map returned for the single type id can lack that id, so a null description may
		// reach the helper along with the override cache from the "__global__" cache provider.
		FindingTypeDescription findingTypeDescription = findingsSchemaIndex.getFindingTypeDescriptions(
				List.of(finding.getTypeId()), finding.getCodeScopeName()).get(finding.getTypeId());
		return FindingTypeDescriptorService.getFindingTypeDescriptionNullSafe(finding.getTypeId(), findingTypeDescription, cacheAccess);
	}

	private static FormattedTokenElementInfo convertToTokenElementInfo(String newContent, TokenElementInfo element) {
		// Keeps the path, language and language-set flag of the original element, but substitutes
		// the snippet text, empty lists and null for the remaining fields, then wraps the result
		// with an empty set.
		TokenElementInfo elementInfo = new TokenElementInfo(element.getUniformPath(), element.getLanguage(),
				element.getIsFileLanguageSetByUser(), newContent, List.of(), List.of(), List.of(), null);
		return new FormattedTokenElementInfo(elementInfo, Set.of());
	}

	/**
	 * The result of an AI finding resolution.
	 * 
	 * @param error
	 *            An error message when resolution failed. Null otherwise.
	 * @param oldCode
	 *            Version of the code before applying the resolution. Only set if error is null.
	 * @param newCode
	 *            Version of the code after applying the resolution. Only set if error is null.
	 * @param lineOffset
	 *            The line offset of the code snippet to the original file. Only set if error is null.
	 */
	public record FindingResolutionResult(@Nullable String error, @Nullable FormattedTokenElementInfo oldCode,
			@Nullable FormattedTokenElementInfo newCode, int lineOffset, @Nullable DiffDescription diff) {

		/** Creates a result for the case when resolving failed. */
		static FindingResolutionResult error(String message) {
			// Failure results carry only the message: the code fields and diff are null and
			// lineOffset is 0.
			return new FindingResolutionResult(message, null, null, 0, null);
		}

	}
}
