package com.melnevo.core.committree;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;

import java.util.List;

import org.conqat.engine.index.shared.ParentedCommitDescriptor;

/** The commits of a commit tree that one scheduling pass handed to analysis, with their parents, in order. */
public class CommitSchedulingResult {

	/** The scheduled commits. */
	private final List<ParentedCommitDescriptor> scheduledCommits;

	/** Constructor. */
	public CommitSchedulingResult(List<ParentedCommitDescriptor> scheduledCommits) {
		// The copy is unmodifiable and rejects null commits.
		this.scheduledCommits = List.copyOf(scheduledCommits);
	}

	/** Returns the scheduled commits. */
	public List<ParentedCommitDescriptor> getScheduledCommits() {
		return scheduledCommits;
	}

	/** Returns the actions with which a change retriever schedules the connector's change persister for the commits. */
	public List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> changeRetrieverActions(
			Class<?> changePersisterClass, String connectorIdentifier) {
		// Copying widens the element type. A list of ScheduleCommitJob is not a list of the action
		// interface, but each job is one.
		return List.copyOf(scheduleChangePersister(changePersisterClass, connectorIdentifier));
	}

	/** Returns the actions with which a change persister schedules itself for the commits. */
	public List<IPostTriggerAction.IChangePersisterPostTriggerAction> changePersisterPostTriggerActions(
			Class<?> changePersisterClass, String connectorIdentifier) {
		return List.copyOf(scheduleChangePersister(changePersisterClass, connectorIdentifier));
	}

	private List<IPostTriggerAction.ScheduleCommitJob> scheduleChangePersister(Class<?> changePersisterClass,
			String connectorIdentifier) {
		// All jobs share one trigger id, that of the connector's change synchronizer.
		TriggerId<?> changePersister = TriggerId.ofChangeSynchronizer(changePersisterClass, connectorIdentifier);
		// One job per commit, in the order of the scheduled commits.
		return scheduledCommits.stream()
				.map(commit -> new IPostTriggerAction.ScheduleCommitJob(changePersister, commit)).toList();
	}
}
