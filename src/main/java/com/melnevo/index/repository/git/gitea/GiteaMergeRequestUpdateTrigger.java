package com.melnevo.index.repository.git.gitea;

import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

/**
 * The update trigger of Gitea merge requests. This server has no Gitea connector or client, so the trigger
 * has no provider and cannot run; it only names the trigger class of the connector type.
 */
public abstract class GiteaMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<MergeRequestProvider<Object, Object>, Object, Object> {
}
