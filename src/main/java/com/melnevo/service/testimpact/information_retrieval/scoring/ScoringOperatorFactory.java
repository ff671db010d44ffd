package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.testimpact.information_retrieval.ITfIdfGroundTruth;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

import org.conqat.lib.commons.collections.CounterSet;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * Creates the scoring operators. A document's score is the sum, over the query's terms, of the term's count in the
 * query times its weight in the document: for {@link EScoringOperator#TF_IDF} {@code tf * ln(N / df)}, for
 * {@link EScoringOperator#BM25} {@code ln(1 + (N - df + 0.5) / (df + 0.5)) * tf * (k1 + 1) / (tf + k1 * (1 - b + b
 * * |d| / avgdl))} with {@code k1 = 1.2}, {@code b = 0.75}; {@code tf} is the term's count in the document, {@code N},
 * {@code df} and {@code avgdl} come from the ground truth.
 */
public class ScoringOperatorFactory {

	/** The number of top contributing terms that an operator reports. */
	private static final int TOP_TERMS = 5;

	/** BM25's term frequency saturation. */
	private static final double K1 = 1.2;

	/** BM25's document length normalisation. */
	private static final double B = 0.75;

	/** Creates the operator, which reports the top contributing terms if {@code provideTopContributingTerms}. */
	public static IScoringOperator createScoringOperator(EScoringOperator operator, ITfIdfGroundTruth groundTruth,
			CounterSet<Term> queryTerms, boolean provideTopContributingTerms) {
		// The operator keeps the top terms of its last score call as state, and each call replaces
		// them.
		return new IScoringOperator() {

			/** The top contributing terms of the last score. */
			private SequencedMap<Term, Double> topTerms = new LinkedHashMap<>();

			@Override
			public double score(UniformPath document, CounterSet<Term> query, CounterSet<Term> documentTerms) {
				int documents = groundTruth.totalNumberOfDocuments();
				// The document length is the sum of all term counts. Example: the bag {a: 2, b: 3}
				// has length 5.
				double length = documentTerms.getKeys().stream().mapToInt(documentTerms::getValue).sum();
				Map<Term, Double> contributions = new LinkedHashMap<>();
				for (Term term : query.getKeys()) {
					int frequency = documentTerms.getValue(term);
					// A query term absent from the document adds nothing and is never looked up in
					// the ground truth.
					if (frequency == 0) {
						continue;
					}
					int containing = groundTruth.getNumberOfDocumentsContaining(term);
					double weight;
					if (operator == EScoringOperator.TF_IDF) {
						// Example: tf 2, N 10, df 1 gives 2 * ln 10 ≈ 4.6; a term found in all 10
						// documents weighs 0.
						weight = frequency * Math.log((double) documents / containing);
					} else {
						// The 1 inside the logarithm keeps the idf positive even for a term in
						// every document. Example: N 10, df 10 gives ln(1 + 0.5 / 10.5) ≈ 0.047.
						double idf = Math.log(1 + (documents - containing + 0.5) / (containing + 0.5));
						weight = idf * frequency * (K1 + 1) / (frequency
								+ K1 * (1 - B + B * length / groundTruth.getAverageDocumentLength()));
					}
					// A term repeated in the query counts that many times. Example: query count 2
					// and weight 1.5 contribute 3.
					contributions.put(term, query.getValue(term) * weight);
				}
				// The map is reset on every call, so the top terms stay empty when they are not
				// requested.
				topTerms = new LinkedHashMap<>();
				if (provideTopContributingTerms) {
					contributions.entrySet().stream().sorted(Map.Entry.<Term, Double>comparingByValue().reversed())
							.limit(TOP_TERMS).forEach(entry -> topTerms.put(entry.getKey(), entry.getValue()));
				}
				return contributions.values().stream().mapToDouble(Double::doubleValue).sum();
			}

			@Override
			public SequencedMap<Term, Double> getTopContributingTerms() {
				return topTerms;
			}
		};
	}
}
