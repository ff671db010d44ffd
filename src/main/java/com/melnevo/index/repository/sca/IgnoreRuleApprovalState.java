package com.melnevo.index.repository.sca;

import java.io.Serializable;

import com.melnevo.index.blacklisting.FindingBlacklistEvent.EExtendedBlacklistChangeType;

/**
 * Where an ignore rule stands in the approval workflow.
 *
 * @param state     the last change: a direct exclusion, a pending exclusion, its approval or its rejection
 * @param user      the user who approved or rejected the rule, or {@code null}
 * @param notes     the comment of the approval or rejection, or {@code null}
 * @param timestamp when the rule was approved or rejected (epoch millis), or {@code null}
 */
public record IgnoreRuleApprovalState(EExtendedBlacklistChangeType state, String user, String notes, Long timestamp)
		implements Serializable {
}
