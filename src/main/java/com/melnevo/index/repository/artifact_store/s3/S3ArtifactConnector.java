package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.IArtifactStoreClient;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;
import com.melnevo.index.repository.artifact_store.revision_interpretation.IRevisionInterpretation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.filesystem.AntPatternUtils;

/**
 * The bucket of an S3 connector as its analysis steps see it, set from the trigger parameters that
 * {@link S3RepositoryConnectorDescriptor} writes: which keys are uploads, and the partition, branch and commit of
 * each.
 */
public class S3ArtifactConnector {

	/** Trigger parameter with the name of the credentials. */
	public static final String CREDENTIALS_PARAMETER = "s3-credentials";

	/** Trigger parameter with the bucket. */
	public static final String BUCKET_PARAMETER = "s3-bucket";

	/** Trigger parameter with whether the credentials process gives the keys. */
	public static final String CREDENTIALS_PROCESS_PARAMETER = "s3-use-credentials-process";

	/** Trigger parameter with the key prefixes, one a line. */
	public static final String KEY_PREFIXES_PARAMETER = "s3-key-prefixes";

	/** Trigger parameter with the partition pattern. */
	public static final String PARTITION_PATTERN_PARAMETER = "s3-partition-pattern";

	/** Trigger parameter with the branch extraction pattern. */
	public static final String BRANCH_PATTERN_PARAMETER = "s3-branch-pattern";

	/** Trigger parameter with the timestamp extraction pattern. */
	public static final String TIMESTAMP_PATTERN_PARAMETER = "s3-timestamp-pattern";

	/** Trigger parameter with the timestamp interpretation. */
	public static final String TIMESTAMP_INTERPRETATION_PARAMETER = "s3-timestamp-interpretation";

	/** Trigger parameter with the default branch. */
	public static final String DEFAULT_BRANCH_PARAMETER = "s3-default-branch";

	/** Trigger parameter with the report mappings. */
	public static final String REPORT_MAPPINGS_PARAMETER = "s3-report-mappings";

	@StepParameter(CREDENTIALS_PARAMETER)
	private String credentialsName;

	@StepParameter(BUCKET_PARAMETER)
	private String bucketName;

	@StepParameter(CREDENTIALS_PROCESS_PARAMETER)
	private boolean useCredentialsProcess;

	@StepParameter(KEY_PREFIXES_PARAMETER)
	private String keyPrefixes;

	@StepParameter(PARTITION_PATTERN_PARAMETER)
	private String partitionPattern;

	/**
	 * Optional; when empty, every key goes on the default branch.
	 */
	@StepParameter(value = BRANCH_PATTERN_PARAMETER, optional = true)
	private String branchPattern = "";

	@StepParameter(TIMESTAMP_PATTERN_PARAMETER)
	private String timestampPattern;

	@StepParameter(TIMESTAMP_INTERPRETATION_PARAMETER)
	private String timestampInterpretation;

	@StepParameter(DEFAULT_BRANCH_PARAMETER)
	private String defaultBranchName;

	@StepParameter(value = REPORT_MAPPINGS_PARAMETER, optional = true)
	private String reportMappings = "";

	/** Opens a client of the bucket with the connector's credentials. */
	public IArtifactStoreClient createClient(IndexLayer indexLayer) throws StorageException {
		ExternalCredentials credentials = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class)
				.getExternalCredentials(credentialsName);
		// Unknown credentials fail as a storage error, like invalid ones below.
		if (credentials == null) {
			throw new StorageException("No credentials named '" + credentialsName + "'.");
		}
		// The backend exists only for this call: getClientForProtocol reads its protocol, bucket
		// and credentials-process flag.
		ExternalStorageBackend backend = new ExternalStorageBackend(bucketName, credentialsName,
				EExternalStorageBackendProtocol.S3, bucketName, "", useCredentialsProcess);
		try {
			return ArtifactStoreUtils.getClientForProtocol(backend, credentials, indexLayer);
		} catch (ConnectorValidationException e) {
			// Validation failures become storage errors, so callers only handle StorageException.
			throw new StorageException(e.getMessage(), e);
		}
	}

	/**
	 * Lists the uploads below the key prefixes: the keys in which the partition and timestamp patterns find their
	 * group and whose timestamp the interpretation reads. A key without branch belongs to the default branch.
	 */
	public List<S3Upload> listUploads(IArtifactStoreClient client, RepositoryRevisionIndex revisionIndex)
			throws StorageException, RepositoryException {
		// Parsed on each listing. An unknown interpretation name throws IllegalArgumentException.
		IRevisionInterpretation interpretation = ERevisionInterpretationFactory
				.fromSpecification(timestampInterpretation, revisionIndex);
		List<S3Upload> uploads = new ArrayList<>();
		// One prefix per line; whitespace around it is dropped.
		for (String prefix : keyPrefixes.split("\n")) {
			// A blank line lists the whole bucket. Otherwise "/" is appended, so prefix "reports"
			// lists "reports/..." but not "reports-old/...".
			for (String key : client.listKeys(prefix.isBlank() ? "" : prefix.trim() + "/")) {
				Optional<String> partition = extract(partitionPattern, key);
				Optional<String> revision = extract(timestampPattern, key);
				// Keys in which either pattern finds nothing are not uploads and are skipped
				// silently.
				if (partition.isEmpty() || revision.isEmpty()) {
					continue;
				}
				// Without a branch pattern, or if it finds nothing, the key belongs to the default
				// branch.
				String branch = extract(branchPattern, key).orElse(defaultBranchName);
				Optional<CommitDescriptor> commit = interpretation.interpretRevision(revision.get(), branch);
				// A revision the interpretation cannot read gives no upload.
				commit.ifPresent(uploadCommit -> uploads.add(new S3Upload(key, partition.get(), uploadCommit)));
			}
		}
		return uploads;
	}

	/** Returns the first group that the pattern finds in the key, if any. */
	private static Optional<String> extract(String pattern, String key) {
		// A null or empty pattern finds nothing, so an unset optional pattern yields empty.
		if (pattern == null || pattern.isEmpty()) {
			return Optional.empty();
		}
		// Compiled on every call. find searches anywhere in the key, and the pattern needs a
		// capturing group; e.g. "uploads/([^/]+)/" on "uploads/unit/1700000000.zip" gives "unit".
		Matcher matcher = Pattern.compile(pattern).matcher(key);
		return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
	}

	/** Returns the report format of the file of an upload, if a report mapping names one. */
	public Optional<String> getReportFormat(String uploadKey, String fileName) throws StorageException {
		PairList<String, String> mappings;
		try {
			// Parsed on every call. A malformed mapping list fails as a storage error.
			mappings = StringValuePairListOptionDescriptor.parseFromString(reportMappings);
		} catch (ProjectConfigurationException e) {
			throw new StorageException(e.getMessage(), e);
		}
		// Patterns match the zip's key plus the file's path in it, e.g.
		// "uploads/unit/1700000000.zip/build/jacoco.xml".
		String path = uploadKey + "/" + fileName;
		for (int i = 0; i < mappings.size(); i++) {
			// The whole path must match, and the first matching mapping wins, so their order
			// matters.
			if (AntPatternUtils.convertPattern(mappings.getFirst(i), false).matcher(path).matches()) {
				return Optional.of(mappings.getSecond(i));
			}
		}
		return Optional.empty();
	}

	/**
	 * An upload of the bucket.
	 *
	 * @param key the key of the uploaded zip
	 * @param partition the partition the upload belongs to
	 * @param commit the commit of the upload
	 */
	public record S3Upload(String key, String partition, CommitDescriptor commit) {
	}
}
