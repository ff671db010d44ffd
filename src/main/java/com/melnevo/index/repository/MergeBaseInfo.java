package com.melnevo.index.repository;

import java.io.Serializable;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.engine.index.shared.CommitDescriptor;

/**
 * Where a source branch meets a target branch of a (possible) merge: the merge base and, if known, the point where
 * the source branch was branched off.
 */
public class MergeBaseInfo implements Serializable {

	/**
	 * Instances are serialized, so changing the fields needs this value reconsidered.
	 */
	private static final long serialVersionUID = 1L;

	private final CommitDescriptor mergeBase;

	/**
	 * May be null; getBranchPoint wraps it so callers get an Optional instead.
	 */
	private final @Nullable CommitDescriptor branchPoint;

	/** Constructor. */
	public MergeBaseInfo(CommitDescriptor mergeBase, @Nullable CommitDescriptor branchPoint) {
		this.mergeBase = mergeBase;
		this.branchPoint = branchPoint;
	}

	/** Returns the merge base, the newest commit of the target that the source contains. */
	public CommitDescriptor getMergeBase() {
		return mergeBase;
	}

	/** Returns the commit the source branch was branched off at, if known. */
	public Optional<CommitDescriptor> getBranchPoint() {
		return Optional.ofNullable(branchPoint);
	}
}
