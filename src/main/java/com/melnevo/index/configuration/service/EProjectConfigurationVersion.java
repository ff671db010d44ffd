/*
 * Enumerates the project configuration format versions 28 through 50 in declaration order, and
 * CURRENT_VERSION takes the last declared one. Each constant from 29 onward implements getMigrator
 * the same way: it runs one migration class's static migrate on the given string right away and
 * wraps the already-computed output in a JsonMigratorWithKnownResult. Errors a migration raises
 * are rethrown as MigrationException, so callers deal with one checked type. Version 28 has no
 * migrator and throws UnsupportedOperationException instead.
 */
package com.melnevo.index.configuration.service;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration;
import com.melnevo.index.migration.ProjectVersion30GranularityToStartDateMigration;
import com.melnevo.index.migration.ProjectVersion31BitbucketServerVotingOption;
import com.melnevo.index.migration.ProjectVersion32PolarionConnectorStartTimestampMigration;
import com.melnevo.index.migration.ProjectVersion33IstanbulReportMappingMigration;
import com.melnevo.index.migration.ProjectVersion34PolarionConnectorIgnoreUpdatesWithoutChangedFieldsMigration;
import com.melnevo.index.migration.ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism;
import com.melnevo.index.migration.ProjectVersion36GerritConnectorCookiesOptionMigration;
import com.melnevo.index.migration.ProjectVersion37NonBranchedModeMigration;
import com.melnevo.index.migration.ProjectVersion38SkipVotingOptionMigration;
import com.melnevo.index.migration.ProjectVersion39IssueDefaultValue;
import com.melnevo.index.migration.ProjectVersion42TestGapIntegrationOptionsMigration;
import com.melnevo.index.migration.ProjectVersion43IssueTrackerStartTimestampMigration;
import com.melnevo.index.migration.ProjectVersion44CodeScopeMigration;
import com.melnevo.index.migration.ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption;
import com.melnevo.index.migration.ProjectVersion46ABAPDefaultPartitionPatternMigration;
import com.melnevo.index.migration.ProjectVersion47NormalizeRepositoryName;
import com.melnevo.index.migration.ProjectVersion48RenameBitbucketServerCommentMechanismOptions;
import com.melnevo.index.migration.ProjectVersion49RenameBitbucketServerToDataCenter;
import com.melnevo.index.migration.ProjectVersion50RemoveExternalStorageConnectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.conqat.engine.commons.util.JsonSerializationException;

/**
 * Information about the different configuration formats.
 */
public enum EProjectConfigurationVersion implements IJsonFileVersion<ProjectConfiguration> {

