package com.melnevo.service.servicenow.findings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/**
 * Collects the security findings (those of the group {@value #SECURITY_GROUP}) at the heads of branches of a
 * project, each once with the branches it is on.
 */
class ServiceNowFindingsRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The finding group of security findings (compared ignoring case). */
	private static final String SECURITY_GROUP = "Security";

	/** The storage system of the project. */
	private final ProjectStorageSystem projectStorageSystem;

	/** The project, for logging. */
	private final PublicProjectId primaryPublicProjectId;

	/** Constructor. */
	ServiceNowFindingsRetriever(ProjectStorageSystem projectStorageSystem, PublicProjectId primaryPublicProjectId,
			IndexLayer indexLayer) {
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
	}

	/**
	 * Returns the security findings on the branches, in order of first appearance; the flagging of a finding is
	 * read on the first branch it is on.
	 */
	List<ServiceNowFindingItem> retrieve(List<String> branches) throws StorageException {
		// Linked maps keep finding ids in order of first appearance, so the result follows branch
		// order and then index order. An empty branch list yields an empty result.
		Map<String, TrackedFinding> findingsById = new LinkedHashMap<>();
		Map<String, List<String>> branchesById = new LinkedHashMap<>();
		Map<String, String> firstBranchById = new LinkedHashMap<>();
		for (String branch : branches) {
			TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
					HistoryAccessOption.readHead(branch));
			for (List<TrackedFinding> findings : findingsIndex.getAllEntries().getSecondList()) {
				for (TrackedFinding finding : findings) {
					// equalsIgnoreCase returns false for a null group name, so findings without a
					// group are skipped.
					if (!SECURITY_GROUP.equalsIgnoreCase(finding.getGroupName())) {
						continue;
					}
					// The first branch a finding is met on supplies its TrackedFinding and its
					// first branch. Later branches only extend the branch list.
					findingsById.putIfAbsent(finding.getId(), finding);
					firstBranchById.putIfAbsent(finding.getId(), branch);
					List<String> findingBranches = branchesById.computeIfAbsent(finding.getId(), id -> new ArrayList<>());
					// This check keeps a branch from being listed twice when its index holds the
					// same id in more than one entry.
					if (!findingBranches.contains(branch)) {
						findingBranches.add(branch);
					}
				}
			}
		}
		List<ServiceNowFindingItem> items = new ArrayList<>();
		for (TrackedFinding finding : findingsById.values()) {
			// Flagging is read only at the head of the finding's first branch. A flagging on any
			// later branch is not consulted.
			FindingBlacklistIndex blacklistIndex = projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class,
					HistoryAccessOption.readHead(firstBranchById.get(finding.getId())));
			items.add(new ServiceNowFindingItem(finding, branchesById.get(finding.getId()),
					blacklistIndex.getBlacklistInfo(finding.getId())));
		}
		LOGGER.debug("Found {} security findings on {} branches of project {}.", items.size(), branches.size(),
				primaryPublicProjectId);
		return items;
	}
}
