package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A test suggestion job of a user: its id, state, start (or last change), the steps running now (outermost first)
 * and the summary of its result. Instances are immutable; the {@code with…} methods return changed copies.
 *
 * @param <S> the type of the result summary
 */
public class TestSuggestionJobRun<S extends ITestSuggestionJobResultSummary> implements Serializable {

	/**
	 * Jobs are stored with Java serialization (see TestSuggestionJobsIndex); changing this value
	 * makes stored jobs unreadable.
	 */
	private static final long serialVersionUID = 1;

	/** The id of the job. */
	@JsonProperty
	private final String id;

	/** The user who created the job. */
	@JsonProperty
	private final String username;

	/** The state of the job. */
	@JsonProperty
	private final AsyncServiceJobRun.EJobStatus status;

	/** When the job was started or last changed. */
	@JsonProperty
	private final long startTimestamp;

	/** The steps running now, outermost first. */
	@JsonProperty
	private final ArrayList<String> progressStack;

	/** The summary of the result ({@code null} until done). */
	@JsonProperty
	private final @Nullable S resultSummary;

	/** Constructor for a new job. */
	public TestSuggestionJobRun(String username, long startTimestamp) {
		// A new job gets a random id and starts as CREATED, with no running steps and no summary.
		this(UUID.randomUUID().toString(), username, AsyncServiceJobRun.EJobStatus.CREATED, startTimestamp, List.of(),
				null);
	}

	private TestSuggestionJobRun(String id, String username, AsyncServiceJobRun.EJobStatus status,
			long startTimestamp, List<String> progressStack, @Nullable S resultSummary) {
		this.id = id;
		this.username = username;
		this.status = status;
		this.startTimestamp = startTimestamp;
		// Copying into an ArrayList keeps the caller's list, such as an immutable List.of, apart
		// and gives the field a serializable type.
		this.progressStack = new ArrayList<>(progressStack);
		this.resultSummary = resultSummary;
	}

	/** Returns the id of the job. */
	public String getId() {
		return id;
	}

	/** Returns the user who created the job. */
	public String getUsername() {
		return username;
	}

	/** Returns the state of the job. */
	public AsyncServiceJobRun.EJobStatus getStatus() {
		return status;
	}

	/** Returns the steps running now. */
	public List<String> getProgressStack() {
		// This is the instance's own list, not a copy; callers must not change it.
		return progressStack;
	}

	/** Returns the summary of the result. */
	public @Nullable S getResultSummary() {
		return resultSummary;
	}

	/** Returns a copy with the state. */
	public TestSuggestionJobRun<S> withJobStatus(AsyncServiceJobRun.EJobStatus status) {
		// Copies keep the id, so storing one under that id replaces the earlier state of the job.
		return new TestSuggestionJobRun<>(id, username, status, startTimestamp, progressStack, resultSummary);
	}

	/** Returns a copy with the start timestamp. */
	public TestSuggestionJobRun<S> withStartTimestamp(long startTimestamp) {
		return new TestSuggestionJobRun<>(id, username, status, startTimestamp, progressStack, resultSummary);
	}

	/** Returns a copy with the running steps. */
	public TestSuggestionJobRun<S> withProgressStack(List<String> progressStack) {
		return new TestSuggestionJobRun<>(id, username, status, startTimestamp, progressStack, resultSummary);
	}

	/** Returns a copy with the result summary (of the job's summary type). */
	@SuppressWarnings("unchecked")
	public TestSuggestionJobRun<S> withResultSummary(ITestSuggestionJobResultSummary resultSummary) {
		// The cast is unchecked because of erasure. A summary of another type is stored anyway and
		// fails with ClassCastException only where a caller reads it as S.
		return new TestSuggestionJobRun<>(id, username, status, startTimestamp, progressStack, (S) resultSummary);
	}
}
