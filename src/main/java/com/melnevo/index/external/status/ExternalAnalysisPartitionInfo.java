package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A partition of external uploads with its number of uploads and the newest one.
 *
 * @param partition the name of the partition
 * @param uploadCount the number of upload commits of the partition
 * @param latestUploadTimestamp the timestamp of the newest upload commit
 */
public record ExternalAnalysisPartitionInfo(@JsonProperty("partition") String partition,
		@JsonProperty("uploadCount") int uploadCount,
		@JsonProperty("latestUploadTimestamp") long latestUploadTimestamp) {
}
