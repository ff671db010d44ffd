package com.melnevo.index.blacklisting;

import java.io.Serializable;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A change of the flagging of one finding, as recorded in a {@link FindingBlacklistCommit}: the finding (with its
 * message and file at the time), whether it is flagged or unflagged, by whom, and the flagging added or removed.
 */
public class FindingBlacklistEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String findingId;

	private final String findingMessage;

	/** The flagging added, or the one removed ({@code null} if it was not known). */
	private final @Nullable FindingBlacklistInfo blacklistInfo;

	private final EFindingBlacklistUpdateType type;

	/** The name of the user who made the change. */
	private final String userName;

	/** The uniform path of the finding's file. */
	private final String uniformPath;

	private FindingBlacklistEvent(String findingId, String findingMessage, @Nullable FindingBlacklistInfo blacklistInfo,
			EFindingBlacklistUpdateType type, String userName, String uniformPath) {
		this.findingId = findingId;
		this.findingMessage = findingMessage;
		this.blacklistInfo = blacklistInfo;
		this.type = type;
		this.userName = userName;
		this.uniformPath = uniformPath;
	}

	/** Creates the event that flags the finding by the user with the info (recorded as flagged by the user). */
	public static FindingBlacklistEvent createAddedEvent(String findingId, String findingMessage,
			FindingBlacklistInfo blacklistInfo, String userName, String uniformPath) {
		// The info must not be null. Its user name is replaced by the acting user, so the stored
		// flagging always names who flagged it.
		return new FindingBlacklistEvent(findingId, findingMessage, blacklistInfo.withUserName(userName),
				EFindingBlacklistUpdateType.ADD, userName, uniformPath);
	}

	/** Creates the event that removes the flagging (the info, if known) of the finding by the user. */
	public static FindingBlacklistEvent createRemovedEvent(String findingId, String findingMessage, String userName,
			String uniformPath, @Nullable FindingBlacklistInfo blacklistInfo) {
		// The parameter order differs from createAddedEvent: the info comes last and may be null.
		// Applying the removal needs only the finding id.
		return new FindingBlacklistEvent(findingId, findingMessage, blacklistInfo, EFindingBlacklistUpdateType.REMOVE,
				userName, uniformPath);
	}

	/** Returns the id of the finding. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the flagging added or removed, if known. */
	public Optional<FindingBlacklistInfo> getBlacklistInfo() {
		// The field may be null, notably for a removal whose flagging was not known.
		return Optional.ofNullable(blacklistInfo);
	}

	/** Returns whether the finding is flagged or unflagged. */
	public EFindingBlacklistUpdateType getType() {
		return type;
	}

	@Override
	public String toString() {
		// This text is meant for logs and debugging and is not parsed back.
		return type + " " + findingId + " (" + uniformPath + ": " + findingMessage + ") by " + userName;
	}

	/** A change of an exclusion in the approval workflow. */
	public enum EExtendedBlacklistChangeType {

		/** Excluded directly, without approval workflow. */
		EXCLUSION,

		/** Requested, waiting for approval. */
		PENDING_EXCLUSION,

		/** Approved. */
		APPROVAL,

		/** Rejected. */
		REJECTION
	}
}
