package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serializable;

/**
 * A metric threshold configuration: the thresholds that rate metric values. Its JSON file format is versioned by
 * {@code EMetricThresholdConfigurationVersion}.
 */
public class MetricThresholdConfiguration implements Serializable {

	/**
	 * Kept fixed so that stored serialized instances stay readable while the fields remain
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
}
