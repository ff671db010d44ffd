package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

/**
 * The update trigger of SCM-Manager merge requests. This server has no SCM-Manager connector or client, so the trigger
 * has no provider and cannot run; it only names the trigger class of the connector type.
 */
public abstract class ScmManagerMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<MergeRequestProvider<Object, Object>, Object, Object> {
}
