package com.melnevo.index.testgap;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The methods changed in the context of each issue, with the timestamp of the change, read from the entries of the
 * {@link MethodInfoIndex}: a change belongs to each issue whose tracker id the message of its commit names as a whole
 * word ({@link IssueIndex#findMention}). As the link is made when read, it holds whether the commit or the issue came
 * first.
 */
@Index(name = MethodInfoIndex.NAME, valueClasses = MethodInfo.class)
public class MethodIssueIndex extends MethodInfoIndex {

	/** Constructor. */
	public MethodIssueIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns, for each of the issues in their order, the methods that its commits changed (at their current location)
	 * with the timestamp of the latest such change.
	 */
	public List<Map<MethodLocation, Long>> getMappingsForIssueIds(List<MelnevoIssueId> issueIds)
			throws StorageException {
		// All methods are read once, before the loop, and scanned again for each issue, so the
		// cost grows with issues times methods times changes.
		List<MethodInfo> methods = getMethodsStartingWith("");
		List<Map<MethodLocation, Long>> mappings = new ArrayList<>();
		for (MelnevoIssueId issueId : issueIds) {
			Pattern mention = IssueIndex.mentionPattern(issueId);
			Map<MethodLocation, Long> changed = new HashMap<>();
			for (MethodInfo method : methods) {
				for (MethodInfo.Change change : method.getChanges()) {
					// A change without a commit message can name no issue and is skipped.
					if (change.message() != null && mention.matcher(change.message()).find()) {
						// A method changed several times for the issue keeps its latest timestamp:
						// changes at 100 and 250 give 250.
						changed.merge(method.getLocation(), change.timestamp(), Math::max);
					}
				}
			}
			// Issues that no commit names still add an empty map, so the result stays
			// index-aligned with issueIds.
			mappings.add(changed);
		}
		return mappings;
	}
}
