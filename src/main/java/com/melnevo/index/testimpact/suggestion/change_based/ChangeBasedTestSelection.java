package com.melnevo.index.testimpact.suggestion.change_based;

import com.melnevo.index.testimpact.SelectedTest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The result of a change-based test suggestion job: the ranked tests covering the risks, the test implementations
 * related to them and the terms searched for.
 */
public class ChangeBasedTestSelection implements Serializable {

	/**
	 * Changing this value makes previously stored selections unreadable.
	 */
	private static final long serialVersionUID = 1;

	/** The ranked covering tests. */
	private final ArrayList<SelectedTest> coveringTestExecutions;

	/** The related test implementations, best first. */
	private final ArrayList<TestScoringDetails> relatedTestImplementations;

	/** The terms searched for. */
	private final LinkedHashSet<String> queryTerms;

	/** Constructor. */
	public ChangeBasedTestSelection(List<SelectedTest> coveringTestExecutions,
			List<? extends TestScoringDetails> relatedTestImplementations, Set<String> queryTerms) {
		// Copying into ArrayList and LinkedHashSet keeps the callers' collections apart and keeps
		// their order. Serializing also needs the elements' runtime classes to be Serializable.
		this.coveringTestExecutions = new ArrayList<>(coveringTestExecutions);
		this.relatedTestImplementations = new ArrayList<>(relatedTestImplementations);
		this.queryTerms = new LinkedHashSet<>(queryTerms);
	}

	/** Returns the ranked covering tests. */
	public List<SelectedTest> getCoveringTestExecutions() {
		// This is the list itself; changes to it change this selection.
		return coveringTestExecutions;
	}

	/** Returns the related test implementations. */
	public List<TestScoringDetails> getRelatedTestImplementations() {
		return relatedTestImplementations;
	}
}
