package com.melnevo.wia;

/** Describes the fields of {@link ManualTestCase}s: those of spec items and the "Test Steps", one per line. */
public class ManualTestCaseDescriber extends WorkItemDescriberBase<ManualTestCase> {

	/** Constructor. */
	public ManualTestCaseDescriber() {
		// This repeats SpecItemDescriber's field, because this class extends the base directly.
		// The keys are "Subject", "Type", "Test Steps".
		addField("Type", SpecItem::getHumanReadableType);
		// A test case without steps yields "".
		addField("Test Steps", testCase -> String.join("\n", testCase.getTestSteps()));
	}
}
