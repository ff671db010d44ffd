package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.util.JsonSerializationException;

/**
 * Runs a rollback (the {@link RollbackRequest} is the job's parameter). It runs alone in its project and does the
 * scheduler's part of the rollback: it counts the rollback and rolls back the recorded store writes, so that the
 * commits after the kept ones can be analysed again without conflicts.
 */
public class RollbackTrigger extends PrivilegedTrigger {

	/** The id of this trigger. */
	public static final TriggerId<RollbackTrigger> TRIGGER_ID = TriggerId.of(RollbackTrigger.class);

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer)
			throws JsonSerializationException {
		RollbackRequest rollback = job.getJob().getParameterObject(RollbackRequest.class);
		LOGGER.info("Rolling back project {}: {}", job.getJob().getInternalProjectId(), rollback);
		return List.of((schedulingHelper, finishedJob) -> schedulingHelper.getProgress().applyRollback(rollback));
	}

	/** The rollback job never causes another rollback. */
	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}
}
