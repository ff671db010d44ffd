package com.melnevo.index.repository.artifact_store.external_storage;

import com.google.common.base.Preconditions;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.conqat.lib.commons.string.StringUtils;

/** Constants for definition of partition structure for external storage connectors. */
public final class ExternalStorageConstants {

	/**
	 * Creates all project configuration hooks needed to enable external storage
	 * connectors.
	 */
	public static void registerProjectConfigurationHooks() {
		// Delegates to the S3 configurator, which is currently the only external storage connector
		// wired up here.
		S3ExternalStorageConfigurator.registerProjectConfigurationHooks();
	}

	/**
	 * Separator for branch names: For {@code <prefix>/__branches__/<branch>/__timestamps__/...}, the branch extraction
	 * would be {@code /__branches__/(<branch>)/__timestamps__/}, so this is the complete separating pattern which has
	 * to be unique across the full path.
	 */
	public static final String BRANCH_SEPARATOR_DIRECTORY = "__branches__";

	/**
	 * Separator for timestamps: For {@code <prefix>/__timestamps__/<timestamp>/foo.report.zip/<format>/test.json}, the
	 * timestamp extraction would be {@code <prefix>/__timestamps__/(<timestamp>)/}, so this is the complete separating
	 * pattern which has to be unique across the full path.
	 */
	public static final String TIMESTAMP_SEPARATOR_DIRECTORY = "__timestamps__";

	/** Separator that terminates the partition part of an artifact path. */
	public static final String REPORT_SEPARATOR_DIRECTORY = "__reports__";

	/**
	 * Separator for revisions: For {@code <prefix>/__revisions__/<revision>/foo.report.zip/<format>/test.json}, the
	 * revision extraction would be {@code <prefix>/__revisions__/(<revision>)/}, so this is the complete separating
	 * pattern which has to be unique across the full path.
	 */
	public static final String REVISION_SEPARATOR_DIRECTORY = "__revisions__";

	/**
	 * Separator for artifact partitions: For
	 * {@code <prefix>/__partitions__/<artifact-name>/v1/__reports__/foo.report.zip}, the partition extraction would be
	 * {@code /__partitions__/(<artifact-name>/v1)/__reports__/}, so this is the complete separating pattern which has
	 * to be unique across the full path.
	 */
	public static final String PARTITION_SEPARATOR_DIRECTORY = "__partitions__";

	/**
	 * Builds a regex whose single capture group holds everything between the two separator
	 * directories, e.g. ("__branches__", "__timestamps__") gives
	 * "/__branches__/(.*)/__timestamps__/". The group is greedy, so each separator must occur only
	 * once in a path.
	 */
	private static @NonNull String createExtractionPattern(@NonNull String initializingSeparator,
			@NonNull String terminatingSeparator) {
		// An empty separator would yield "//(.*)//", which no longer anchors on a named directory.
		checkNonEmpty(initializingSeparator, "initializingSeparator");
		checkNonEmpty(terminatingSeparator, "terminatingSeparator");
		// Separators are inserted verbatim, so they must not contain regex metacharacters.
		return "/" + initializingSeparator + "/(.*)/" + terminatingSeparator + "/";
	}

	/** Pattern for extracting branches from S3 artifact paths. */
	public static final String BRANCH_EXTRACTION_PATTERN = createExtractionPattern(
			BRANCH_SEPARATOR_DIRECTORY, TIMESTAMP_SEPARATOR_DIRECTORY);

	/** Pattern for extracting timestamps from S3 artifact paths. */
	public static final String TIMESTAMP_EXTRACTION_PATTERN = createExtractionPattern(
			TIMESTAMP_SEPARATOR_DIRECTORY, PARTITION_SEPARATOR_DIRECTORY);

	/** Pattern for extracting revisions from S3 artifact paths. */
	public static final String REVISION_EXTRACTION_PATTERN = createExtractionPattern(
			REVISION_SEPARATOR_DIRECTORY, PARTITION_SEPARATOR_DIRECTORY);

	/** Pattern for extracting partitions from S3 artifact paths. */
	public static final String PARTITION_EXTRACTION_PATTERN = createExtractionPattern(
			PARTITION_SEPARATOR_DIRECTORY, REPORT_SEPARATOR_DIRECTORY);

	/** Pattern for extracting prefixes from S3 artifact paths. */
	public static final String PREFIX_EXTRACTION_PATTERN = "(.*)";

	/** Name of the repository for external storage artifacts. */
	public static final String REPOSITORY_IDENTIFIER = "external-analysis-data";

	/** Name of the parameter to set the repository identifier. */
	public static final String REPOSITORY_IDENTIFIER_PARAMETER_NAME = "Repository identifier";

	/**
	 * Fails with IllegalArgumentException on null or empty input; it runs during static
	 * initialization, so a failure here breaks class loading.
	 */
	private static void checkNonEmpty(String string, String referenceName) throws IllegalArgumentException {
		Preconditions.checkArgument(!StringUtils.isEmpty(string), "%s must not be empty".formatted(referenceName));
	}

	/**
	 * Only static members are meant to be used; reflective instantiation fails as well.
	 */
	private ExternalStorageConstants() {
		throw new UnsupportedOperationException("Avoid initialization of this class.");
	}
}
