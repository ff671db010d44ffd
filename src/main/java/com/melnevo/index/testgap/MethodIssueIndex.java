package com.melnevo.index.testgap;

import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The methods changed in the context of each issue (commits that name the issue), with the timestamp of the change,
 * by internal issue id. No connector of this build links commits to issues, so it holds none.
 */
@Index(name = MethodIssueIndex.NAME)
public class MethodIssueIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "method-issue";

	/** The changed methods by issue. */
	private final ValueIndex<HashMap<MethodLocation, Long>> delegate;

	/** Constructor. */
	public MethodIssueIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the methods changed for each of the issues, in their order. */
	public List<Map<MethodLocation, Long>> getMappingsForIssueIds(List<MelnevoIssueId> issueIds)
			throws StorageException {
		List<Map<MethodLocation, Long>> mappings = new ArrayList<>();
		for (MelnevoIssueId issueId : issueIds) {
			Map<MethodLocation, Long> methods = delegate.getValue(issueId.getInternalId());
			mappings.add(methods == null ? Map.of() : methods);
		}
		return mappings;
	}
}
