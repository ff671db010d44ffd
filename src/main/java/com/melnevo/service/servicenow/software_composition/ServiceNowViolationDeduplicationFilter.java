package com.melnevo.service.servicenow.software_composition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

/** Keeps the first of the violations with the same id (one violation reported by several builds). */
public class ServiceNowViolationDeduplicationFilter implements UnaryOperator<List<ServiceNowViolationItem>> {

	@Override
	public List<ServiceNowViolationItem> apply(List<ServiceNowViolationItem> items) {
		Set<String> seenIds = new HashSet<>();
		List<ServiceNowViolationItem> result = new ArrayList<>();
		for (ServiceNowViolationItem item : items) {
			// Set.add is false for an id already seen, so the first item per id is kept and input
			// order is preserved.
			if (seenIds.add(item.violation().getId())) {
				result.add(item);
			}
		}
		return result;
	}
}
