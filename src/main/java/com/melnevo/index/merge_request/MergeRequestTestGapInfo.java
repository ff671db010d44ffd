package com.melnevo.index.merge_request;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.List;

import org.conqat.lib.commons.collections.CounterSet;

/**
 * A record to store additional information about the tests for methods changed within the merge request
 * @param testGapStates the test gap states per unit.
 * @param untestedMethods the list of changed methods that were not included in tests.
 * @param allChangedMethods the list of all changed methods.
 */
public record MergeRequestTestGapInfo(CounterSet<ETestGapState> testGapStates,
									  List<AssessedTgaData.AssessedMethodData> untestedMethods,
									  List<MergeRequestChangedMethod> allChangedMethods) {
}
