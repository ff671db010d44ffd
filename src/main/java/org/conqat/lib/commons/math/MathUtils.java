package org.conqat.lib.commons.math;

import java.util.Collection;
import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Statistical helpers. */
public final class MathUtils {

	private MathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the arithmetic mean of the values, or {@link Double#NaN} if there are none. */
	public static double mean(Collection<? extends Number> values) {
		if (values.isEmpty()) {
			return Double.NaN;
		}
		double sum = 0;
		for (Number value : values) {
			// Summed as doubles, so longs beyond 2^53 lose precision.
			sum += value.doubleValue();
		}
		return sum / values.size();
	}

	/**
	 * Returns the median of the values (the mean of the two middle values for an even count), or {@link Double#NaN} if
	 * there are none. The list is not modified.
	 */
	public static double median(List<? extends Number> values) {
		if (values.isEmpty()) {
			return Double.NaN;
		}
		// Sorting a copied array leaves the list untouched; NaN values sort last.
		double[] sorted = values.stream().mapToDouble(Number::doubleValue).sorted().toArray();
		int middle = sorted.length / 2;
		if (sorted.length % 2 == 1) {
			return sorted[middle];
		}
		// Even count: for 1, 2, 3, 4, middle is 2 and the result is (2 + 3) / 2 = 2.5.
		return (sorted[middle - 1] + sorted[middle]) / 2;
	}
}
