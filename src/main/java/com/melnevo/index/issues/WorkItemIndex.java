package com.melnevo.index.issues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

import com.melnevo.wia.ManualTestCase;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The work items (issues, spec items and manual test cases) of the ALM connectors of a project by their uniform path
 * ({@code <connector identifier>/<work item id>}), with the time the ALM system last updated them. It is historised:
 * opened at a commit, it holds the work items as they are at that commit.
 */
@Index(name = WorkItemIndex.NAME, valueClasses = WorkItemIndex.StoredWorkItem.class)
public class WorkItemIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "work-items";

	/**
	 * Values are stored with Java serialization, so renaming or retyping the components of
	 * StoredWorkItem or Content can make stored entries unreadable.
	 */
	private final ValueIndex<StoredWorkItem> delegate;

	/** Constructor. */
	public WorkItemIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the work item under the path. */
	public void setWorkItem(String path, StoredWorkItem item) throws StorageException {
		delegate.setValue(path, item);
	}

	/** Removes the work item of the path. */
	public void removeWorkItem(String path) throws StorageException {
		delegate.removeValue(path);
	}

	/** Returns the work item of the path, or {@code null}. */
	public StoredWorkItem getWorkItem(String path) throws StorageException {
		return delegate.getValue(path);
	}

	/** Returns the work items whose paths start with the prefix, by path. */
	public PairList<String, StoredWorkItem> getWorkItems(String pathPrefix) throws StorageException {
		// Matching is plain string matching: "conn" also matches "conn2/..."; pass "conn/" to get
		// only one connector's work items.
		return delegate.getEntriesStartingWith(pathPrefix);
	}

	/**
	 * The stored form of a work item: a manual test case if it has test steps ({@code testSteps} not null), else a spec
	 * item if it has a type, else an issue.
	 *
	 * @param updated when the ALM system last updated the work item (milliseconds)
	 * @param content the work item's data
	 */
	public record StoredWorkItem(long updated, Content content) implements Serializable {

		/** Returns the language in which the checks see the work item. */
		public ELanguage getLanguage() {
			// Test steps are checked before the type, so a test case that also has a type still
			// counts as a test.
			if (content.testSteps() != null) {
				return ELanguage.NL_TESTS;
			}
			if (content.type() != null) {
				return ELanguage.NL_REQUIREMENTS;
			}
			return ELanguage.NL_ISSUES;
		}

		/** Returns the work item. */
		public MelnevoIssue toWorkItem() {
			MelnevoIssueId id = MelnevoIssueId.fromInternalId(content.id());
			// Each link must hold at least three strings (relation, target type, target type
			// abbreviation); a shorter one throws.
			List<SpecItem.Link> links = content.links().stream()
					.map(link -> new SpecItem.Link(link.get(0), link.get(1), link.get(2))).toList();
			return switch (getLanguage()) {
			case NL_TESTS -> new ManualTestCase(id, content.subject(), content.closed(), content.fields(),
					content.type(), content.typeAbbreviation(), links, content.testSteps());
			case NL_REQUIREMENTS -> new SpecItem(id, content.subject(), content.closed(), content.fields(),
					content.type(), content.typeAbbreviation(), links);
			// Issues carry no type or links, so any stored links are not passed on.
			default -> new MelnevoIssue(id, content.subject(), content.closed(), content.fields());
			};
		}

		/** Returns the text that the checks analyse: the subject and a line per field. */
		public String toText() {
			StringBuilder text = new StringBuilder(content.subject());
			// Fields keep the LinkedHashMap's insertion order. Example: subject "Crash" with
			// fields {Priority=High} gives "Crash\nPriority: High", and any test steps follow one
			// per line.
			content.fields().forEach((name, value) -> text.append('\n').append(name).append(": ").append(value));
			if (content.testSteps() != null) {
				content.testSteps().forEach(step -> text.append('\n').append(step));
			}
			return text.toString();
		}
	}

	/**
	 * The data of a work item, comparable by value.
	 *
	 * @param id the internal form of its {@link MelnevoIssueId}
	 * @param subject its subject
	 * @param closed whether it is closed
	 * @param fields its other fields
	 * @param type the readable name of its type (null for an issue)
	 * @param typeAbbreviation the abbreviation of its type
	 * @param links its links, each relation, target type and target type abbreviation
	 * @param testSteps the steps of a manual test case, else null
	 */
	public record Content(String id, String subject, boolean closed, LinkedHashMap<String, String> fields, String type,
			String typeAbbreviation, ArrayList<List<String>> links, ArrayList<String> testSteps)
			implements Serializable {
	}
}
