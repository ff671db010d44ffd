package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.metrics.table.SinglePathDescriptor;

import java.util.List;

/**
 * A row of the test gap metric table.
 *
 * @param path the path of the row
 * @param values its figures
 * @param testCode whether the path is test code
 */
public record TgaTableEntry(@JsonProperty("path") SinglePathDescriptor path,
		@JsonProperty("values") List<TgaValueEntry> values, @JsonProperty("testCode") Boolean testCode) {
}
