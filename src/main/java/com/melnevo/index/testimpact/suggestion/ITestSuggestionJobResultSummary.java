package com.melnevo.index.testimpact.suggestion;

import java.io.Serializable;

/** The summary of the result of a test suggestion job. */
public interface ITestSuggestionJobResultSummary extends Serializable {
}
