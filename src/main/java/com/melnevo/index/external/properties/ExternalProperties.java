package com.melnevo.index.external.properties;

import java.io.Serializable;
import java.util.Map;

/**
 * The properties that outside systems attach to a finding or violation.
 *
 * @param dueDate           the due date (epoch millis), or {@code null}
 * @param genericProperties free key-value properties, or {@code null}
 */
public record ExternalProperties(Long dueDate, Map<String, String> genericProperties) implements Serializable {
}
