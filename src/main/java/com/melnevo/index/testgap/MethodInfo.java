package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;

/**
 * A method of the analysed code at a commit: its location, name and lines, a hash of its code (without comments),
 * the timestamp at which it was added, the commit at which its code last changed and all changes of its code. A method
 * is known by its {@link #getMethodKey() key}, the uniform path of its file, its name and the index among the methods
 * of that name in the file.
 */
public class MethodInfo implements Serializable {

	private static final long serialVersionUID = 1;

	/** The location of the method. */
	private final MethodLocation location;

	/** The key of the method. */
	private final String methodKey;

	/** The name of the method. */
	private final String methodName;

	/** The first line of the method (1-based). */
	private final int startLine;

	/** The last line of the method (1-based). */
	private final int endLine;

	/** The hash of the method's code. */
	private final String contentHash;

	/** The timestamp of the commit that added the method. */
	private final long additionTimestamp;

	/** The commit at which the method's code last changed (or was added). */
	private final CommitDescriptor lastInfoUpdateCommit;

	/** The changes of the method's code, its addition first. */
	private final ArrayList<Change> changes;

	/** Constructor. */
	public MethodInfo(MethodLocation location, String methodKey, String methodName, int startLine, int endLine,
			String contentHash, long additionTimestamp, CommitDescriptor lastInfoUpdateCommit, List<Change> changes) {
		this.location = location;
		this.methodKey = methodKey;
		this.methodName = methodName;
		this.startLine = startLine;
		this.endLine = endLine;
		this.contentHash = contentHash;
		this.additionTimestamp = additionTimestamp;
		this.lastInfoUpdateCommit = lastInfoUpdateCommit;
		// Copied so the stored list cannot be changed through the caller's list. getChanges
		// returns this copy itself, so a caller that modifies the result modifies this method
		// info.
		this.changes = new ArrayList<>(changes);
	}

	/** Returns the location of the method. */
	public MethodLocation getLocation() {
		return location;
	}

	/** Returns the key of the method ({@code <uniform path>#<name>#<index>}). */
	public String getMethodKey() {
		// e.g. a/B.java#run#2 for the second method named run in that file. MethodInfoUpdater
		// counts from 1 in parse order.
		return methodKey;
	}

	/** Returns the name of the method. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the first line of the method. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line of the method. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the hash of the method's code. */
	public String getContentHash() {
		return contentHash;
	}

	/** Returns the timestamp of the commit that added the method. */
	public long getAdditionTimestamp() {
		return additionTimestamp;
	}

	/** Returns the commit at which the method's code last changed. */
	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	/** Returns the changes of the method's code, its addition first. */
	public List<Change> getChanges() {
		return changes;
	}

	/**
	 * A change of a method's code: the timestamp and the message ({@code null} if none) of the commit that made it.
	 *
	 * @param timestamp the timestamp of the commit
	 * @param message the commit message
	 */
	public record Change(long timestamp, String message) implements Serializable {
	}
}
