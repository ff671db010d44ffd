package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * A number of the test gap metric table; {@code null} where no methods count.
 *
 * @param value the number
 */
public record TgaNumericValue(@JsonProperty("value") @Nullable Integer value) implements ITgaTableValue {
}
