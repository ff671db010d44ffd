package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ArchitectureInfoUtils;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.repository.retrievers.BranchesRetrieverFactory;
import com.melnevo.index.repository.retrievers.IBranchRetriever;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.core.pattern.PatternList;
import org.conqat.engine.core.pattern.StringTransformation;
import org.conqat.engine.index.shared.ArchitectureCreationModificationInfo;
import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.branched.IBranchCommitInfo;
import org.conqat.engine.persistence.store.branched.IBranchingLayer;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.engine.resource.util.UniformPathUtils;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Implements the actual API exposed by MelneVo to define or update the architecture for a certain repository.
 */
@Path("api/projects/{project}/architectures")
public class ArchitectureUploadService
		extends ExternalUploadServiceBase<ExternalUploadServiceQueryOptions>
		implements IArchitectureUploadServiceApi {

	/** XML comment pattern (including multi-line).*/
	private static final Pattern XML_COMMENT_PATTERN = Pattern.compile("(?s)<!--.*?-->");
	/** Creation date pattern. */
	private static final Pattern CREATION_DATE_ATTRIBUTE_PATTERN = Pattern.compile("creation-date=\"\\d*\"");

	/** Used to retrieve the message associated with an upload. */
	/* package */ static final String COMMIT_MESSAGE_PARAMETER = "message";

	/**
	 * URL parameter for indicating if the architecture should be saved to all important branches and to the default branch of the project.
	 */
	public static final String SAVE_TO_ALL_IMPORTANT_PARAMETER = "save-to-all-important-branches";

	/** See {@link #COMMIT_MESSAGE_PARAMETER} */
	/* package */ static final String COMMIT_MESSAGE_PARAMETER_DESCRIPTION = "The commit message describing the changes made by the upload.";

	/** See {@link #SAVE_TO_ALL_IMPORTANT_PARAMETER} */
	/* package */ static final String SAVE_TO_ALL_IMPORTANT_PARAMETER_DESCRIPTION =
			"If true, the architecture will be saved to all important branches and default branch"
					+ " in addition to the current branch";

	/** Default commit message. */
	/* package */ static final String DEFAULT_COMMIT_MESSAGE = "Imported new architecture";

	/** Prefix for a lock used for locking architecture uploads. */
	private static final String LOCK_PREFIX = "architecture-upload-lock-";

	@Override
	protected CommitDescriptor getUploadCommit(ExternalUploadServiceQueryOptions parameters)
			throws BadRequestException, StorageException {
		CommitDescriptor uploadCommit = super.getUploadCommit(parameters);

		// Maps the requested commit to the original commit of an existing upload, when there is
		// one, so repeated uploads against it resolve to the same commit. Otherwise the requested
		// commit is used as is.
		return ExternalArchitectureUploadIndex.valueRetriever(getProjectStorageSystem())
				.getOriginalCommit(uploadCommit)
				.orElse(uploadCommit);
	}

	/**
	 * Ensures that architectures passed as JSON with their uniform paths are written as compatible with the Architecture Editor.
	 * See {@link IArchitectureUploadServiceApi#uploadArchitectureAsJson(ExternalUploadServiceQueryOptions, String, ArchitectureInfoWithUniformPath, boolean)}
	 * for more details
	 */
	@Override
	public void uploadArchitectureAsJson(ExternalUploadServiceQueryOptions parameters, String commitMessage,
			ArchitectureInfoWithUniformPath architectureInfo,
			boolean saveToAllImportantBranches) throws ConQATException {
		// Validation runs before the lock is taken, so invalid input never waits on other uploads.
		ArchitectureInfoUtils.validate(architectureInfo.architecture);
		// The lock name is derived from the project's internal id, so JSON uploads to the same
		// project are serialized, while uploads to different projects run in parallel.
		Lock lock = serviceInfo.getLockProvider().obtainLock(LOCK_PREFIX + serviceInfo.getInternalId());
		lock.lock();
		try {
			processRequestContent(architectureInfo, commitMessage, getUploadCommit(parameters),
					saveToAllImportantBranches);
		} finally {
			// Always released, even when validation or storage throws.
			lock.unlock();
		}
	}

	@Override
	public void uploadArchitecture(ExternalUploadServiceQueryOptions parameters,
			String commitMessage, ArchitectureConverter.EArchitectureFormat format, String templatePath,
			FormDataMultiPart multiPart, boolean saveToAllImportantBranches) throws StorageException, BadRequestException {
		Lock lock = serviceInfo.getLockProvider().obtainLock(LOCK_PREFIX + serviceInfo.getInternalId());
		lock.lock();
		try {
			CommitDescriptor commit = getUploadCommit(parameters);
			processMultiPartData(multiPart, commit.toUnresolvedCommitDescriptor(),
					format, templatePath, commitMessage, commit, saveToAllImportantBranches);
		} finally {
			lock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void deleteAllArchitectureCommits(UniformPath uniformPath, String commitMessage) throws StorageException {
		// Deletes the path at every upload commit that contains it, each with the same message.
		ArchitectureExternalUploadInfoService.getArchitectureUploadCommits(openUploadIndex())
				.filter(architectureCommitUploadInfo -> architectureCommitUploadInfo.architectureUploadInfo
						.containsArchitecture(uniformPath.toStringAsMigrationFrontier()))
				.forEach(architectureCommitUploadInfo -> deleteArchitecture(uniformPath, commitMessage,
						architectureCommitUploadInfo.commit));
	}

	private ExternalArchitectureUploadIndex openUploadIndex() throws StorageException {
		return openProjectIndex(ExternalArchitectureUploadIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	public void deleteArchitecture(ExternalUploadServiceQueryOptions parameters,
			UniformPath uniformPath, String commitMessage) throws StorageException {
		CommitDescriptor artificialUploadCommit = getUploadCommit(parameters);
		deleteArchitecture(uniformPath, commitMessage, artificialUploadCommit);
	}

	/**
	 * Chops up the multi-part data into the encoded architectures and passes them to the common processing.
	 */
	private void processMultiPartData(FormDataMultiPart multiPart, UnresolvedCommitDescriptor commit,
			ArchitectureConverter.EArchitectureFormat format, String templatePath, String commitMessage,
			CommitDescriptor proposedUploadCommit, boolean saveToAllImportantBranches) throws BadRequestException, StorageException {

		List<BodyPart> bodyParts = multiPart.getBodyParts();
		List<String> architecturesAsXml = new ArrayList<>(bodyParts.size());
		List<String> paths = new ArrayList<>(bodyParts.size());
		try {
			for (BodyPart part : bodyParts.stream()
					.filter(part -> part.getMediaType()
							.isCompatible(MediaType.APPLICATION_OCTET_STREAM_TYPE) ||
							part.getMediaType().isCompatible(MediaType.TEXT_PLAIN_TYPE))
					.toList()) {

				// The cast assumes form-data parts; a part with a different disposition type
				// throws ClassCastException.
				FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();

				// the part name is used as the path
				String inputArchitecturePath = contentDisposition.getName();
				// A part named "file" takes its path from the file name instead; that name can be
				// null, which fails during sanitizing.
				if (inputArchitecturePath.equals("file")) {
					// for a generic "file" part, the file name is used instead
					inputArchitecturePath = contentDisposition.getFileName();
				}
				String architecturePath = sanitizeArchitecturePath(inputArchitecturePath);

				paths.add(architecturePath);
				architecturesAsXml.add(new ArchitectureConverter(serviceInfo, templatePath, architecturePath,
						determineHistoryOption(commit), getParallelTaskExecutor())
						.convertArchitecture(readBodyPart(part), format));
			}
		} catch (IOException e) {
			// Read errors become a 500 response, not a 400, because they are not caused by the
			// request content.
			throw new InternalServerErrorException(e);
		}

		// Multipart uploads are flagged as imports, so they receive creator and creation-date
		// stamping.
		processUpload(architecturesAsXml, paths, commitMessage, proposedUploadCommit, true, saveToAllImportantBranches);
	}

	/** Checks the architecture path name for validity. And trims it. */
	private static String sanitizeArchitecturePath(String uniformPath) throws BadRequestException {
		// Preconditions throws IllegalArgumentException, not BadRequestException, for an empty
		// name.
		Preconditions.checkArgument(!uniformPath.isEmpty(), "Architecture file must have a name.");

		if (!UniformPathUtils.isArchitectureFile(uniformPath)) {
			throw new BadRequestException("Architecture path must have extension .architecture");
		}

		// Checking and trimming happen in this order: the extension is checked on the untrimmed
		// name, then whitespace and a single leading slash are removed. For example,
		// "/a.architecture" becomes "a.architecture".
		return StringUtils.stripPrefix(uniformPath.trim(), "/");
	}

	/**
	 * Appends the delete commit for the given uniform path to the index.
	 */
	private void deleteArchitecture(UniformPath uniformPath, String commitMessage,
									CommitDescriptor artificialUploadCommit)
			throws StorageException, BadRequestException {
		List<String> deletedPaths = Collections.singletonList(uniformPath.toString());
		ArchitectureUploadInfo uploadInfo;
		// If an upload already exists at exactly this commit, the delete removes that upload entry
		// instead of recording a separate delete commit.
		if (openUploadIndex().tryGetExternalUpload(artificialUploadCommit).isPresent()) {
			// A null info tells insertArchitectureUpload to delete the existing entry rather than
			// write a new one.
			uploadInfo = null;
		} else {
			uploadInfo = new ArchitectureUploadInfo(
					serviceInfo.getUser().getUsername(),
					commitMessage, CollectionUtils.emptyList(), CollectionUtils.emptyList(),
					deletedPaths);
		}
		insertArchitectureUpload(artificialUploadCommit, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.DELETE,
				uploadInfo, deletedPaths);
	}

	/**
	 * Converts the request content to a single Architecture and then passes it through the common processing.
	 */
	private void processRequestContent(ArchitectureInfoWithUniformPath architectureInfo, String commitMessage,
									   CommitDescriptor proposedUploadCommit, boolean saveToAllImportantBranches) throws ConQATException {
		ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(
				architectureInfo.architecture);
		List<String> architecturesAsXml = Collections.singletonList(
				ArchitectureEditorUtils.architectureDefinitionToXML(architecture, serviceInfo.getPrimaryPublicId()));
		List<String> paths = Collections.singletonList(architectureInfo.uniformPath);
		// JSON uploads are not imports and skip creator stamping.
		processUpload(architecturesAsXml, paths, commitMessage, proposedUploadCommit, false, saveToAllImportantBranches);
	}

	/**
	 * Validates the uploaded architectures, and appends it to the index if they validate successfully.
	 */
	private void processUpload(List<String> architecturesAsXml, List<String> paths, String commitMessage,
							   CommitDescriptor proposedUploadCommit, boolean isImport,
							   boolean saveToAllImportantBranches) throws StorageException {
		Set<String> branchesToUpdate = findBranchesToUpdate(proposedUploadCommit, saveToAllImportantBranches);

		for (String branchName : branchesToUpdate) {
			// Each target branch gets its own commit at the same timestamp. That commit may then
			// be moved by the adjustment below so it does not collide with an existing upload.
			CommitDescriptor descriptorWithTargetBranch = new CommitDescriptor(branchName,
					proposedUploadCommit.getTimestamp());
			CommitDescriptor artificialUploadCommit = getAdjustedCommit(descriptorWithTargetBranch);

			Map<String, String> pathToArchitecture = buildCurrentPathToArchitectureMapping(paths,
					artificialUploadCommit);

			List<String> newPaths = new ArrayList<>();
			List<String> newArchitectureData = new ArrayList<>();
			for (int i = 0; i < paths.size(); i++) {
				// The map holds no entry for a path without an earlier architecture. Normalizing
				// the uploaded text gives a non-null string, which never equals null, so that path
				// is always stored.
				if (!areArchitecturesEqual(architecturesAsXml.get(i), pathToArchitecture.get(paths.get(i)))) {
					newPaths.add(paths.get(i));
					newArchitectureData.add(architecturesAsXml.get(i));
				} else {
					LOGGER.warn(
							"Ignoring architecture upload with identical content as already existing architecture");
				}
			}

			// When every architecture on this branch matches what is already stored, no commit is
			// written for that branch. Other branches are still processed.
			if (newPaths.isEmpty()) {
				continue;
			}
			storeArchitectures(newArchitectureData, newPaths, commitMessage, artificialUploadCommit, isImport);
		}
	}

	private CommitDescriptor getAdjustedCommit(CommitDescriptor proposedCommit) throws StorageException {
		return ExternalUploadUtils.getAdjustedCommit(proposedCommit, openUploadIndex(), false);
	}

	private Set<String> findBranchesToUpdate(CommitDescriptor proposedUploadCommit, boolean saveToAllImportantBranches)
			throws StorageException {
		String originalBranch = proposedUploadCommit.getBranchName();
		// Without the flag, only the commit's own branch is updated.
		if (!saveToAllImportantBranches) {
			return Set.of(originalBranch);
		}

		// retrieve the important branches from all connectors
		MetaIndex metaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration config = ProjectConfigurationUtils.getProjectConfiguration(metaIndex, true);
		if (config == null) {
			throw new StorageException("Could not retrieve project config");
		}
		Set<String> importantBranches = new HashSet<>();
		for (ConnectorConfiguration connector : config.getConnectors()) {
			List<String> importantBranchesFromConnector = getImportantBranchesFromConnector(connector);
			importantBranches.addAll(importantBranchesFromConnector);
		}
		// The result is the union of the original branch, the default branch and all important
		// branches, so a branch that appears in several sources is updated once.
		String defaultBranch = openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
		return CollectionUtils.unionSet(
				Set.of(originalBranch),
				Set.of(defaultBranch),
				importantBranches);
	}

	/**
	 * Retrieves the branches of the given connector and determines which of them should be updated by an architecture upload.
	 * This is determined by the patterns specified in the Important Branches configuration option.
	 */
	private List<String> getImportantBranchesFromConnector(ConnectorConfiguration connector)
			throws StorageException {
		String importantBranchesOptionValue = connector.getOptionValue("Important Branches");
		// A connector without important-branch patterns adds no branches and is never queried for
		// its branch list.
		if (StringUtils.isEmpty(importantBranchesOptionValue)) {
			return Collections.emptyList();
		}

		List<String> patternStrings = CollectionUtils.parseMultiValueStringToList(importantBranchesOptionValue, true);
		PatternList importantBranchPatterns;
		try {
			importantBranchPatterns = new PatternList(
					ConnectorUtils.validateAndReturnPatterns(patternStrings, "Important Branches"));
		} catch (ConnectorValidationException e) {
			// invalid patterns are not expected at this point
			throw new IllegalStateException(e);
		}

		Set<String> branches = getBranchesFromConnector(connector);
		return branches.stream()
				.filter(importantBranchPatterns::matchesAny)
				.toList();
	}

	private Set<String> getBranchesFromConnector(ConnectorConfiguration connector) throws StorageException {
		IBranchRetriever branchRetriever = BranchesRetrieverFactory.getBranchRetriever(
				connector, connector.getRepositoryType().orElse(null),
				getGlobalStorageSystem(), LOGGER);
		// Connectors without a branch retriever contribute no branches.
		if (branchRetriever == null) {
			return Collections.emptySet();
		}
		ExternalCredentialsIndex index = openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials credentials = null;
		String accountName = connector.getOptionValue("Account");
		// Without an "Account" option, branches are fetched with null credentials.
		if (accountName != null) {
			credentials = index.getExternalCredentials(accountName);
		}

		Set<String> branches;
		try {
			// Branches are fetched through the connector's retriever rather than from the index
			branches = branchRetriever.fetchBranches(true, serviceInfo.getUser().getUsername(), credentials,
					connector);
		} catch (ProjectConfigurationException | RepositoryException e) {
			throw new StorageException("Failed to retrieve branches", e);
		}

		StringTransformation branchRenamer;
		try {
			String branchTransformationOptionValue = connector.getOptionValue("Branch transformation");
			PairList<String, String> branchTransformationPatterns = StringValuePairListOptionDescriptor.parseFromString(
					branchTransformationOptionValue);
			branchRenamer = StringTransformation.fromStringPairs(branchTransformationPatterns);
		} catch (ConQATException | ProjectConfigurationException e) {
			throw new StorageException("Failed to transform branch names", e);
		}
		// Branch names are renamed with the connector's transformation so they match project
		// branch names before the important-branch patterns are applied.
		return branches.stream()
				.map(branchRenamer::applyWithoutMatchingEmptyString)
				.collect(Collectors.toSet());
	}

	private boolean areArchitecturesEqual(String architecture1, String architecture2) {
		return normalizeArchitectureXml(architecture1).equals(normalizeArchitectureXml(architecture2));
	}

	private String normalizeArchitectureXml(String architectureXml) {
		// A path with no existing architecture maps to null; returning null here makes the first
		// call in the equality check throw a NullPointerException when the uploaded text itself is
		// null.
		if (architectureXml == null) {
			return null;
		}
		// A readable architecture is compared as the writer writes it, without creator and creation date (the stored
		// text is written so, the uploaded one comes as sent); other text is compared as it is but for the below.
		try {
			ArchitectureDefinition architecture = ArchitectureDefinitionReader.read("", architectureXml);
			architecture.setCreationAndModificationInfo(null);
			architectureXml = ArchitectureEditorUtils.architectureDefinitionToXML(architecture,
					serviceInfo.getPrimaryPublicId());
		} catch (ConQATException e) {
			// compared as text
		}
		// Comments are stripped first, then creation-date attributes, so the equality check
		// ignores both. For example, text with creation-date="123" and the same text with
		// creation-date="456" compare equal.
		return CREATION_DATE_ATTRIBUTE_PATTERN.matcher(XML_COMMENT_PATTERN.matcher(architectureXml)
						.replaceAll(""))
				.replaceAll("");
	}

	/**
	 * Appends the new upload to the index and marks it as an import or addition to retrieve detailed change information.
	 */
	private void storeArchitectures(List<String> architecturesAsXml, List<String> paths, String commitMessage,
									CommitDescriptor artificialUploadCommit, boolean isImport) throws StorageException {
		// Validation replaces each list entry with regenerated XML before stamping, so the upload
		// info stores normalized XML.
		validateArchitectureContent(paths, architecturesAsXml);

		// Creator and creation date are stamped only for multipart imports; JSON uploads keep what
		// the editor sent.
		if (isImport) {
			setCreatorAndCreationDate(paths, architecturesAsXml, artificialUploadCommit);
		}

		ArchitectureUploadInfo uploadInfo = new ArchitectureUploadInfo(
				serviceInfo.getUser().getUsername(),
				commitMessage, paths, architecturesAsXml, CollectionUtils.emptyList());
		insertArchitectureUpload(artificialUploadCommit, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD,
				uploadInfo, paths);
	}

	/**
	 * Validates the contents of the given architectures.
	 * <p>
	 * Validation works by passing the architectures through the {@link ArchitectureDefinitionReader} and letting it
	 * throw an exception if validation fails. We then put the re-generated XML into the architecture string list to
	 * ensure we store formatting consistent with how the architecture editor outputs them.
	 *
	 * @throws BadRequestException - If architecture file is not valid.
	 */
	private void validateArchitectureContent(List<String> paths, List<String> architectureData) {
		// The index only advances after a successful read; any failure leaves the loop by
		// throwing, so the loop cannot spin on the same entry.
		for (int i = 0; i < paths.size();) {
			// The JSON conversion runs before the reader, so entries sent as editor JSON are read
			// as XML; entries that fail JSON parsing stay unchanged and go to the XML reader.
			architectureData.set(i, ensureArchitectureInXMLFormat(architectureData.get(i)));
			try {
				ArchitectureDefinition architectureDefinition = ArchitectureDefinitionReader.read(paths.get(i),
						architectureData.get(i));
				// Each entry is replaced in place with regenerated XML, so the caller's list ends
				// up with editor-style formatting; that list must therefore be mutable.
				architectureData.set(i, ArchitectureEditorUtils.architectureDefinitionToXML(architectureDefinition,
						serviceInfo.getPrimaryPublicId()));
				++i;
			} catch (ConQATException e) {
				LOGGER.error(e);
				throw new BadRequestException(
						Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build(), e);
			}
		}
	}

	/**
	 * Sets the creator and creation date for the given architectures.
	 */
	private void setCreatorAndCreationDate(List<String> paths, List<String> architectureData,
										   CommitDescriptor artificialUploadCommit) {
		CollectionUtils.forEachWithException(paths, architectureData, (path, architecture) -> {
			try {
				ArchitectureDefinition architectureDefinition = ArchitectureDefinitionReader.read(path, architecture);
				architectureDefinition.setCreationAndModificationInfo(
						ArchitectureCreationModificationInfo.created(
								serviceInfo.getUser().getUsername(),
								artificialUploadCommit.getTimestamp()));
				// Takes the index of the first list entry equal to this string, so when two
				// uploaded architectures have identical text, both results are written to the
				// first slot and the second keeps its unstamped text.
				architectureData.set(architectureData.indexOf(architecture),
						ArchitectureEditorUtils.architectureDefinitionToXML(
								architectureDefinition, serviceInfo.getPrimaryPublicId()));
			} catch (ConQATException e) {
				throw new BadRequestException(
						Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build(), e);
			}
		});
	}

	/**
	 * Ensures the architecture is in a format the {@link com.melnevo.service.architecture.ArchitectureUploadService}
	 * can parse.
	 */
	private String ensureArchitectureInXMLFormat(String architectureData) {
		try {
			ArchitectureInfo architectureInfo = JsonUtils.deserializeFromJson(architectureData,
					ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(
					architectureInfo);
			return ArchitectureEditorUtils.architectureDefinitionToXML(architecture,
					serviceInfo.getPrimaryPublicId());
		} catch (ConQATException e) {
			// Failing to parse as JSON is the normal case for XML input, so the exception is
			// swallowed and the text is returned unchanged.
			return architectureData;
		}
	}

	/**
	 * Builds a mapping from paths to architectures for all uploads that are before the specified commit.
	 */
	private Map<String, String> buildCurrentPathToArchitectureMapping(List<String> paths,
																	  CommitDescriptor artificialUploadCommit) throws StorageException {
		Map<String, String> pathToArchitecture = new HashMap<>();
		// Content-index entries are loaded first. Uploads are then overlaid only if they are newer
		// than that snapshot and strictly older than this upload, so later uploads for the same
		// path win.
		long newestTimestampInContentIndex = loadArchitecturesFromContentIndex(paths, artificialUploadCommit,
				pathToArchitecture);

		ExternalArchitectureUploadIndex uploadIndex = openUploadIndex();
		List<CommitDescriptor> architectureCommits = uploadIndex.getCommits().stream()
				.filter(commit -> artificialUploadCommit.getBranchName().equals(commit.getBranchName())).sorted()
				.toList();

		for (CommitDescriptor commit : architectureCommits) {
			// The upper bound is strict, so an upload at exactly this commit's timestamp is not
			// treated as the previous state.
			if (commit.getTimestamp() > newestTimestampInContentIndex && commit.getTimestamp() <
					artificialUploadCommit.getTimestamp()) {
				ArchitectureUploadInfo commitInfo = uploadIndex.getExternalUpload(commit);
				// The upload's paths and architectures are parallel lists and are read index by
				// index.
				for (int i = 0; i < commitInfo.getUniformPaths().size(); ++i) {
					pathToArchitecture.put(commitInfo.getUniformPaths().get(i), commitInfo.getArchitectures().get(i));
				}
			}
		}
		return pathToArchitecture;
	}

	/**
	 * Fills the pathToArchitecture map with all architectures that are older than the specified commit in the content
	 * index.
	 *
	 * @return the timestamp of the newest architecture found in the content index.
	 */
	private long loadArchitecturesFromContentIndex(List<String> paths, CommitDescriptor uploadCommit,
												   Map<String, String> pathToArchitecture) throws StorageException {
		String branchName = uploadCommit.getBranchName();

		IBranchingLayer branchingLayer = openBranchingLayerInProject("content", TokenElementIndex.class);
		IBranchCommitInfo newestCommitInContentIndex = branchingLayer
				.getNewestCommitBeforeOrAt(branchName, uploadCommit.getTimestamp());
		// With 0 as the lower bound, every earlier upload on the branch counts toward the current
		// state.
		if (newestCommitInContentIndex == null) {
			// No commit in the content index at or before the upload, so 0 is returned as the timestamp of the
			// newest architecture.
			return 0;
		}

		TokenElementIndex contentIndex = new TokenElementIndex(
				branchingLayer.openStore(HistoryAccessOption.readTimestamp(
						newestCommitInContentIndex.getBranchName(),
						newestCommitInContentIndex.getTimestamp())));
		// Paths missing from the content index come back as null and are dropped. toMap throws
		// IllegalStateException if two entries share a uniform path.
		pathToArchitecture.putAll(contentIndex.getTokenElements(paths).stream()
				.filter(Objects::nonNull)
				.collect(Collectors
						.toMap(BasicTokenElementInfo::getUniformPath, BasicTokenElementInfo::getText)));

		return newestCommitInContentIndex.getTimestamp();
	}

	/**
	 * Inserts an architecture upload in the index and marks it for processing in the
	 * {@link ArchitectureUploadAnalysisStateIndex}
	 */
	private void insertArchitectureUpload(CommitDescriptor artificialUploadCommit,
										  ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType uploadType,
										  ArchitectureUploadInfo uploadInfo, List<String> paths)
			throws StorageException {
		ExternalArchitectureUploadIndex externalUploadIndex = openUploadIndex();
		// Only real uploads are marked in the analysis state index; removing an existing entry
		// skips that step. Both paths still schedule the change retriever.
		if (uploadInfo != null) {
			externalUploadIndex.setExternalUpload(artificialUploadCommit, uploadInfo);
			storeUploadInAnalysisStateIndex(paths, uploadType, artificialUploadCommit);
		} else {
			externalUploadIndex.deleteExternalUploads(List.of(artificialUploadCommit));
		}
		// Scheduled after every insert or delete so existing violations are re-evaluated.
		scheduleArchitectureChangeRetriever();
	}

	/**
	 * Stores the information that an architecture was changed in the {@link ArchitectureUploadAnalysisStateIndex}
	 */
	private void storeUploadInAnalysisStateIndex(Collection<String> uniformPaths,
												 ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType changeInfo,
												 CommitDescriptor uploadCommit) throws StorageException {
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);
		for (String path : uniformPaths) {
			analysisStateIndex.setArchitectureUpload(path, uploadCommit, changeInfo);
		}
	}

	/**
	 * Schedules the {@link ExternalArchitectureUploadChangeRetriever} as new uploads to architectures may
	 * have invalidated existing ArchitectureViolations.
	 */
	private void scheduleArchitectureChangeRetriever() throws StorageException {
		ISchedulerCommunicator schedulerCommunicator = ISchedulerCommunicator.getInstance();
		schedulerCommunicator.scheduleExternallyStartedTrigger(getIndexLayer(), serviceInfo.getInternalId(),
				ExternalArchitectureUploadChangeRetriever.class);
	}

	/**
	 * Record to request body for uploading a single Architecture via JSON
	 */
	public record ArchitectureInfoWithUniformPath(
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(ARCHITECTURE_PROPERTY) ArchitectureInfo architecture
	) {
		/**
		 * These constants name the JSON properties the record binds to; renaming them changes the
		 * request format.
		 */
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String ARCHITECTURE_PROPERTY = "architecture";

		@JsonCreator
		public ArchitectureInfoWithUniformPath {
		}
	}
}
