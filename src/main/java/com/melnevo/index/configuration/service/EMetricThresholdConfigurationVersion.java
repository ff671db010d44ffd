/*
 * Lists the metric threshold configuration format versions; the sole constant, version 8, is also
 * CURRENT_VERSION, because that field takes the last element of values().
 */
package com.melnevo.index.configuration.service;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Information about the different configuration formats.
 */
public enum EMetricThresholdConfigurationVersion implements IJsonFileVersion<MetricThresholdConfiguration> {

	@SuppressWarnings("javadoc")
	THRESHOLD_CONFIGURATION_VERSION_8 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json) {
			// Version 8 offers no migrator, so any request for one fails at runtime with
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}
	};

	/** The current version of the configuration format. */
	public static final EMetricThresholdConfigurationVersion CURRENT_VERSION = values()[values().length - 1];
}
