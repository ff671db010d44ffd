package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.io.Serializable;
import java.util.UUID;

/**
 * A test minimization job of a user: its id, state and start (or last change) and the number, total duration and
 * hash of its listed tests. Instances are immutable; the {@code with…} methods return changed copies.
 */
public class TestMinimizationJobRun implements Serializable {

	/**
	 * Jobs are stored with Java serialization (see TestMinimizationJobsIndex); changing this value
	 * makes previously stored jobs unreadable.
	 */
	private static final long serialVersionUID = 1;

	/** The id of the job. */
	private final String id;

	/** The user who created the job. */
	private final String username;

	/** The state of the job. */
	@JsonProperty
	private final AsyncServiceJobRun.EJobStatus status;

	/** When the job was started or last changed. */
	@JsonProperty
	private final long startTimestamp;

	/** The number of listed tests. */
	private final int testCount;

	/** The total duration of the listed tests in milliseconds. */
	@JsonProperty
	private final long testDuration;

	/** The hash of the list of tests. */
	@JsonProperty
	private final String testListHash;

	/** Constructor for a new job without tests. */
	public TestMinimizationJobRun(String username, long startTimestamp, String testListHash) {
		// A new job gets a random id and starts as CREATED. It has no tests yet, so count and
		// duration start at 0, while the hash is known up front.
		this(UUID.randomUUID().toString(), username, AsyncServiceJobRun.EJobStatus.CREATED, startTimestamp, 0, 0,
				testListHash);
	}

	/**
	 * Only this class creates instances besides the public constructor, so id and username stay
	 * the same over a job's life.
	 */
	private TestMinimizationJobRun(String id, String username, AsyncServiceJobRun.EJobStatus status,
			long startTimestamp, int testCount, long testDuration, String testListHash) {
		this.id = id;
		this.username = username;
		this.status = status;
		this.startTimestamp = startTimestamp;
		this.testCount = testCount;
		this.testDuration = testDuration;
		this.testListHash = testListHash;
	}

	/** Returns the id of the job. */
	public String getId() {
		return id;
	}

	/** Returns the user who created the job. */
	public String getUsername() {
		return username;
	}

	/** Returns the number of listed tests. */
	public int getTestCount() {
		return testCount;
	}

	/** Returns a copy with the state. */
	public TestMinimizationJobRun withJobStatus(AsyncServiceJobRun.EJobStatus status) {
		// Every copy keeps the id, so storing it again under that id replaces the earlier state of
		// the job.
		return new TestMinimizationJobRun(id, username, status, startTimestamp, testCount, testDuration, testListHash);
	}

	/** Returns a copy with the start timestamp. */
	public TestMinimizationJobRun withStartTimestamp(long startTimestamp) {
		return new TestMinimizationJobRun(id, username, status, startTimestamp, testCount, testDuration, testListHash);
	}

	/** Returns a copy with the number of listed tests. */
	public TestMinimizationJobRun withTestCount(int testCount) {
		return new TestMinimizationJobRun(id, username, status, startTimestamp, testCount, testDuration, testListHash);
	}

	/** Returns a copy with the total duration of the listed tests. */
	public TestMinimizationJobRun withTestDuration(long testDuration) {
		return new TestMinimizationJobRun(id, username, status, startTimestamp, testCount, testDuration, testListHash);
	}

	/** Returns a copy with the hash of the list of tests. */
	public TestMinimizationJobRun withTestListHash(String testListHash) {
		return new TestMinimizationJobRun(id, username, status, startTimestamp, testCount, testDuration, testListHash);
	}
}
