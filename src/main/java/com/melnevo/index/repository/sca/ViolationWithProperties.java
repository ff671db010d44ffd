package com.melnevo.index.repository.sca;

import java.util.Map;

/**
 * A violation with the properties that outside systems attach to it.
 *
 * @param violation         the violation
 * @param dueDate           its due date (epoch millis), or {@code null}
 * @param genericProperties its free key-value properties, or {@code null}
 */
public record ViolationWithProperties(CompositionViolation violation, Long dueDate,
		Map<String, String> genericProperties) {
}
