package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.util.List;
import java.util.Objects;

/**
 * Forces a rollback of the analysis after the job's scheduling commit, which itself is kept; the job's scheduling
 * reason becomes the reason of the rollback.
 */
public class ForceRollbackTrigger extends PrivilegedTrigger {

	/** The id of this trigger. */
	public static final TriggerId<ForceRollbackTrigger> TRIGGER_ID = TriggerId.of(ForceRollbackTrigger.class);

	@Override
	public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer) {
		JobDescriptor jobDescriptor = job.getJob();
		// EXCLUSIVE keeps the scheduling commit and discards only what follows it. A job without a
		// scheduling commit fails here with a NullPointerException.
		RollbackRequest rollback = RollbackRequest.builder()
				.withRollbackCommit(Objects.requireNonNull(jobDescriptor.getSchedulingCommit(),
						"A forced rollback needs a scheduling commit"), RollbackRequest.ERollbackInclusiveness.EXCLUSIVE)
				.withReason(jobDescriptor.getSchedulingReason()).build();
		// This trigger changes no store itself; it only hands the rollback request on as a
		// post-trigger action.
		return List.of(new IPostTriggerAction.RequestRollback(rollback));
	}
}
