package com.melnevo.index.repository.sca;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The {@link IgnoreViolationRule}s of a project, keyed by rule id. Opened without history. */
@Index(name = CompositionExclusionRuleIndex.NAME)
public class CompositionExclusionRuleIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "composition-exclusion-rules";

	/** The rules by id. */
	private final ValueIndex<IgnoreViolationRule> delegate;

	/** Constructor. */
	public CompositionExclusionRuleIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns all rules, ordered by id. */
	public List<IgnoreViolationRule> getExclusionRules() throws StorageException {
		// The empty prefix matches every key. The second list holds the values in the order in
		// which the index returns the keys.
		return delegate.getEntriesStartingWith("").getSecondList();
	}

	/** Returns the rule with the id, or {@code null}. */
	public IgnoreViolationRule getExclusionRule(String id) throws StorageException {
		return delegate.getValue(id);
	}

	/** Stores the rules, replacing those with the same ids. */
	public void storeExclusionRules(List<IgnoreViolationRule> rules) throws StorageException {
		for (IgnoreViolationRule rule : rules) {
			// Keyed by rule id: a stored rule with the same id is overwritten, and among duplicate
			// ids in the list the last one stays.
			delegate.setValue(rule.id(), rule);
		}
	}

	/** Deletes the rules with the ids. */
	public void deleteExclusionRules(List<String> ids) throws StorageException {
		delegate.removeValues(ids);
	}
}
