package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * A report archive (zip) of an external upload: where it lies, its partition and the reports it held.
 *
 * @param archivePath the key of the archive in its storage
 * @param partition the partition of the upload
 * @param reports the reports in the archive, each as {@code <format>: <file>}
 */
public record ExternalAnalysisReportArchiveInfo(@JsonProperty("archivePath") String archivePath,
		@JsonProperty("partition") String partition, @JsonProperty("reports") List<String> reports)
		implements Serializable {
}
