package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.collections.PairList;

/**
 * A connector of an S3 bucket that holds zip files of reports: each zip below one of the key prefixes is an external
 * upload of the project, on the branch, at the timestamp and in the partition that the extraction patterns take from
 * its key. The report mappings give the format of the files in the zip by Ant pattern.
 */
@ConnectorDescriptor
public class S3RepositoryConnectorDescriptor extends ConnectorDescriptorBase {

	/** The readable name of the connector type. */
	public static final String CONNECTOR_NAME = "S3";

	/** The identifier of the repository within the project. */
	@ConfigExposed(name = "Repository identifier", description = "Identifies the bucket within the project.", required = true)
	protected String repositoryIdentifier;

	/** The credentials of the S3 store. */
	@ConfigExposed(name = "Account", description = "The credentials whose location is the S3 endpoint.", required = true)
	protected AccountCredentials accountIdentifier;

	/** The branch that uploads without branch go to. */
	@ConfigExposed(name = "Default branch name", description = "The branch of uploads whose key names none.", required = true)
	protected String defaultBranchName = "main";

	/** The seconds between two polls of the bucket. */
	@ConfigExposed(name = "Polling interval", description = "Seconds between two polls of the bucket.")
	protected int pollingIntervalSeconds = 60;

	/** The bucket. */
	@ConfigExposed(name = "Bucket name", description = "The bucket that holds the uploads.", required = true)
	protected String bucketName;

	/** Whether the credentials come from the credentials process of the AWS SDK. */
	@ConfigExposed(name = "Use credentials process", description = "Whether the credentials process provides the credentials.")
	protected boolean useCredentialsProcess;

	/** The key prefixes below which the uploads lie. */
	@ConfigExposed(name = "Key prefixes", description = "Key prefixes below which the uploads lie.", multilineText = true)
	protected final List<String> keyPrefixes = new ArrayList<>();

	/** Regular expressions of the keys that are read; empty reads all. */
	@ConfigExposed(name = "Included keys", description = "Regular expressions of the keys that are read.", multilineText = true)
	protected final List<String> includedKeyPatterns = new ArrayList<>();

	/** Regular expressions of the keys that are not read. */
	@ConfigExposed(name = "Excluded keys", description = "Regular expressions of the keys that are not read.", multilineText = true)
	protected final List<String> excludedKeyPatterns = new ArrayList<>();

	/** Ant patterns of the files in the uploads that are read. */
	@ConfigExposed(name = "Included file names", description = "Ant patterns of the files in the uploads that are read.", multilineText = true)
	protected final List<String> codeIncludePatterns = new ArrayList<>(List.of("**"));

	/** Ant patterns of the files in the uploads that are not read. */
	@ConfigExposed(name = "Excluded file names", description = "Ant patterns of the files in the uploads that are not read.", multilineText = true)
	protected final List<String> codeExcludePatterns = new ArrayList<>();

	/** Uploads older than this many days are ignored; null ignores none. */
	@ConfigExposed(name = "Ignore changes older than days", description = "Uploads older than this many days are ignored.")
	protected Integer ignoreChangesOlderThanDays;

	/** Regular expression whose group is the partition of an upload. */
	@ConfigExposed(name = "Partition pattern", description = "Regular expression whose first group is the partition.", required = true)
	protected String partitionPattern;

	/** Regular expression whose group is the part of the key before the upload's own path. */
	@ConfigExposed(name = "Prefix extraction pattern", description = "Regular expression whose first group is the key prefix.")
	protected String prefixExtractionPattern = "(.*)";

	/** Regular expression whose group is the branch of an upload; no match takes the default branch. */
	@ConfigExposed(name = "Branch extraction pattern", description = "Regular expression whose first group is the branch.")
	protected String branchExtractionPattern = "";

	/** Regular expression whose group is the timestamp or revision of an upload. */
	@ConfigExposed(name = "Timestamp extraction pattern", description = "Regular expression whose first group is the timestamp or revision.", required = true)
	protected String timestampExtractionPattern;

	/** How the extracted timestamp is read, a constant of the revision interpretation factory with its argument. */
	@ConfigExposed(name = "Timestamp interpretation", description = "How the extracted timestamp or revision is read, e.g. TIMESTAMP:millis.", required = true)
	protected String timestampInterpretation;

	/** Regular expression whose group is the code repository that a revision belongs to. */
	@ConfigExposed(name = "Repository extraction pattern", description = "Regular expression whose first group is the code repository of a revision.")
	protected String repositoryExtractionPattern = "";

	/** Whether partitions without new uploads are deleted. */
	@ConfigExposed(name = "Delete partitions without new uploads", description = "Whether partitions without new uploads are deleted.")
	protected boolean deletePartitionsWithoutNewUploads;

	/** Ant patterns of files within the uploads and the report format they hold. */
	@ConfigExposed(name = "Report mappings", description = "Ant patterns of files in the uploads, each with its report format.", multilineText = true)
	protected PairList<String, String> reportMappings;

