package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.core.index.IndexLayer;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.IProjectId;

/**
 * What the metrics of the test gap prioritization are computed for.
 *
 * @param indexLayer the index layer
 * @param projectId the project
 * @param commit the commit of the current method versions
 * @param baselineTimestamp the baseline of the test gap analysis
 */
public record MetricComputationContext(IndexLayer indexLayer, IProjectId projectId, CommitDescriptor commit,
		long baselineTimestamp) {
}
