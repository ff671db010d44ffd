package com.melnevo.service.servicenow.findings;

import java.util.List;

/** Removes findings that must not be exported. */
@FunctionalInterface
public interface IServiceNowFindingItemFilter {

	/** Returns the items to keep, in their order; the given list may be changed. */
	List<ServiceNowFindingItem> apply(List<ServiceNowFindingItem> items);
}
