package com.melnevo.index.repository.sca.source;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.SetMap;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.index.repository.sca.BuildInfo;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.BuildVersion;
import com.melnevo.index.repository.sca.CompositionIgnoreRuleFilter;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.jfrog.JFrogXrayIndex;
import com.melnevo.index.repository.sca.vulnerability_report.SbomComponent;
import com.melnevo.index.repository.sca.vulnerability_report.SbomForBuild;

/**
 * Reads the software composition data of a project from where it is stored: the {@link JFrogXrayIndex}, which the
 * synchronization of the project's JFrog Xray connectors fills.
 */
public class SoftwareCompositionSources {

	/** Returns the builds with their latest (last scanned) versions, ordered by name. */
	public List<BuildInfo> getBuilds(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// The tree map orders the builds by name.
		Map<String, List<BuildScanResult>> versionsByName = new TreeMap<>();
		for (BuildScanResult result : openIndex(projectStorageSystem).getBuildVersions("")) {
			versionsByName.computeIfAbsent(result.build().name(), name -> new ArrayList<>()).add(result);
		}
		List<BuildInfo> builds = new ArrayList<>();
		// Each list holds at least one result, so orElseThrow never throws. On equal scan
		// timestamps the first result read is taken as the latest.
		versionsByName.forEach((name, versions) -> builds.add(new BuildInfo(name, versions.stream()
				.max(Comparator.comparingLong(BuildScanResult::lastScanTimestamp)).orElseThrow().build().version(),
				versions.size())));
		return builds;
	}

	/** Returns the versions of the build, the last scanned first, counting the violations the rules do not match. */
	public List<BuildVersion> getBuildVersions(ProjectStorageSystem projectStorageSystem, String buildName,
			List<IgnoreViolationRule> ignoreRules) throws StorageException {
		// Newest first. The count is of the violations left after the ignore rules are applied;
		// the stored results themselves are not changed.
		return openIndex(projectStorageSystem).getBuildVersions(buildName).stream()
				.sorted(Comparator.comparingLong(BuildScanResult::lastScanTimestamp).reversed())
				.map(result -> new BuildVersion(result.build().version(), result.lastScanTimestamp(),
						CompositionIgnoreRuleFilter.removeIgnoredViolations(result, ignoreRules).size()))
				.toList();
	}

	/** Returns the scan result of the build version with the size of its SBOM, or {@code null} if it has none. */
	public BuildDetails getBuildDetails(ProjectStorageSystem projectStorageSystem, NameWithVersion build)
			throws StorageException {
		List<BuildScanResult> results = getScanResultsForBuilds(projectStorageSystem, List.of(build));
		// An unscanned or unknown build version gives null, not details with zero components.
		if (results.isEmpty()) {
			return null;
		}
		// Only one build version is asked for, so the first result is the one wanted.
		return new BuildDetails(results.getFirst(), getSbomComponents(projectStorageSystem, build).size());
	}

	/** Returns the SBOM components of the build version. */
	public List<SbomComponent> getSbomComponents(ProjectStorageSystem projectStorageSystem, NameWithVersion build)
			throws StorageException {
		return openIndex(projectStorageSystem).getSbomComponents(build);
	}

	/** Returns the SBOM of each of the build versions. */
	public List<SbomForBuild> getSbom(ProjectStorageSystem projectStorageSystem, List<NameWithVersion> builds)
			throws StorageException {
		List<SbomForBuild> sbom = new ArrayList<>();
		// One index read per build version. A version without SBOM still gets an entry, with an
		// empty component list.
		for (NameWithVersion build : builds) {
			sbom.add(new SbomForBuild(build, getSbomComponents(projectStorageSystem, build)));
		}
		return sbom;
	}

	/** Returns the scan results of those of the build versions that were scanned. */
	public List<BuildScanResult> getScanResultsForBuilds(ProjectStorageSystem projectStorageSystem,
			List<NameWithVersion> builds) throws StorageException {
		return openIndex(projectStorageSystem).getScanResultsForBuilds(builds);
	}

	/** Returns the violations of the build version (empty if it was not scanned). */
	public List<CompositionViolation> getViolationsForBuild(ProjectStorageSystem projectStorageSystem,
			NameWithVersion build) throws StorageException {
		// An unscanned version yields no results and so an empty list, never null.
		return getScanResultsForBuilds(projectStorageSystem, List.of(build)).stream()
				.flatMap(result -> result.violations().stream()).toList();
	}

	/** Returns the scan results of the latest version of each build. */
	public List<BuildScanResult> getLatestScanResults(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		JFrogXrayIndex index = openIndex(projectStorageSystem);
		List<NameWithVersion> latestBuilds = new ArrayList<>();
		// The latest version of each build comes from the index's own map, not from comparing scan
		// timestamps as in getBuilds.
		index.getLatestBuildsVersions().forEach((name, version) -> latestBuilds.add(new NameWithVersion(name, version)));
		return index.getScanResultsForBuilds(latestBuilds);
	}

	/** Returns whether the project has a software composition connector or a stored build. */
	public boolean hasContent(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// The connector check comes first, so the index is read only for projects without a
		// software composition connector.
		return !ConnectorUtils.getSoftwareCompositionToolConnectorsInProject(projectStorageSystem).isEmpty()
				|| !openIndex(projectStorageSystem).getBuildVersions("").isEmpty();
	}

	/** Returns the build versions built from each of the revisions. */
	public SetMap<String, NameWithVersion> getBuildsForRevisions(ProjectStorageSystem projectStorageSystem,
			List<String> revisions) throws StorageException {
		return openIndex(projectStorageSystem).getBuildsForRevisions(revisions);
	}

	/** Returns the VCS revisions the build version was built from. */
	public List<String> getRevisionsForBuild(ProjectStorageSystem projectStorageSystem, NameWithVersion build)
			throws StorageException {
		return openIndex(projectStorageSystem).getRevisionsForBuild(build);
	}

	/** Returns the VCS revisions of each of the build versions. */
	public Map<NameWithVersion, List<String>> getRevisionsForBuilds(ProjectStorageSystem projectStorageSystem,
			List<NameWithVersion> builds) throws StorageException {
		// A hash map keeps no order, and a build version listed twice gives a single entry.
		Map<NameWithVersion, List<String>> revisions = new HashMap<>();
		for (NameWithVersion build : builds) {
			revisions.put(build, getRevisionsForBuild(projectStorageSystem, build));
		}
		return revisions;
	}

	/** Deletes the build version. */
	public void deleteBuildVersion(ProjectStorageSystem projectStorageSystem, NameWithVersion build)
			throws StorageException {
		openIndex(projectStorageSystem).deleteBuildVersions(List.of(build));
	}

	/** Deletes all versions of the build. */
	public void deleteBuild(ProjectStorageSystem projectStorageSystem, String buildName) throws StorageException {
		JFrogXrayIndex index = openIndex(projectStorageSystem);
		// An unknown build name gives an empty list, so nothing is deleted.
		index.deleteBuildVersions(index.getBuildVersions(buildName).stream().map(BuildScanResult::build).toList());
	}

	private static JFrogXrayIndex openIndex(ProjectStorageSystem projectStorageSystem) throws StorageException {
		return projectStorageSystem.openProjectIndex(JFrogXrayIndex.class, null);
	}

	/**
	 * The details of a build version.
	 *
	 * @param scanResult     its scan result
	 * @param componentCount the number of components of its SBOM
	 */
	public record BuildDetails(BuildScanResult scanResult, int componentCount) {
	}
}
