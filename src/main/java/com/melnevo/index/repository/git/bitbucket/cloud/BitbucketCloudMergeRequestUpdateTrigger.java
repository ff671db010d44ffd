package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

/**
 * The update trigger of Bitbucket Cloud merge requests. This server has no Bitbucket Cloud connector or client, so the trigger
 * has no provider and cannot run; it only names the trigger class of the connector type.
 */
public abstract class BitbucketCloudMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<MergeRequestProvider<Object, Object>, Object, Object> {
}
