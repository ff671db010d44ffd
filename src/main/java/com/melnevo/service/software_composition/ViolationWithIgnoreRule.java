package com.melnevo.service.software_composition;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.ViolationWithProperties;

/**
 * A violation with the ignore rule that matches it; the violation's members are written beside {@code rule}.
 *
 * @param violation the violation with its properties
 * @param rule      the first rule that matches it
 */
public record ViolationWithIgnoreRule(@JsonUnwrapped ViolationWithProperties violation, IgnoreViolationRule rule) {
}
