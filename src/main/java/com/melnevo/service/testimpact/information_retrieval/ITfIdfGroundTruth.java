package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.index.tests.information_retrieval.data.Term;

/** The statistics of the document collection (test implementations) that term weights are computed from. */
public interface ITfIdfGroundTruth {

	/** Returns the number of documents. */
	int totalNumberOfDocuments();

	/** Returns the number of documents that contain the term. */
	int getNumberOfDocumentsContaining(Term term);

	/** Returns the average number of term occurrences per document. */
	double getAverageDocumentLength();
}
