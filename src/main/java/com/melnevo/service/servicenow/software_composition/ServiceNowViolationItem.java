package com.melnevo.service.servicenow.software_composition;

import java.util.List;

import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;
import com.melnevo.index.repository.sca.IgnoreViolationRule;

/**
 * A security violation considered for the ServiceNow export.
 *
 * @param violation              the violation
 * @param vulnerability          the vulnerability behind it, or {@code null} if the scan result lacks it
 * @param matchingExclusionRules the ignore rules that match the violation
 */
public record ServiceNowViolationItem(CompositionViolation violation, CompositionVulnerability vulnerability,
		List<IgnoreViolationRule> matchingExclusionRules) {
}
