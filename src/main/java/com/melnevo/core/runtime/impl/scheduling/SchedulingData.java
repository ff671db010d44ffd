package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.index.collections.DurableIdGenerator;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The scheduling data of all projects of the project index: it creates the {@link ProjectSchedulingData} of each
 * project on first use and holds what the projects share (job ids, rate limits, the stamp of changes to assigned
 * jobs).
 */
public class SchedulingData {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The storage. */
	private final IndexLayer indexLayer;

	/** Hands out the ids of the scheduled jobs. */
	private final DurableIdGenerator idGenerator;

	/** Records the completion of the analysis of commits. */
	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport =
			new PerformanceMetricsIndex.CompletedRevisionSupport();

	/** The rate limits of remote resources. */
	private final RateLimitingSupport rateLimitingSupport = new RateLimitingSupport();

	/** Changes whenever a job is assigned to a worker or removed from the assigned jobs of any project. */
	private final AtomicLong assignedJobsModificationStamp = new AtomicLong();

	/** The scheduling data of the projects created so far. */
	private final Map<InternalProjectId, ProjectSchedulingData> projects = new ConcurrentHashMap<>();

	/** Constructor. */
	public SchedulingData(IndexLayer indexLayer) throws StorageException {
		this.indexLayer = indexLayer;
		idGenerator = indexLayer.openGlobalIndex(DurableIdGenerator.class);
	}

	/**
	 * Returns the scheduling data of the project, creating it (with its triggers to be loaded on first access) if
	 * needed.
	 */
	public ProjectSchedulingData getProjectSchedulingData(InternalProjectId projectId)
			throws StorageException, TriggerCompilationException {
		// Lock-free fast path for projects whose data already exists.
		ProjectSchedulingData data = projects.get(projectId);
		if (data != null) {
			return data;
		}
		synchronized (projects) {
			// Looked up again under the lock so that concurrent first calls create only one
			// instance per project.
			data = projects.get(projectId);
			if (data == null) {
				data = new ProjectSchedulingData(projectId, indexLayer, idGenerator, completedRevisionSupport, this);
				// Marked before it is put, so no other thread sees the data before its triggers
				// are set to load on first access.
				data.markForTriggerReload();
				projects.put(projectId, data);
			}
			return data;
		}
	}

	/**
	 * Returns the scheduling data of all projects of the project index and of the maintenance project; drops that of projects no longer in it. For a
	 * project being deleted only privileged jobs are handed out. Projects whose data cannot be created are left out
	 * (logged).
	 */
	public List<ProjectSchedulingData> getAllProjectSchedulingData() throws StorageException {
		List<ProjectSchedulingData> result = new ArrayList<>();
		Set<InternalProjectId> projectIds = new HashSet<>();
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			projectIds.add(project.getInternalId());
			try {
				ProjectSchedulingData data = getProjectSchedulingData(project.getInternalId());
				data.runWithSchedulingHelper(
						helper -> helper.getAssignedJobs().setDeletingProject(project.isDeleting()));
				result.add(data);
			} catch (StorageException | TriggerCompilationException e) {
				// The failed project is left out of the result, but its id stays in the set, so
				// its existing data is kept rather than dropped.
				LOGGER.error("Could not create the scheduling data of project " + project + ": " + e.getMessage(), e);
			}
		}
		try {
			result.add(getProjectSchedulingData(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID));
			// The maintenance project is not in the project index; its id is added so the retain
			// below keeps it. If its triggers fail to compile, its data is dropped.
			projectIds.add(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
		} catch (TriggerCompilationException e) {
			LOGGER.error("Could not create the scheduling data of the maintenance project: " + e.getMessage(), e);
		}
		// Removing through the key set view removes the map entries; dropped data is created again
		// on next use.
		projects.keySet().retainAll(projectIds);
		return result;
	}

	/** Returns the jobs of all projects that are assigned to workers. */
	public Collection<JobDescriptor> getOverallAssignedJobs() throws StorageException {
		// Covers only projects whose data exists at the time of the call.
		return projects.values().stream().flatMap(data -> data.getAssignedJobs().stream()).toList();
	}

	/** Records that the assigned jobs of a project changed. */
	public void recordAssignedJobsChange() {
		// Only a counter: readers compare two readings to learn whether anything changed in
		// between.
		assignedJobsModificationStamp.incrementAndGet();
	}

	/** Returns a stamp that changes whenever the assigned jobs of any project change. */
	public long getAssignedJobsModificationStamp() {
		return assignedJobsModificationStamp.get();
	}

	/** Returns the rate limits of remote resources. */
	public RateLimitingSupport getRateLimitingSupport() {
		return rateLimitingSupport;
	}

	/**
	 * Returns the share (from 0 inclusive to 1 exclusive) of a period by which the periodic jobs of the project are
	 * offset, so that the periodic jobs of different projects do not all start at once. It is the same in each run of
	 * the server.
	 */
	public double getProjectOffsetFactor(InternalProjectId projectId) {
		// floorMod keeps the result in 0 to 999 for negative hash codes, e.g. -1 gives 999 and so
		// 0.999. String hash codes do not vary between runs.
		return Math.floorMod(projectId.toString().hashCode(), 1000) / 1000.0;
	}

	/**
	 * Drops the scheduling data of the project; it is created again from the storage on its next use, which queues
	 * the jobs recorded as assigned again.
	 */
	public void invalidateProject(InternalProjectId projectId) {
		// A thread already holding the dropped data can still use it; the next lookup creates a
		// new instance.
		projects.remove(projectId);
	}
}
