package com.melnevo.index.external.status;

/**
 * A partition of external uploads with its number of uploads and the newest one.
 *
 * @param partition the name of the partition
 * @param uploadCount the number of upload commits of the partition
 * @param latestUploadTimestamp the timestamp of the newest upload commit
 */
public record ExternalAnalysisPartitionInfo(String partition, int uploadCount, long latestUploadTimestamp) {
}
