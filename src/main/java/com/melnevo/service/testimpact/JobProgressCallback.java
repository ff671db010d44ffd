package com.melnevo.service.testimpact;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Follows the progress of a job: the steps running now (a stack, outermost first; closing the callback that
 * {@link #processStarts} returns ends the innermost) and the steps done of the innermost one. Subclasses store it
 * where clients read it ({@link #progressChanged}); this class keeps it only.
 */
public class JobProgressCallback implements AutoCloseable {

	/** The names of the running steps, outermost first. */
	private final List<String> processes = new ArrayList<>();

	/** The number of sub-steps of the innermost step (0: unknown). */
	private int maxSteps;

	/** The number of sub-steps done of the innermost step. */
	private int stepsDone;

	/** Starts a step inside the running ones; closing the returned callback ends it. */
	public JobProgressCallback processStarts(String name) throws StorageException, InterruptedException {
		processes.add(name);
		// A new innermost step starts with unknown sub-steps; without the reset, the outer step's
		// counts would show against it.
		maxSteps = 0;
		stepsDone = 0;
		progressChanged(getProgressStack());
		return this;
	}

	/** Sets the number of sub-steps of the innermost step. */
	public void setProcessMaxSteps(int maxSteps) throws StorageException, InterruptedException {
		this.maxSteps = maxSteps;
		progressChanged(getProgressStack());
	}

	/** Reports a sub-step of the innermost step done. */
	public void reportProgress() throws StorageException, InterruptedException {
		stepsDone++;
		progressChanged(getProgressStack());
	}

	/** Reports that the job failed with the message. */
	public void reportFailure(String message) throws StorageException {
		// only the subclasses record failures
	}

	/** Ends the innermost step. */
	@Override
	public void close() throws StorageException, InterruptedException {
		// Closing with no step running is tolerated and only resets the counts.
		if (!processes.isEmpty()) {
			processes.removeLast();
		}
		// The counts are reset, not restored to the outer step's earlier values.
		maxSteps = 0;
		stepsDone = 0;
		progressChanged(getProgressStack());
	}

	/** Returns the running steps, outermost first; the innermost with its sub-steps done (of their number). */
	protected List<String> getProgressStack() {
		// A copy, so subclasses cannot alter the kept stack.
		List<String> stack = new ArrayList<>(processes);
		// Example: "Index" with 2 of 5 done becomes "Index (2/5)"; with 3 done of an unknown
		// number it becomes "Index (3)"; with both at 0 it stays "Index".
		if (!stack.isEmpty() && stepsDone + maxSteps > 0) {
			stack.set(stack.size() - 1, stack.getLast() + " (" + stepsDone + (maxSteps > 0 ? "/" + maxSteps : "") + ")");
		}
		return stack;
	}

	/** Called on each change of the progress with the running steps. */
	protected void progressChanged(List<String> progressStack) throws StorageException, InterruptedException {
		// kept here only
	}
}