	/**
	 * Oldest format in the list; no migration class is attached to it.
	 */
	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_28 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) {
			// Throwing rather than returning a pass-through migrator means a request for version
			// 28's migrator fails loudly at runtime.
			throw new UnsupportedOperationException();
		}
	},

	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_29 {
		// Receives the whole configuration as one string and returns a migrator whose result is
		// fixed when it is constructed.
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			// The migration work happens here, inside getMigrator, not later when the returned
			// migrator is used, so malformed input fails at this call.
			try {
				// JsonMigratorWithKnownResult only holds the string that migrate has already
				// produced.
				return new JsonMigratorWithKnownResult(ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration.migrate(json));
			} catch (JsonSerializationException e) {
				// Wrapping narrows the declared throws clause to MigrationException, and the
				// original exception is handed to its constructor.
				throw new MigrationException(e);
			}
		}
	},

	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_30 {
		// Version 30 and every later constant repeat this migrate-and-wrap body; they differ only
		// in the migration class they name and, for version 33, in which exceptions are caught.
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(ProjectVersion30GranularityToStartDateMigration.migrate(json));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_31 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(ProjectVersion31BitbucketServerVotingOption.migrate(json));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_32 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(ProjectVersion32PolarionConnectorStartTimestampMigration.migrate(json));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_33 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			// Version 33 is the only constant whose migration can also raise
			// ProjectConfigurationException.
			try {
				return new JsonMigratorWithKnownResult(ProjectVersion33IstanbulReportMappingMigration.migrate(json));
			} catch (JsonSerializationException | ProjectConfigurationException e) {
				throw new MigrationException(e);
			}
		}
	},

	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_34 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(ProjectVersion34PolarionConnectorIgnoreUpdatesWithoutChangedFieldsMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_35 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			try {
				// The call is split over two lines only for length; the input string goes to
				// migrate unchanged.
				return new JsonMigratorWithKnownResult(ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism
						.migrate(json));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_36 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				// The catch clause shares this line with the return but behaves exactly as in the
				// other constants.
				return new JsonMigratorWithKnownResult(ProjectVersion36GerritConnectorCookiesOptionMigration.migrate(xmlOrJson));			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_37 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(ProjectVersion37NonBranchedModeMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_38 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(ProjectVersion38SkipVotingOptionMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	@SuppressWarnings("javadoc")
	PROJECT_CONFIGURATION_VERSION_39 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			try {
				// Version 41 further down calls this same migration class.
				return new JsonMigratorWithKnownResult(ProjectVersion39IssueDefaultValue.migrate(json));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},
	/**
	 * Calls the same migration class that version 38 uses, with the same wrapping and exception
	 * handling.
	 */
	PROJECT_CONFIGURATION_VERSION_40 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(ProjectVersion38SkipVotingOptionMigration.migrate(json));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Calls the same migration class that version 39 uses.
	 */
	PROJECT_CONFIGURATION_VERSION_41 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(ProjectVersion39IssueDefaultValue.migrate(json));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},


	PROJECT_CONFIGURATION_VERSION_42 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				// Input goes to the version 42 migration class; a JsonSerializationException it
				// raises becomes a MigrationException here.
				return new JsonMigratorWithKnownResult(ProjectVersion42TestGapIntegrationOptionsMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Version 43
	 * <p>
	 * This version adds Start Timestamp for Connectors
	 * </p>
	 */
	PROJECT_CONFIGURATION_VERSION_43 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				// The issue tracker start timestamp migration runs as soon as this migrator is
				// requested.
				return new JsonMigratorWithKnownResult(ProjectVersion43IssueTrackerStartTimestampMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Version 44
	 * <p>
	 * This version adds a {@link com.melnevo.index.configuration.scope.CodeScope} as option
	 * for the {@link com.melnevo.index.configuration.git.BranchConfiguration}
	 * </p>
	 */
	PROJECT_CONFIGURATION_VERSION_44 {
			@Override
			public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
				try {
					// Same eager step: the code scope migration output is stored in the returned
					// migrator, and serialization failures surface from this call.
					return new JsonMigratorWithKnownResult(ProjectVersion44CodeScopeMigration.migrate(xmlOrJson));
				} catch (JsonSerializationException e) {
					throw new MigrationException(e);
				}
			}
	},

	/**
	 * Version 45
	 * <p>
	 * This version adds {@code addTestingIntegrationToTestDataAggregator} option to Repositories
	 * </p>
	 */
	PROJECT_CONFIGURATION_VERSION_45 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				// The repository connector testing-integration migration runs here and its output
				// is wrapped unchanged.
				return new JsonMigratorWithKnownResult(ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Version 46
	 * <p>
	 * This version adds {@link com.melnevo.index.configuration.repository.additional.ABAPConnectorAdditionalInformation}
	 * with the default value of the partition pattern option to Repositories
 	 * </p>
	 */
	PROJECT_CONFIGURATION_VERSION_46 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				// The ABAP partition pattern migration runs here; its output string becomes the
				// migrator's fixed result.
				return new JsonMigratorWithKnownResult(ProjectVersion46ABAPDefaultPartitionPatternMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

    /**
	 * Version 47 <p> This version normalizes absolute internal repository paths ( other than "_", a link to itself)
	 * </p>
	 */
	PROJECT_CONFIGURATION_VERSION_47 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				// Repository name normalization is computed here, before any caller applies the
				// returned migrator.
				return new JsonMigratorWithKnownResult(ProjectVersion47NormalizeRepositoryName.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},


	/**
	 * Version 48 <p> This version renames the Bitbucket Server comment mechanisms from "Default" to "General Comment"
	 * and "Source" to "Suggestion" and migrates any configurations using the old names to use the new names.
	 * </p>
	 */
	PROJECT_CONFIGURATION_VERSION_48 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				// The catch clause shares this line with the return; failures are handled as in
				// the other constants.
				return new JsonMigratorWithKnownResult(ProjectVersion48RenameBitbucketServerCommentMechanismOptions.migrate(xmlOrJson));			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},


    /**
	 * Version 49 <p> This version renames "Bitbucket Server" to "Bitbucket Data Center"
	 * </p>
	 */
	PROJECT_CONFIGURATION_VERSION_49 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				// The Bitbucket rename migration runs eagerly, like every other constant from 29
				// onward.
				return new JsonMigratorWithKnownResult(ProjectVersion49RenameBitbucketServerToDataCenter.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

    /**
	 * Version 50 <p> This version removes connectors where the external source files is the storage
	 * </p>
	 */
	PROJECT_CONFIGURATION_VERSION_50 {
		// As the last declared constant, version 50 is what CURRENT_VERSION holds.
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson) throws MigrationException {
			try {
				// The connector removal migration's output is the final result of this step.
				return new JsonMigratorWithKnownResult(ProjectVersion50RemoveExternalStorageConnectors.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * The lone semicolon closes the constant list. A new version must be added above it so that it
	 * becomes the last element of values() and therefore CURRENT_VERSION.
	 */
	;

	/** The current version of the configuration format. */
	public static final EProjectConfigurationVersion CURRENT_VERSION = values()[values().length - 1];
}
