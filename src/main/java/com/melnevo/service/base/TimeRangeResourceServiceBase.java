package com.melnevo.service.base;

/**
 * Base class of the services that report on projects over a time range, given per request by a baseline and an end
 * commit; each project's commits are resolved in its own storage.
 */
public abstract class TimeRangeResourceServiceBase extends ApiBase {
}
