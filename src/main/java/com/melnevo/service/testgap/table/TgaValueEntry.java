package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A figure of a row of the test gap metric table.
 *
 * @param figure the figure
 * @param value its value
 */
public record TgaValueEntry(@JsonProperty("figure") ETgaFigure figure, @JsonProperty("value") ITgaTableValue value) {
}
