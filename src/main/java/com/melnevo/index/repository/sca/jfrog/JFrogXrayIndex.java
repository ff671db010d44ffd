package com.melnevo.index.repository.sca.jfrog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.SetMap;

import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.vulnerability_report.SbomComponent;

/**
 * The software composition data of a project synchronized from JFrog Xray: per build version its scan result (key
 * {@code scan/<build>/<version>}), the VCS revisions it was built from ({@code revisions/<build>/<version>}) and its
 * SBOM components ({@code sbom/<build>/<version>}). Deleted build versions are marked ({@code deleted/<build>/<version>})
 * so that the synchronization does not bring them back. The latest version of a build is the one scanned last.
 * Opened without history.
 */
@Index(name = JFrogXrayIndex.NAME)
public class JFrogXrayIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "jfrog-xray";

	private static final String SCAN = "scan/";

	private static final String REVISIONS = "revisions/";

	private static final String SBOM = "sbom/";

	private static final String DELETED = "deleted/";

	/** The values by key. */
	private final ValueIndex<Object> delegate;

	/** Constructor. */
	public JFrogXrayIndex(IStore store) {
		// One index holds values of several types: BuildScanResult under scan/, lists under
		// revisions/ and sbom/, and Boolean under deleted/. The key prefix decides the cast on
		// reading.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the build version with its revisions and SBOM unless it was deleted; returns whether it was stored. */
	public boolean storeBuild(BuildScanResult scanResult, List<String> revisions, List<SbomComponent> components)
			throws StorageException {
		String key = key(scanResult.build());
		// The deletion mark is checked first, so a synchronization cannot bring a deleted version
		// back. Nothing is written in that case.
		if (delegate.getValue(DELETED + key) != null) {
			return false;
		}
		delegate.setValue(SCAN + key, scanResult);
		// Stored as ArrayList copies. These are serializable whatever list comes in, and later
		// changes to the caller's lists do not reach the index.
		delegate.setValue(REVISIONS + key, new ArrayList<>(revisions));
		delegate.setValue(SBOM + key, new ArrayList<>(components));
		return true;
	}

	/** Returns the scan results of all versions of the build (all builds for {@code ""} with a trailing slash). */
	public List<BuildScanResult> getBuildVersions(String buildName) throws StorageException {
		List<BuildScanResult> results = new ArrayList<>();
		// The prefix also matches longer build names: "app" finds "app-web/1" too, and the name
		// check drops it. With "" every scan entry matches.
		delegate.getEntriesStartingWith(SCAN + buildName).forEach((key, value) -> {
			BuildScanResult result = (BuildScanResult) value;
			if (buildName.isEmpty() || result.build().name().equals(buildName)) {
				results.add(result);
			}
		});
		return results;
	}

	/** Returns the latest version of each build by build name. */
	public Map<String, String> getLatestBuildsVersions() throws StorageException {
		Map<String, BuildScanResult> latest = new LinkedHashMap<>();
		for (BuildScanResult result : getBuildVersions("")) {
			// The later scan wins, and on equal timestamps the one met first stays. v1 scanned at
			// 100 and v2 at 200 give v2.
			latest.merge(result.build().name(), result,
					(first, second) -> second.lastScanTimestamp() > first.lastScanTimestamp() ? second : first);
		}
		Map<String, String> versions = new LinkedHashMap<>();
		latest.forEach((name, result) -> versions.put(name, result.build().version()));
		return versions;
	}

	/** Returns the scan results of those of the build versions that were scanned. */
	public List<BuildScanResult> getScanResultsForBuilds(List<NameWithVersion> builds) throws StorageException {
		List<BuildScanResult> results = new ArrayList<>();
		for (NameWithVersion build : builds) {
			// Unknown and deleted versions are skipped, so the result can be shorter than the
			// input and its positions need not match the input's.
			BuildScanResult result = (BuildScanResult) delegate.getValue(SCAN + key(build));
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}

	/** Returns the VCS revisions the build version was built from (empty if unknown). */
	public List<String> getRevisionsForBuild(NameWithVersion build) throws StorageException {
		return getList(REVISIONS + key(build));
	}

	/** Returns the SBOM components of the build version (empty if unknown). */
	public List<SbomComponent> getSbomComponents(NameWithVersion build) throws StorageException {
		return getList(SBOM + key(build));
	}

	/** Returns the build versions built from each of the revisions. */
	public SetMap<String, NameWithVersion> getBuildsForRevisions(Collection<String> revisions)
			throws StorageException {
		SetMap<String, NameWithVersion> builds = new SetMap<>();
		for (BuildScanResult result : getBuildVersions("")) {
			// One read per stored build version.
			for (String revision : getRevisionsForBuild(result.build())) {
				if (revisions.contains(revision)) {
					builds.add(revision, result.build());
				}
			}
		}
		return builds;
	}

	/** Deletes the build versions and marks them as deleted. */
	public void deleteBuildVersions(List<NameWithVersion> builds) throws StorageException {
		for (NameWithVersion build : builds) {
			String key = key(build);
			// The mark is written after the removal, and nothing here removes it, so storeBuild
			// keeps refusing the version from then on.
			delegate.removeValues(List.of(SCAN + key, REVISIONS + key, SBOM + key));
			delegate.setValue(DELETED + key, Boolean.TRUE);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> getList(String key) throws StorageException {
		// Unchecked: the caller's T must match what was stored under the prefix, String for
		// revisions and SbomComponent for SBOMs.
		List<T> list = (List<T>) delegate.getValue(key);
		if (list == null) {
			// A missing key gives an immutable empty list.
			return List.of();
		}
		return list;
	}

	private static String key(NameWithVersion build) {
		// The key is "<name>/<version>", e.g. "app/1.2".
		return build.name() + "/" + build.version();
	}
}
