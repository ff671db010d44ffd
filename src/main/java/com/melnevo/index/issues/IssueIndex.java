package com.melnevo.index.issues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

/** Stores the issues of the issue trackers connected to a project by their {@link MelnevoIssueId}. */
@Index(name = IssueIndex.NAME, valueClasses = IssueIndex.StoredIssue.class)
public class IssueIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "issues";

	private final ValueIndex<StoredIssue> delegate;

	/** Constructor. */
	public IssueIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the issue, replacing the one with the same id. */
	public void setIssue(MelnevoIssue issue) throws StorageException {
		// The internal id is the key, so an issue with the same id overwrites. The fields are
		// copied into the LinkedHashMap the serialized record requires, which keeps their order.
		delegate.setValue(issue.getId().getInternalId(), new StoredIssue(issue.getId().getInternalId(),
				issue.getSubject(), issue.isClosed(), new LinkedHashMap<>(issue.getFields())));
	}

	/** Returns the number of stored issues. */
	public int getIssueCount() throws StorageException {
		// This loads all keys just to count them.
		return delegate.getAllKeys().size();
	}

	/** Returns all stored issues, ordered by their internal id. */
	public List<MelnevoIssue> getAllIssues() throws StorageException {
		// The empty prefix matches every key.
		PairList<String, StoredIssue> entries = delegate.getEntriesStartingWith("");
		List<MelnevoIssue> issues = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			StoredIssue stored = entries.getSecond(i);
			issues.add(new MelnevoIssue(MelnevoIssueId.fromInternalId(stored.id()), stored.subject(), stored.closed(),
					stored.fields()));
		}
		return issues;
	}

	/**
	 * Returns the issue whose tracker id the text names first as a whole word, or an empty optional. This links a merge
	 * request (by its title) and a commit (by its message) to one of the stored issues.
	 */
	public static Optional<MelnevoIssue> findFirstMentionedIssue(String text, List<MelnevoIssue> issues) {
		// The issue whose mention starts earliest wins: in "Fixes B-2, see A-1", B-2 is chosen
		// over A-1.
		return issues.stream().filter(issue -> findMention(text, issue.getId()) >= 0)
				.min(Comparator.comparingInt(issue -> findMention(text, issue.getId())));
	}

	/**
	 * Returns the position of the first mention of the issue's tracker id in the text as a whole word, or -1. The
	 * tracker id is the part of the internal id after the connection id.
	 */
	public static int findMention(String text, MelnevoIssueId issueId) {
		Matcher matcher = mentionPattern(issueId).matcher(text);
		return matcher.find() ? matcher.start() : -1;
	}

	/** Returns the pattern of a mention of the issue's tracker id as a whole word (see {@link #findMention}). */
	public static Pattern mentionPattern(MelnevoIssueId issueId) {
		String internalId = issueId.getInternalId();
		// The tracker id is the part after the last '/', e.g. "conn/ABC-12" gives "ABC-12".
		// Without a '/' it is the whole internal id.
		String trackerId = internalId.substring(internalId.lastIndexOf('/') + 1);
		// quote makes the id's characters literal. The lookarounds reject word characters and '-'
		// on both sides, so "ABC-12" matches neither in "ABC-123" nor in "XABC-12".
		return Pattern.compile("(?<![\\w-])" + Pattern.quote(trackerId) + "(?![\\w-])");
	}

	/** The serialized form of an issue. */
	record StoredIssue(String id, String subject, boolean closed, LinkedHashMap<String, String> fields)
			implements Serializable {
	}
}
