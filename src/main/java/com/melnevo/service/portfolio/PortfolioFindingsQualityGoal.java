/*
 * Computes findings figures for one portfolio entry between a baseline and an end commit at a
 * given path. It produces the finding count at each commit after removing blacklisted findings,
 * plus a FindingDeltaCount for the path. calculateFindingsInfo must run before the getters or an
 * assessment read the fields; until then the counts stay 0 and the delta is null. The blacklist is
 * read at both commits and merged, so a finding blacklisted at either commit is excluded from both
 * counts. Project storage, index layer and project id come from the base class.
 */
package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.FindingDeltaCount;
import com.melnevo.index.findings.calculation.FindingDeltaFilterUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.portfolio.EQualityGoal;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * A quality goal representing a findings-based criteria. Contains the start
 * findings, end findings and delta (increase, decrease etc.) of findings for a
 * project at a chosen path.
 */
public class PortfolioFindingsQualityGoal extends PortfolioQualityGoalBase {

	@JsonProperty
	private EQualityGoal type;

	private final UniformPath path;

	/**
	 * Only serialized, with no getter; filled by calculateFindingsInfo.
	 */
	@JsonProperty
	private int numberOfStartFindings;

	@JsonProperty
	private int numberOfEndFindings;

	@JsonProperty
	private FindingDeltaCount findingDeltaCount;

	/**
	 * Only stores its inputs; no findings are read until calculateFindingsInfo is called.
	 */
	@JsonCreator
	public PortfolioFindingsQualityGoal(PublicProjectId publicProjectId, IMelnevoServiceInfo serviceInfo, String entryName, UUID entryId, EQualityGoal type, UniformPath path) throws StorageException {
		super(publicProjectId, serviceInfo, entryName, entryId);
		this.type = type;
		this.path = path;
	}

	public EQualityGoal getType() {
		return type;
	}

	public int getNumberOfEndFindings() {
		return numberOfEndFindings;
	}

	public FindingDeltaCount getFindingDeltaCount() {
		return findingDeltaCount;
	}

	/**
	 * Calculates the findings info, based on start and end commit.
	 */
	public void calculateFindingsInfo(CommitDescriptor start, CommitDescriptor end) throws StorageException {
		// Example: 10 findings at start and 12 at end, with 3 ids blacklisted at either commit, of
		// which 2 occur at start and all 3 at end, gives 8 and 9.
		Set<String> blacklistedFindingIds = getBlacklistedFindingIds(start, end);

		this.numberOfStartFindings = getFilteredFindingsCountAtCommit(start, blacklistedFindingIds);
		this.numberOfEndFindings = getFilteredFindingsCountAtCommit(end, blacklistedFindingIds);

		// The delta is computed separately with default filter settings, and the merged blacklist
		// set is not passed to it.
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(publicProjectId,getProjectStorageSystem(), getIndexLayer());
		findingDeltaCount = FindingDeltaFilterUtils.calculateFindingDeltaCountForPath(start, end, new BasicFindingsFilterSettings(), this.path, calculationInfo);
	}

	private int getFilteredFindingsCountAtCommit(CommitDescriptor commit, Set<String> blacklistedFindingIds) throws StorageException {
		CodeFindingsRetriever findingsRetriever = new CodeFindingsRetriever(getProjectStorageSystem());
		Map<String, TrackedFinding> findingsById = findingsRetriever.getFindingsById(path, commit);
		// Counts the size of a copy of the map from which the blacklisted ids have been removed.
		return CollectionUtils.copyWithEntriesRemoved(findingsById, blacklistedFindingIds).values().size();
	}

	private Set<String> getBlacklistedFindingIds(CommitDescriptor start, CommitDescriptor end) throws StorageException {
		List<FindingBlacklistInfo> blacklistInfosAtStart = getFindingBlacklistInfos(start);
		List<FindingBlacklistInfo> blacklistInfosAtEnd = getFindingBlacklistInfos(end);
		// Adding to this list works because getFindingBlacklistInfos returns its own ArrayList
		// copy rather than the index's collection. Duplicate ids collapse in the resulting set.
		blacklistInfosAtStart.addAll(blacklistInfosAtEnd);
		return blacklistInfosAtStart.stream().filter(Objects::nonNull).map(FindingBlacklistInfo::getFindingId).collect(
				Collectors.toSet());
	}

	private List<FindingBlacklistInfo> getFindingBlacklistInfos(CommitDescriptor commit) throws StorageException {
		// Reads the blacklist as it stood at the given commit.
		FindingBlacklistIndex findingBlacklistIndex = getProjectStorageSystem().openProjectIndex(FindingBlacklistIndex.class, HistoryAccessOption.readCommit(commit));
		return new ArrayList<>(findingBlacklistIndex.getAllBlacklistInfos().values());
	}
}
