package com.melnevo.index.servicenow;

import java.io.Serializable;
import java.util.List;

/**
 * One part of a ServiceNow export.
 *
 * @param number the zero-based number of the part within its export
 * @param items  the exported items of the part
 */
public record ServiceNowExportPage(int number, List<ServiceNowExportItem> items) implements Serializable {
}
