package com.melnevo.service.tasks;

import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Summarizes the tasks of a project: how many were created in a time range and how many have each status. */
public class TaskSummaryService {

	/** Returns whether the task was created in the time range (start inclusive, end exclusive). */
	public static boolean wasCreatedBetween(Task task, long start, long end) {
		// The range is half-open, so a task created exactly at a boundary counts in only one of
		// two adjacent ranges.
		return task.getCreated() >= start && task.getCreated() < end;
	}

	/** Returns the number of tasks that pass the filter per status; every status is present. */
	public static Map<ETaskStatus, Integer> toFilteredStatusCountMap(List<Task> tasks,
			Function<Task, Boolean> filter) {
		// Every status starts at zero, so an empty task list or a filter that matches nothing
		// still yields a complete map.
		Map<ETaskStatus, Integer> counts = new EnumMap<>(ETaskStatus.class);
		for (ETaskStatus status : ETaskStatus.values()) {
			counts.put(status, 0);
		}
		for (Task task : tasks) {
			if (filter.apply(task)) {
				counts.merge(task.getStatus(), 1, Integer::sum);
			}
		}
		return counts;
	}
}
