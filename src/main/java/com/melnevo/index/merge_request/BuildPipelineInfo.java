package com.melnevo.index.merge_request;

import java.io.Serializable;

/** Whether the build pipelines of a merge request's head have completed. */
public record BuildPipelineInfo(boolean isBuildComplete) implements Serializable {
}
