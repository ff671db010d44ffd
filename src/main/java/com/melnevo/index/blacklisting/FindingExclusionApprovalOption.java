package com.melnevo.index.blacklisting;

import org.conqat.engine.persistence.store.StorageException;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;

/**
 * Project option {@value #OPTION_ID} with the approval workflow of exclusions: whether ignore rules of software
 * composition violations wait for approval, whether their creators may approve or reject them themselves and whether
 * rejections are mailed. It is stored in the {@link ProjectOptionIndex} under {@code <p>:}{@value #OPTION_ID}; a
 * project without it has no approval workflow.
 */
public class FindingExclusionApprovalOption implements IOption {

	/**
	 * Kept at 1 so serialized options still read back while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "finding-exclusion-approval";

	/** Whether new ignore rules of violations are pending until approved. */
	@JsonProperty("approvalWorkflowForCompositionViolations")
	public boolean approvalWorkflowForCompositionViolations = false;

	/** Whether the creator of an ignore rule may approve or reject it. */
	@JsonProperty("allowSelfApproval")
	public boolean allowSelfApproval = false;

	/** Whether no mails are sent about rejections. */
	@JsonProperty("suppressMailNotifications")
	public boolean suppressMailNotifications = false;

	/** Returns the option set for the project, or the default (no approval workflow) if none is set. */
	public static FindingExclusionApprovalOption getInstance(ProjectOptionIndex projectOptionIndex)
			throws StorageException {
		// Reads the option stored for the project in project scope under OPTION_ID.
		FindingExclusionApprovalOption option = ProjectOptionRegistry.getInstance().getOption(
				ProjectOptionRegistry.PROJECT_SCOPE, OPTION_ID, null, FindingExclusionApprovalOption.class,
				projectOptionIndex);
		// Without a stored option, a new instance with all three flags false is returned. Callers
		// never get null, and such a project has no approval workflow and no self approval.
		if (option == null) {
			return new FindingExclusionApprovalOption();
		}
		return option;
	}

	/** Returns whether new ignore rules of violations are pending until approved. */
	public boolean shouldUseApprovalWorkFlowForCompositionViolations() {
		return approvalWorkflowForCompositionViolations;
	}

	/** Returns whether the creator of an ignore rule may approve or reject it. */
	public boolean isAllowSelfApproval() {
		return allowSelfApproval;
	}

	/** Returns whether no mails are sent about rejections. */
	public boolean shouldSuppressMailNotifications() {
		return suppressMailNotifications;
	}
}
