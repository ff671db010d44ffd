package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Decides whether a rollback is postponed for manual inspection instead of run: a rollback whose id has already run
 * {@value #MAX_RUNS_PER_ROLLBACK_ID} times would only repeat a loop of rollbacks (the analysis after the rollback ran
 * into the same conflict or failure again).
 */
public class PostponedRollbackDecider {

	private static final Logger LOGGER = LogManager.getLogger();

	/** How often the rollbacks of one id may run. */
	private static final int MAX_RUNS_PER_ROLLBACK_ID = 2;

	/** Supplies the public id of the project (for the log). */
	private final Supplier<PublicProjectId> publicProjectIdSupplier;

	/** The progress of the project. */
	private final ProjectAnalysisProgress progress;

	/** Constructor. */
	public PostponedRollbackDecider(IndexLayer indexLayer, InternalProjectId projectId,
			Supplier<PublicProjectId> publicProjectIdSupplier, ProjectAnalysisProgress progress) {
		this.publicProjectIdSupplier = publicProjectIdSupplier;
		this.progress = progress;
	}

	/** Returns whether the rollback, caused by the job (if any), is to be postponed. */
	public boolean rollbackShouldBePostponed(RollbackRequest rollbackRequest, @Nullable JobDescriptor causingJob)
			throws StorageException {
		// The number of times rollbacks with this id have already run.
		long runs = progress.getRollbackCount(rollbackRequest.id());
		// With the limit of 2, counts 0 and 1 let the rollback run. From count 2 on, every further
		// request with this id is postponed.
		if (runs < MAX_RUNS_PER_ROLLBACK_ID) {
			return false;
		}
		LOGGER.warn("Rollback {} of project {} (caused by {}) already ran {} times", rollbackRequest.id(),
				publicProjectIdSupplier.get(), causingJob, runs);
		return true;
	}
}
