package com.melnevo.index.repository.sca.source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.jfrog.JFrogXrayIndex;

/** Reads the software composition data of a project from where it is stored (the {@link JFrogXrayIndex}). */
public class SoftwareCompositionSources {

	/** Returns the scan results of the latest version of each build. */
	public List<BuildScanResult> getLatestScanResults(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		JFrogXrayIndex index = projectStorageSystem.openProjectIndex(JFrogXrayIndex.class, null);
		List<NameWithVersion> latestBuilds = new ArrayList<>();
		index.getLatestBuildsVersions().forEach((name, version) -> latestBuilds.add(new NameWithVersion(name, version)));
		return index.getScanResultsForBuilds(latestBuilds);
	}

	/** Returns the VCS revisions of each of the build versions. */
	public Map<NameWithVersion, List<String>> getRevisionsForBuilds(ProjectStorageSystem projectStorageSystem,
			List<NameWithVersion> builds) throws StorageException {
		JFrogXrayIndex index = projectStorageSystem.openProjectIndex(JFrogXrayIndex.class, null);
		Map<NameWithVersion, List<String>> revisions = new HashMap<>();
		for (NameWithVersion build : builds) {
			revisions.put(build, index.getRevisionsForBuild(build));
		}
		return revisions;
	}
}
