package com.melnevo.wia;

import java.util.List;
import java.util.Map;

/** A manual test case: a specification item with the steps a tester performs. */
public class ManualTestCase extends SpecItem {

	/** The test steps, in order. */
	private final List<String> testSteps;

	/** Constructor. */
	public ManualTestCase(MelnevoIssueId id, String subject, boolean closed, Map<String, String> fields, String type,
			String typeAbbreviation, List<Link> links, List<String> testSteps) {
		super(id, subject, closed, fields, type, typeAbbreviation, links);
		// The steps are copied into an unmodifiable list, so later changes to the caller's list do
		// not show; a null list or a null step fails here.
		this.testSteps = List.copyOf(testSteps);
	}

	/** Returns the test steps. */
	public List<String> getTestSteps() {
		return testSteps;
	}
}
