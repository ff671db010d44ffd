/*
 * Turns tracked findings on the given branches into ServiceNow export items. The branches are
 * sorted and handed to a retriever, and the results pass through the caller's filters in order.
 * The survivors are then converted one by one. Per-finding data is fetched in bulk before the
 * loop: type descriptions grouped by code scope, due dates, and generic properties. Inside the
 * loop each item gets its description converted from Markdown to text, a severity from its
 * assessment, and a detail link on the first branch it was discovered on.
 */
package com.melnevo.service.servicenow.findings;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsDescriptionOverrideCache;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.utils.MarkdownUtils;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.service.findings.FindingTypeDescriptorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.cache.SynchronizedCacheAccess;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assessment.ETrafficLightColor;
import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Collects all essential information on {@link TrackedFinding}s for the ServiceNow export.
 * <p>
 * Filters can be applied to exclude undesirable elements.
 */
public class ServiceNowFindingsExporter {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The ServerOptionIndex instance of the server configuration. */
	private final ServerOptionIndex serverOptionIndex;
	/** The storage system of the project. */
	private final ProjectStorageSystem projectStorageSystem;
	/** The unique identifier of the project. */
	private final PublicProjectId primaryPublicProjectId;
	/** The indexer layer, used to read local storages. */
	private final IndexLayer indexLayer;


	public ServiceNowFindingsExporter(
			ServerOptionIndex serverOptionIndex,
			ProjectStorageSystem projectStorageSystem,
			PublicProjectId primaryPublicProjectId,
			IndexLayer indexLayer
	) {
		this.serverOptionIndex = serverOptionIndex;
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
		this.indexLayer = indexLayer;
	}

	/**
	 * Exports a {@link List} of {@link ServiceNowExportItem}s after filtering them according to the given filters
	 *
	 * @param filters to apply when filtering on the given {@link List} of {@link TrackedFinding}s
	 */
	public List<ServiceNowExportItem> export(
			List<String> branches,
			IServiceNowFindingItemFilter... filters
	) throws StorageException {
		// The retriever always receives the branches in sorted order, whatever order the caller
		// passed them in.
		List<String> orderedBranches = CollectionUtils.sort(branches);
		LOGGER.debug("Branches included for project {}: {}", primaryPublicProjectId, orderedBranches);

		ServiceNowFindingsRetriever retriever =
				new ServiceNowFindingsRetriever(projectStorageSystem, primaryPublicProjectId, indexLayer);
		List<ServiceNowFindingItem> findingItems = retriever.retrieve(orderedBranches);
		// Filters run in varargs order, each on the previous result; with no filters the retrieved
		// items pass through unchanged.
		findingItems = applyFilters(findingItems, Arrays.asList(filters));
		List<ServiceNowExportItem> items = transform(findingItems);

		LOGGER.debug("Found {} relevant findings for project {}.", items.size(), primaryPublicProjectId);
		return items;
	}

	/**
	 * Applies all given {@link IServiceNowFindingItemFilter}s to the given list of {@link ServiceNowFindingItem}s
	 *
	 * @param findingItems The items to filter
	 * @param filters      A list of specific filters to be applied
	 * @return The filtered list of items
	 */
	private static List<ServiceNowFindingItem> applyFilters(
			List<ServiceNowFindingItem> findingItems, List<IServiceNowFindingItemFilter> filters
	) {
		// Starting from a new list keeps the retriever's list out of the filter chain; each filter
		// may return a different list, which becomes the input of the next.
		List<ServiceNowFindingItem> filteredItems = new ArrayList<>(findingItems);
		for (IServiceNowFindingItemFilter filter : filters) {
			filteredItems = filter.apply(filteredItems);
		}
		return filteredItems;
	}

