package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/** A test gap request: which methods are assessed at which commit, and how. */
public interface ITgaRequest {

	/** Reads the methods in scope with their executions and assesses them. */
	AssessedTgaData fetchAndAssessData() throws StorageException;

	/** Returns the commit at which the indexes are read (the end of the time interval). */
	CommitDescriptor getIndexAccessCommit();

	/** Returns the assessment type. */
	ETgaAssessmentType getTgaAssessmentType();
}