	/** Constructor. */
	public S3RepositoryConnectorDescriptor() {
		// Assigned here and not at the declaration so that a subclass can override
		// reportMappingDefaultValue(). The override runs before the subclass's own field
		// initializers, so it must not read the subclass's fields.
		reportMappings = reportMappingDefaultValue();
		// Called last, after every field initializer and the default report mappings are in place.
		autoExpose();
	}

	/** Returns the report mappings that the connector has without configured ones. */
	protected PairList<String, String> reportMappingDefaultValue() {
		// Returns a new list on each call, so no two descriptors share one mutable default.
		return new PairList<>();
	}

	@Override
	public String getName() {
		return CONNECTOR_NAME;
	}

	/** Returns the identifier of the repository within the project. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/**
	 * Creates the triggers of the upload steps: the change retriever, polling every polling interval, schedules the
	 * change persister for each new upload commit, which schedules the content updater. All keep the commit tree of
	 * the external upload connector and read the bucket with the connector's options.
	 */
	@Override
	protected void createTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The triggers are qualified by the external storage connector's identifier, not by
		// repositoryIdentifier, so all three use the commit tree of external uploads.
		String connectorId = EExternalUploadType.EXTERNAL_STORAGE.getConnectorId();
		TriggerBuilder retriever = ExternalUploadChangeRetrieverBase.configurePeriodicTrigger(S3ChangeRetriever.class);
		// The polling interval is the retriever's scheduling period. For example, the default of
		// 60 polls the bucket once a minute.
		retriever.configureScheduling(config -> config.setPeriod(Duration.ofSeconds(pollingIntervalSeconds)));
		// The persister is told the class of the content updater it schedules for each new upload
		// commit.
		TriggerBuilder persister = new TriggerBuilder(S3ChangePersister.class, connectorId);
		persister.setTriggerParameter(ChangePersisterAnalysisStep.CONTENT_UPDATER_CLASS_PARAMETER,
				S3ContentUpdater.class.getName());
		TriggerBuilder contentUpdater = new TriggerBuilder(S3ContentUpdater.class, connectorId);
		// All three triggers get the same connector parameter, commit tree index name and bucket
		// parameters. Each trigger is created only after all of these are set.
		for (TriggerBuilder trigger : List.of(retriever, persister, contentUpdater)) {
			trigger.setTriggerParameter(ChangePersisterAnalysisStep.CONNECTOR_IDENTIFIER_PARAMETER, connectorId);
			// The index name is derived from the same connector identifier, so the retriever,
			// persister and updater work on one commit tree.
			trigger.setDynamicIndexName(CommitTreeIndex.class, CommitTreeIndex.createIndexName(connectorId));
			setBucketParameters(trigger);
			triggerCreator.createTrigger(trigger);
		}
	}

	/** Sets the trigger parameters from which {@link S3ArtifactConnector} reads the bucket. */
	private void setBucketParameters(TriggerBuilder trigger) {
		// The trigger carries only the name of the credentials, not the credentials themselves.
		trigger.setTriggerParameter(S3ArtifactConnector.CREDENTIALS_PARAMETER, accountIdentifier.getCredentialsName());
		trigger.setTriggerParameter(S3ArtifactConnector.BUCKET_PARAMETER, bucketName);
		// The flag is passed as the string "true" or "false".
		trigger.setTriggerParameter(S3ArtifactConnector.CREDENTIALS_PROCESS_PARAMETER,
				String.valueOf(useCredentialsProcess));
		// Prefixes are joined one per line. For example, ["a/", "b/"] becomes "a/\nb/", and an
		// empty list becomes an empty string.
		trigger.setTriggerParameter(S3ArtifactConnector.KEY_PREFIXES_PARAMETER, String.join("\n", keyPrefixes));
		trigger.setTriggerParameter(S3ArtifactConnector.PARTITION_PATTERN_PARAMETER, partitionPattern);
		// The pattern is passed unchanged. Uploads whose key it does not match fall back to the
		// default branch set below.
		trigger.setTriggerParameter(S3ArtifactConnector.BRANCH_PATTERN_PARAMETER, branchExtractionPattern);
		trigger.setTriggerParameter(S3ArtifactConnector.TIMESTAMP_PATTERN_PARAMETER, timestampExtractionPattern);
		trigger.setTriggerParameter(S3ArtifactConnector.TIMESTAMP_INTERPRETATION_PARAMETER, timestampInterpretation);
		trigger.setTriggerParameter(S3ArtifactConnector.DEFAULT_BRANCH_PARAMETER, defaultBranchName);
		// The mappings are passed as one string in the same form as the option's configured value.
		trigger.setTriggerParameter(S3ArtifactConnector.REPORT_MAPPINGS_PARAMETER,
				StringValuePairListOptionDescriptor.getValueAsString(reportMappings));
	}
}
