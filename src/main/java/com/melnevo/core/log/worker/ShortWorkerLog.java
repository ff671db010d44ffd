package com.melnevo.core.log.worker;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase.EIndexLogLevel;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A message that a job (worker) logged. Repetitions of a message are recognized by its digest (see
 * {@link WorkerLogDigestIndexBase}); a listed entry can carry the times of all its repetitions.
 */
public class ShortWorkerLog extends ShortLogEntryBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty("level")
	private final EIndexLogLevel level;

	/** The job that logged the message. */
	@JsonProperty("job")
	private final String job;

	@JsonProperty("message")
	private final String message;

	/** The times of all repetitions of the message, or {@code null} if not collected. */
	@JsonProperty("occurrences")
	private ArrayList<Long> occurrences;

	/** Constructor. */
	public ShortWorkerLog(LogEntryIdentifier id, EIndexLogLevel level, String job, String message) {
		super(id);
		this.level = level;
		this.job = job;
		this.message = message;
	}

	/** Sets the times of all repetitions of the message. */
	public void setOccurrences(List<Long> occurrences) {
		// Copied into an ArrayList so the field stays serializable; a null list throws here rather
		// than marking the occurrences as not collected.
		this.occurrences = new ArrayList<>(occurrences);
	}

	/** Returns the digest that repetitions of the message share: a hash of job, level and message. */
	/* package */ String getDigest() {
		// The timestamp is left out of the hash, so every repetition of the same job, level and
		// message gets one digest. Changing this input makes digests that are already stored
		// unreachable.
		return DigestUtils.sha256Hex(job + "\n" + level + "\n" + message);
	}

	@Override
	public EIndexLogLevel getIndexLogLevel() {
		return level;
	}

	@Override
	public String getFormattedLogEntry() {
		// A single occurrence is the entry itself, so the count is shown only from two up. For
		// example, three occurrences append " (3 occurrences)".
		String repetitions = occurrences == null || occurrences.size() < 2 ? ""
				: " (" + occurrences.size() + " occurrences)";
		return formatTimestamp() + " " + level + " [" + job + "] " + message + repetitions;
	}
}
