package com.melnevo.index.repository.sca.jfrog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.NameWithVersion;

/**
 * The software composition data of a project synchronized from JFrog Xray: per build its latest version (key
 * {@code latest/<build>}), per build version its scan result ({@code scan/<build>/<version>}) and the VCS revisions
 * it was built from ({@code revisions/<build>/<version>}). Opened without history.
 */
@Index(name = JFrogXrayIndex.NAME)
public class JFrogXrayIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "jfrog-xray";

	/** The values by key. */
	private final ValueIndex<Object> delegate;

	/** Constructor. */
	public JFrogXrayIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the latest version of each build by build name. */
	public Map<String, String> getLatestBuildsVersions() throws StorageException {
		Map<String, String> versions = new LinkedHashMap<>();
		PairList<String, Object> entries = delegate.getEntriesStartingWith("latest/");
		for (int i = 0; i < entries.size(); i++) {
			versions.put(entries.getFirst(i).substring("latest/".length()), (String) entries.getSecond(i));
		}
		return versions;
	}

	/** Returns the scan results of those of the build versions that were scanned. */
	public List<BuildScanResult> getScanResultsForBuilds(List<NameWithVersion> builds) throws StorageException {
		List<BuildScanResult> results = new ArrayList<>();
		for (NameWithVersion build : builds) {
			BuildScanResult result = (BuildScanResult) delegate.getValue("scan/" + key(build));
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}

	/** Returns the VCS revisions the build version was built from (empty if unknown). */
	@SuppressWarnings("unchecked")
	public List<String> getRevisionsForBuild(NameWithVersion build) throws StorageException {
		List<String> revisions = (List<String>) delegate.getValue("revisions/" + key(build));
		if (revisions == null) {
			return List.of();
		}
		return revisions;
	}

	private static String key(NameWithVersion build) {
		return build.name() + "/" + build.version();
	}
}
