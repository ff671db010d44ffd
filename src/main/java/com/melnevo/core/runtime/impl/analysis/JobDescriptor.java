package com.melnevo.core.runtime.impl.analysis;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.jspecify.annotations.Nullable;

/**
 * Describes a job: the trigger to run for a project, the commit it runs for (if any), its parameter and why it was
 * scheduled. Jobs scheduled in the course of a rollback carry the id of that rollback.
 */
public class JobDescriptor implements Serializable {

	/**
	 * Keep this id in step with the fields, since serialized jobs are read back only if the id
	 * matches.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The project. */
	private final InternalProjectId internalProjectId;

	/** The trigger to run. */
	private final TriggerId<?> triggerId;

	/** The commit the job runs for, {@code null} for a job that is not bound to a commit. */
	private final @Nullable CommitDescriptor schedulingCommit;

	/** The parameter: a string as given, any other object as JSON; {@code null} if there is none. */
	private final @Nullable String parameter;

	/** Why the job was scheduled. */
	private final String schedulingReason;

	/** Whether scheduling the job checks for conflicts that need a rollback. */
	private final boolean rollbackRelevant;

	/** The id of the rollback in whose course the job was scheduled, or {@code null}. */
	private final @Nullable String rollbackId;

	/** The remote resource the job accesses, or {@code null}. */
	private final @Nullable RateLimitableResource remoteResource;

	/** Constructor for a job of the trigger of the class; the parameter is kept as is if it is a string, else as JSON. */
	public JobDescriptor(InternalProjectId internalProjectId, Class<?> triggerClass,
			@Nullable CommitDescriptor schedulingCommit, @Nullable Object parameter, String schedulingReason) {
		this(internalProjectId, TriggerId.of(triggerClass), schedulingCommit, parameter, schedulingReason);
	}

	/** Constructor for a job of the trigger; the parameter is kept as is if it is a string, else as JSON. */
	public JobDescriptor(InternalProjectId internalProjectId, TriggerId<?> triggerId,
			@Nullable CommitDescriptor schedulingCommit, @Nullable Object parameter, String schedulingReason) {
		// Jobs built this way are checked for rollback conflicts and carry no rollback id and no
		// remote resource; attach a rollback id with withRollbackId.
		this(internalProjectId, triggerId, schedulingCommit, toParameterString(parameter), schedulingReason, true, null,
				null);
	}

	/**
	 * Every constructor and factory ends here. All fields are final, so changes build a new
	 * object.
	 */
	private JobDescriptor(InternalProjectId internalProjectId, TriggerId<?> triggerId,
			@Nullable CommitDescriptor schedulingCommit, @Nullable String parameter, String schedulingReason,
			boolean rollbackRelevant, @Nullable String rollbackId, @Nullable RateLimitableResource remoteResource) {
		this.internalProjectId = internalProjectId;
		this.triggerId = triggerId;
		this.schedulingCommit = schedulingCommit;
		this.parameter = parameter;
		this.schedulingReason = schedulingReason;
		this.rollbackRelevant = rollbackRelevant;
		this.rollbackId = rollbackId;
		this.remoteResource = remoteResource;
	}

	/**
	 * Returns the job that runs the rollback trigger of the class for the request. It is scheduled at the request's
	 * scheduling commit (none for a request that rolls back everything) and never causes another rollback.
	 */
	public static JobDescriptor forRollback(InternalProjectId internalProjectId, RollbackRequest rollbackRequest,
			Class<?> rollbackTriggerClass) {
		CommitDescriptor schedulingCommit = rollbackRequest.schedulingCommit();
		// A request that rolls back everything carries this marker commit. It is mapped to null so
		// the job is not bound to any commit.
		if (RollbackRequest.ROLLBACK_REQUESTED_COMMIT.equals(schedulingCommit)) {
			schedulingCommit = null;
		}
		// The whole request is stored as JSON so the rollback trigger can read it back with
		// getParameterObject. rollbackRelevant is false, which keeps the rollback job itself out
		// of the conflict check.
		return new JobDescriptor(internalProjectId, TriggerId.of(rollbackTriggerClass), schedulingCommit,
				JsonUtils.serializeToJSON(rollbackRequest), rollbackRequest.reason(), false, rollbackRequest.id(), null);
	}

