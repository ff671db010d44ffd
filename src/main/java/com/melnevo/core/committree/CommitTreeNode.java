package com.melnevo.core.committree;

import java.io.Serializable;
import java.util.List;
import java.util.OptionalLong;

/** A node of a {@link CommitTree}, changed by the analysis steps that retrieve and persist its changes. */
public class CommitTreeNode implements ICommitTreeNode, Serializable {

	/**
	 * Stored trees are deserialized with this version. Any change to the fields must stay readable
	 * for trees already stored.
	 */
	private static final long serialVersionUID = 1L;

	/** The revision and branch. */
	private final CommitTreeRevision revision;

	/** The timestamp as the repository gives it. */
	private final long originalTimestamp;

	/** The parents, the first parent first. */
	private final List<CommitTreeRevision> parentRevisions;

	/** The adjusted timestamp, or {@code null} while it is not adjusted. */
	private Long adjustedTimestamp;

	/** The state. */
	private ECommitTreeNodeState state = ECommitTreeNodeState.NEW;

	/** Constructor for a new node. */
	public CommitTreeNode(CommitTreeRevision revision, long originalTimestamp, List<CommitTreeRevision> parentRevisions) {
		this.revision = revision;
		this.originalTimestamp = originalTimestamp;
		// The copy is immutable, rejects null parents, and does not reflect later changes to the
		// caller's list.
		this.parentRevisions = List.copyOf(parentRevisions);
	}

	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	@Override
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	@Override
	public OptionalLong getAdjustedTimestamp() {
		// A null field means not adjusted yet. It is kept as null, not 0, so that 0 stays a valid
		// timestamp.
		return adjustedTimestamp == null ? OptionalLong.empty() : OptionalLong.of(adjustedTimestamp);
	}

	/** Sets the adjusted timestamp. */
	public void setAdjustedTimestamp(long adjustedTimestamp) {
		// This may be called again at any state. The state itself is not checked or changed here.
		this.adjustedTimestamp = adjustedTimestamp;
	}

	@Override
	public ECommitTreeNodeState getState() {
		return state;
	}

	@Override
	public List<CommitTreeRevision> getParentRevisions() {
		return parentRevisions;
	}

	/** Marks the node as handed to analysis. */
	public void setScheduled() {
		state = ECommitTreeNodeState.SCHEDULED;
	}

	/** Marks the node as analysed. */
	public void setProcessed() {
		state = ECommitTreeNodeState.PROCESSED;
	}

	/** Marks the node as analysed without changes. */
	public void setEmpty() {
		state = ECommitTreeNodeState.EMPTY;
	}

	/** Marks the node as not analysed on its branch. */
	public void setSkipped() {
		state = ECommitTreeNodeState.SKIPPED;
	}

	/** Returns the node to the state of a new node, so that it is analysed again. */
	public void reset() {
		// The adjusted timestamp is kept, so a reset node can be scheduled again right away.
		state = ECommitTreeNodeState.NEW;
	}

	@Override
	public String toString() {
		return revision + " (" + state + ")";
	}
}
