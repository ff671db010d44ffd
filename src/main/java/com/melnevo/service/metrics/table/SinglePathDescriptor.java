package com.melnevo.service.metrics.table;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One path of a metric table: a file or a folder (uniform path, the empty path for the root).
 *
 * @param uniformPath the uniform path
 * @param file whether the path is a file
 */
public record SinglePathDescriptor(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("file") boolean file) {

	/** Returns the uniform path. */
	public String getUniformPath() {
		// Returns the same value as the record accessor uniformPath().
		return uniformPath;
	}
}