	private List<ServiceNowExportItem> transform(List<ServiceNowFindingItem> findingItems) throws StorageException {
		// Descriptions are looked up once per distinct type id per code scope, not once per
		// finding.
		Map<CodeScopeName, Map<String, FindingTypeDescription>> findingTypeDescriptions =
				getFindingTypeDescriptions(findingItems);
		List<String> findingIds =
				findingItems.stream().map(ServiceNowFindingItem::finding).map(TrackedFinding::getId).toList();

		ExternalPropertiesIndex externalPropertiesIndex =
				projectStorageSystem.openProjectIndex(ExternalPropertiesIndex.class, null);
		// Each property kind needs only one bulk call for all ids. A finding with no stored due
		// date or properties gets null from the map lookup and is exported with null there.
		Map<String, Long> dueDatesById = externalPropertiesIndex.getDueDates(findingIds);
		Map<String, Map<String, String>> genericPropertiesById =
				externalPropertiesIndex.getGenericProperties(findingIds);

		// Read once and shared by every link built in the loop.
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);

		List<ServiceNowExportItem> items = new ArrayList<>();
		for (ServiceNowFindingItem findingItem : findingItems) {
			TrackedFinding finding = findingItem.finding();
			String id = finding.getId();
			String typeId = finding.getTypeId();
			// Relies on the description map having an entry for every code scope and type id of
			// these items; getFindingTypeDescriptions requests exactly those pairs.
			String description =
					findingTypeDescriptions.get(finding.getCodeScopeName()).get(typeId).getDescription();

			ServiceNowExportItem exportItem =
					ServiceNowExportItem.from(primaryPublicProjectId, id, typeId, finding.getMessage(),
							MarkdownUtils.translateMarkdownToText(description), getSeverity(finding),
							dueDatesById.get(id),
							genericPropertiesById.get(id), createLink(baseUrl, primaryPublicProjectId, findingItem)
					);
			items.add(exportItem);
		}

		return items;
	}

	/**
	 * A missing assessment is reported as UNKNOWN, so every item gets a severity text.
	 */
	private static String getSeverity(TrackedFinding finding) {
		ETrafficLightColor assessment = finding.getAssessment();
		if (assessment == null) {
			assessment = ETrafficLightColor.UNKNOWN;
		}
		return assessment.getDisplayText();
	}

	/**
	 * Creates a link to the detail view of the item's finding on the first branch it was discovered on.
	 */
	private static String createLink(String baseUrl, PublicProjectId publicProjectId, ServiceNowFindingItem item) {
		// Requires each item to carry at least one discovery branch; getFirst throws on an empty
		// list.
		String branch = item.discoveredOnBranches().getFirst();
		// The link targets the latest commit on that branch, not the commit where the finding was
		// first seen.
		UnresolvedCommitDescriptor commit = UnresolvedCommitDescriptor.latestOnBranch(branch);

		MelnevoCommitLinkProvider linkProvider =
				new MelnevoCommitLinkProvider(baseUrl, publicProjectId, commit);
		return linkProvider.createFindingsDetailLink(item.finding().getId());
	}

	private Map<CodeScopeName, Map<String, FindingTypeDescription>> getFindingTypeDescriptions(
			Collection<ServiceNowFindingItem> items
	) throws StorageException {
		// Groups type ids by code scope, and the sets drop duplicates. For example, three findings
		// of type A in scope X and one of type B in scope X give {X: {A, B}}, which means one
		// lookup per pair.
		Map<CodeScopeName, Set<String>> findingTypeIdsByCodeScope = new HashMap<>();
		for (ServiceNowFindingItem item : items) {
			TrackedFinding finding = item.finding();
			CodeScopeName codeScope = finding.getCodeScopeName();
			String typeId = finding.getTypeId();

			Set<String> typeIdsForCodeScope = findingTypeIdsByCodeScope.computeIfAbsent(codeScope,
					ignored -> new HashSet<>()
			);
			typeIdsForCodeScope.add(typeId);
		}

		FindingsSchemaIndex findingsSchemaIndex =
				projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null);
		// The descriptor service receives this cache access from the global cache provider
		// together with the schema index and the grouped type ids, and resolves the descriptions
		// from them.
		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess =
				indexLayer
						.getStorageCacheProvider()
						.getCacheProvider("__global__")
						.getCacheAccess(FindingsDescriptionOverrideCache.class);

		return FindingTypeDescriptorService.getFindingTypeDescriptions(findingsSchemaIndex,
				cacheAccess, findingTypeIdsByCodeScope
		);
	}
}
