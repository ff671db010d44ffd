package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

/**
 * The update trigger of GitLab merge requests. This server has no GitLab connector or client, so the trigger
 * has no provider and cannot run; it only names the trigger class of the connector type.
 */
public abstract class GitLabMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<MergeRequestProvider<Object, Object>, Object, Object> {
}
