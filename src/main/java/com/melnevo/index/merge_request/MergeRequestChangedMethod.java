package com.melnevo.index.merge_request;

/**
 * A method changed within a merge request, as listed in its test gap information. The first commit only passes
 * instances around; it reads none of their data.
 */
public final class MergeRequestChangedMethod {
}
