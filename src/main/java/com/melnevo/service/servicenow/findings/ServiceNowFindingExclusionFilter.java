package com.melnevo.service.servicenow.findings;

import java.util.List;
import java.util.function.Predicate;

import org.conqat.lib.commons.collections.CollectionUtils;

import com.melnevo.index.blacklisting.EFindingBlacklistType;

/** Keeps the findings that a condition accepts. */
public class ServiceNowFindingExclusionFilter implements IServiceNowFindingItemFilter {

	/** Whether a finding is kept. */
	private final Predicate<ServiceNowFindingItem> keep;

	/** Constructor. */
	public ServiceNowFindingExclusionFilter(Predicate<ServiceNowFindingItem> keep) {
		// Items for which the predicate returns true are kept, and all others are dropped.
		this.keep = keep;
	}

	@Override
	public List<ServiceNowFindingItem> apply(List<ServiceNowFindingItem> items) {
		return CollectionUtils.filter(items, keep);
	}

	/** Accepts every finding that is not flagged as false positive (tolerated findings are still exported). */
	public static boolean noApprovedFalsePositives(ServiceNowFindingItem item) {
		// A finding without blacklist info is kept. Only the FALSE_POSITIVE type is removed, so
		// every other type passes.
		return item.blacklistInfo() == null || item.blacklistInfo().getType() != EFindingBlacklistType.FALSE_POSITIVE;
	}
}
