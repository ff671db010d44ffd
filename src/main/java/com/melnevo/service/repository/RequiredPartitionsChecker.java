package com.melnevo.service.repository;

import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;

/** Checks whether the connectors of a project have uploads in all partitions they require. */
public class RequiredPartitionsChecker {

	/**
	 * The upload state of one connector at a commit.
	 *
	 * @param connectorIdentifier the connector
	 * @param latestCommit        the newest commit of the connector at or before the checked one, or {@code null}
	 * @param requiredPartitions  the partitions the connector requires uploads in
	 * @param missingPartitions   those of them without upload
	 */
	public record MissingPartitionInfo(String connectorIdentifier, CommitDescriptor latestCommit,
			List<String> requiredPartitions, List<String> missingPartitions) {
	}
}
