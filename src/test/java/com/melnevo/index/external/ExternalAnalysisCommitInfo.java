package com.melnevo.index.external;

import java.io.Serializable;

/**
 * The commit info of the legacy external analysis results store, as it was serialized; tests write legacy stores with
 * it.
 *
 * @param partition the partition the commit's results were uploaded to
 */
public record ExternalAnalysisCommitInfo(String partition) implements Serializable {
}