	/** Starts a job of the project. */
	public static Builder forProject(InternalProjectId internalProjectId) {
		return new Builder(internalProjectId);
	}

	/** Starts a job of the maintenance project, which runs server-wide jobs. */
	public static Builder forMaintenanceProject() {
		// All maintenance jobs share this fixed internal id, so their scheduling state lives in
		// the maintenance project's storage.
		return new Builder(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
	}

	/** Builds a job that is not bound to a commit. */
	public static final class Builder {

		/** The project. */
		private final InternalProjectId internalProjectId;

		/** The trigger to run. */
		private @Nullable TriggerId<?> triggerId;

		/** Why the job is scheduled. */
		private String schedulingReason = "";

		/** The parameter, {@code null} if there is none. */
		private @Nullable Object parameter;

		private Builder(InternalProjectId internalProjectId) {
			this.internalProjectId = internalProjectId;
		}

		/** Sets the privileged trigger of the class as the trigger to run. */
		public Builder withPrivilegedTrigger(Class<? extends PrivilegedTrigger> triggerClass) {
			triggerId = TriggerId.of(triggerClass);
			return this;
		}

		/** Sets why the job is scheduled. */
		public Builder withSchedulingReason(String schedulingReason) {
			this.schedulingReason = schedulingReason;
			return this;
		}

		/** Sets the parameter: a string is kept as is, any other object as JSON. */
		public Builder withParameter(Object parameter) {
			this.parameter = parameter;
			return this;
		}

		/** Returns the job. */
		public JobDescriptor build() {
			// Builder jobs are never bound to a commit. Building without withPrivilegedTrigger
			// throws a NullPointerException with the message "No trigger set".
			return new JobDescriptor(internalProjectId, Objects.requireNonNull(triggerId, "No trigger set"), null,
					parameter, schedulingReason);
		}
	}

	/** Returns a copy of this job that belongs to the rollback of the id. */
	public JobDescriptor withRollbackId(@Nullable String rollbackId) {
		// Keeps rollbackRelevant and the remote resource. Passing null detaches the job from any
		// rollback.
		return new JobDescriptor(internalProjectId, triggerId, schedulingCommit, parameter, schedulingReason,
				rollbackRelevant, rollbackId, remoteResource);
	}

	private static @Nullable String toParameterString(@Nullable Object parameter) {
		// A String is kept unchanged, not serialized, so it is not wrapped in JSON quotes.
		// Example: the text abc stays abc, while a record with n = 1 becomes its JSON object.
		if (parameter == null || parameter instanceof String) {
			return (String) parameter;
		}
		return JsonUtils.serializeToJSON(parameter);
	}

	/** Returns the project. */
	public InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}

	/** Returns the id of the trigger to run. */
	public TriggerId<?> getTriggerId() {
		return triggerId;
	}

	/** Returns the commit the job runs for, {@code null} for a job that is not bound to a commit. */
	public @Nullable CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Returns the commit the job runs for, {@code null} for a job that is not bound to a commit. */
	public @Nullable CommitDescriptor getSchedulingCommitDescriptor() {
		return schedulingCommit;
	}

	/** Returns the parameter, {@code null} if there is none. */
	public @Nullable String getParameter() {
		return parameter;
	}

	/** Returns the parameter read from its JSON form as an object of the type. */
	public <T> T getParameterObject(Class<T> type) throws JsonSerializationException {
		// Parses the stored text as JSON. For a parameter given as a plain string, this works only
		// if that string is itself JSON of the type.
		return JsonUtils.deserializeFromJson(parameter, type);
	}

	/** Returns why the job was scheduled. */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	/** Returns whether scheduling the job checks for conflicts that need a rollback. */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/** Returns the id of the rollback in whose course the job was scheduled, or {@code null}. */
	public @Nullable String getRollbackId() {
		return rollbackId;
	}

	/** Returns the remote resource the job accesses, or {@code null}. */
	public @Nullable RateLimitableResource getRemoteResource() {
		return remoteResource;
	}

	@Override
	public String toString() {
		// Jobs without a commit show only the trigger name and the reason, e.g. name (reason)
		// instead of name at commit (reason).
		String commit = schedulingCommit == null ? "" : " at " + schedulingCommit;
		return triggerId.getName() + commit + " (" + schedulingReason + ")";
	}
}
