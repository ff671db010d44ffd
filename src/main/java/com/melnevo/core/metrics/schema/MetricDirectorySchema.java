package com.melnevo.core.metrics.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The metrics of the metric directory entries, in the order of their values' positions. */
public class MetricDirectorySchema implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The metric names by position. */
	private final ArrayList<String> metrics;

	/** Constructor. */
	public MetricDirectorySchema(List<String> metrics) {
		this.metrics = new ArrayList<>(metrics);
	}

	/** Returns the position of the metric's values, -1 if the schema has no such metric. */
	public int getValuePosition(String metric) {
		// Linear search over the names; if a name occurs twice, its first position is returned.
		return metrics.indexOf(metric);
	}
}
