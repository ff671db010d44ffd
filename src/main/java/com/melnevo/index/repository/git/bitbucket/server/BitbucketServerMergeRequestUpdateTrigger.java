package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

/**
 * The update trigger of Bitbucket Data Center merge requests. This server has no Bitbucket Data Center connector or client, so the trigger
 * has no provider and cannot run; it only names the trigger class of the connector type.
 */
public abstract class BitbucketServerMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<MergeRequestProvider<Object, Object>, Object, Object> {
}
