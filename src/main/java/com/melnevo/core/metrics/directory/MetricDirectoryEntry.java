package com.melnevo.core.metrics.directory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.assertion.CCSMAssert;

/** The metric values of a file or directory, each at the position that the metric schema gives its metric. */
public class MetricDirectoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The values by position. */
	private final ArrayList<Object> values;

	/** Constructor. */
	public MetricDirectoryEntry(List<Object> values) {
		this.values = new ArrayList<>(values);
	}

	/** Returns the value at the position, which must be there. */
	public Object getValue(int position) {
		Object value = getValueWithoutNullAssert(position);
		// Callers of this method treat a missing value as an error. Use getValueWithoutNullAssert
		// where a value may be absent.
		CCSMAssert.isNotNull(value, "No metric value at position " + position);
		return value;
	}

	/** Returns the value at the position, {@code null} if there is none. */
	@SuppressWarnings("unchecked")
	public <T> T getValueWithoutNullAssert(int position) {
		// A position of -1, which MetricDirectorySchema returns for an unknown metric, yields null
		// rather than an exception.
		if (position < 0 || position >= values.size()) {
			return null;
		}
		// Unchecked cast: a wrong T fails only where the caller uses the result.
		return (T) values.get(position);
	}
}
