/*
 * Adds an S3 connector for external storage to newly created projects.
 * registerProjectConfigurationHooks registers configureProject as a hook, and the hook does
 * nothing unless the new project's configuration uses external storage. Otherwise a fresh instance
 * fills its descriptor in this order: project id, init with the context, then generated options
 * built from the backend found in the global ExternalStorageBackendIndex. It then checks that the
 * reserved repository identifier is unused, validates the descriptor and passes the project to
 * descriptor.configureProject. The identifier check must follow setGeneratedOptions, because that
 * call is what sets the identifier being checked.
 */
package com.melnevo.index.repository.artifact_store.external_storage;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationHooks;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryConnectorDescriptor;

import java.util.Objects;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * Extension of the S3 configuration for external storage backends. Offers a custom configurator that registers itself
 * at the {@link ProjectConfigurationHooks} facility.
 */
public class S3ExternalStorageConfigurator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fixed key for this configurator's registration with ProjectConfigurationHooks, so the same
	 * UUID is used on every registration.
	 */
	private static final UUID PROJECT_CONFIGURATOR_UUID = UUID.fromString("3358c022-5ed0-4ba0-9b0a-576e72dd141b");

	private final S3ExternalStorageConnectorDescriptor descriptor;

	private S3ExternalStorageConfigurator() {
		this.descriptor = new S3ExternalStorageConnectorDescriptor();
	}

	static void registerProjectConfigurationHooks() {
		ProjectConfigurationHooks.getInstance().registerConfigurator(PROJECT_CONFIGURATOR_UUID,
				S3ExternalStorageConfigurator::configureProject);
	}

	private static void configureProject(ProjectCreationProxy proxy, ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		if (!isExternalStorageEnabled(proxy)) {
			return;
		}

		// Each call builds a new instance, so the descriptor options that setGeneratedOptions
		// changes are never carried over from one project to the next.
		new S3ExternalStorageConfigurator().configureExternalStorageConnection(proxy, context);
	}

	private static boolean isExternalStorageEnabled(ProjectCreationProxy proxy) {
		return proxy.getNewProjectConfiguration().usesExternalStorage();
	}

	private void configureExternalStorageConnection(ProjectCreationProxy proxy,
			ConfigurationInitializationContext context) throws ProjectConfigurationException {
		descriptor.setProjectId(proxy.getInternalId());
		descriptor.init(context);
		descriptor.setGeneratedOptions(proxy, readExternalStorageBackend(proxy, context));

		// At this point getRepositoryIdentifier returns the constant "external-analysis-data" that
		// setGeneratedOptions has just assigned.
		validateRepositoryIdentifierIsUnused(proxy, descriptor.getRepositoryIdentifier());
		descriptor.validate();
		descriptor.configureProject(proxy);
	}

	private static ExternalStorageBackend readExternalStorageBackend(ProjectCreationProxy proxy,
			ConfigurationInitializationContext context) throws ProjectConfigurationException {
		try {
			String externalStorageName = proxy.getNewProjectConfiguration().getExternalStorageBackend();
			// An unknown backend name turns into a StorageException here, and the catch below
			// wraps it, so callers only ever see ProjectConfigurationException.
			return context.getGlobalStorageSystem().openGlobalIndex(ExternalStorageBackendIndex.class)
					.getExternalStorageBackend(externalStorageName).orElseThrow(() -> new StorageException(
							"External storage '%s' not found.".formatted(externalStorageName)));
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private static void validateRepositoryIdentifierIsUnused(ProjectCreationProxy proxy, String repositoryIdentifier)
			throws ConnectorValidationException {
		// Compares against the connectors already in the new project's configuration; a user
		// connector named "external-analysis-data" gives true and makes project creation fail.
		boolean isRepositoryIdentifierUsed =
				proxy.getNewProjectConfiguration().getConnectors().stream()
						.map(ConnectorConfiguration::getIdentifier)
						.anyMatch(repositoryIdentifier::equals);

		if (isRepositoryIdentifierUsed) {
			throw new ConnectorValidationException(
					"Repository identifier '%s' is reserved for external storage. Please choose another identifier."
							.formatted(ExternalStorageConstants.REPOSITORY_IDENTIFIER));
		}
	}

	/** Connector descriptor which stores a specialized set of options to work with the given external storage. */
	private static final class S3ExternalStorageConnectorDescriptor extends S3RepositoryConnectorDescriptor {
		/**
		 * Timestamp interpretation specification for uploads which use normal unix timestamps.
		 */
		private static final String TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION =
				ERevisionInterpretationFactory.TIMESTAMP.name() + ":millis";

		/** Revision interpretation specification for uploads using revisions (instead of timestamps). */
		private static final String REVISION_INTERPRETATION = ERevisionInterpretationFactory.CONNECTOR.name();

		/**
		 * Adds one mapping per report format, so for a format named X, a key like
		 * foo.report.zip/X/test.json maps to X's toString value.
		 */
		@Override
		protected PairList<String, String> reportMappingDefaultValue() {
			PairList<String, String> reportMappings = new PairList<>();
			for (EReportFormat reportFormat : EReportFormat.values()) {
				reportMappings.add("**.zip/" + reportFormat.name() + "/**", reportFormat.toString());
			}
			return reportMappings;
		}

		/** Computes and sets all generated options. */
		public void setGeneratedOptions(ProjectCreationProxy proxy,
				ExternalStorageBackend externalStorage) {
			// The project id is passed as a supplier, so it is only read if trace logging is
			// enabled.
			LOGGER.traceEntry("Configuring external storage for project '{}'.", proxy::getInternalId);

			// constant values
			repositoryIdentifier = ExternalStorageConstants.REPOSITORY_IDENTIFIER;
			accountIdentifier = new AccountCredentials(externalStorage.credentialsName());
			codeIncludePatterns.clear();
			codeIncludePatterns.add("**");
			defaultBranchName = guessDefaultBranch(proxy);
			ignoreChangesOlderThanDays = null;
			partitionPattern = ExternalStorageConstants.PARTITION_EXTRACTION_PATTERN;
			prefixExtractionPattern = ExternalStorageConstants.PREFIX_EXTRACTION_PATTERN;
			branchExtractionPattern = ExternalStorageConstants.BRANCH_EXTRACTION_PATTERN;

			// In revision mode the revision text between __revisions__ and __partitions__ is used
			// as the timestamp, and the repository pattern is cleared. In timestamp mode that
			// pattern keeps whatever value it already had.
			if (externalStorage.useRevisionBasedBackend()) {
				timestampExtractionPattern = ExternalStorageConstants.REVISION_EXTRACTION_PATTERN;
				timestampInterpretation = REVISION_INTERPRETATION;
				repositoryExtractionPattern = "";
			} else {
				timestampExtractionPattern = ExternalStorageConstants.TIMESTAMP_EXTRACTION_PATTERN;
				timestampInterpretation = TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION;
			}
			// one day
			pollingIntervalSeconds = 60 * 60 * 24;

			// project-dependent values
			bucketName = externalStorage.repositoryOrBucketName();
			useCredentialsProcess = externalStorage.useS3CredentialsProcess();
			keyPrefixes.clear();
			// Example: upload prefix "uploads" and external id "proj" give the single key prefix
			// "uploads/proj".
			keyPrefixes.add(createKeyPrefix(proxy, externalStorage.uploadPathPrefix()));

			// The feature toggle is read once, when the project is configured, so later toggle
			// changes do not affect this connector.
			deletePartitionsWithoutNewUploads =
					EFeatureToggle.ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE.isEnabled();

			// unused values
			includedKeyPatterns.clear();
			excludedKeyPatterns.clear();
			codeExcludePatterns.clear();

			LOGGER.debug("Initialized S3 external storage with options:\n{}",
					() -> getAllOptions());
		}

		/**
		 * Takes the "Default branch name" from any existing connector that has one; if several do,
		 * findAny does not fix which one wins. If none has it, IllegalStateException is thrown
		 * instead of a ProjectConfigurationException.
		 */
		private static String guessDefaultBranch(ProjectCreationProxy proxy) {
			return proxy.getNewProjectConfiguration().getConnectors().stream()
					.map((connector) -> connector.getOptionValue("Default branch name"))
					.filter(Objects::nonNull)
					.findAny()
					.orElseThrow(() -> new IllegalStateException(
							"No connector with default branch exists."));
		}

		private static String createKeyPrefix(ProjectCreationProxy project, String uploadPathPrefix) {
			return String.join("/", uploadPathPrefix, project.getExternalId().toString());
		}
	}
}
