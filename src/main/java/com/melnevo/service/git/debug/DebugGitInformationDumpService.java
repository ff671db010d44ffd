/*
 * Exposes administrator-only HTTP endpoints that report a project's git repository state so that
 * branch labeling can be inspected offline. Each repository-specific path follows the same chain:
 * the repository id selects a git connector from the project configuration, which is loaded into a
 * descriptor, combined with the repository's git info index into a connector, and turned into a
 * connection whose main repository is read. The JSON endpoint adds the commits since the analysis
 * start, linked to their parents and to branch names from the commit tree, plus the branches
 * extracted by a freshly built labeler. The zip endpoints serialize one repository dump per
 * archive entry while the response is streamed. The trigger endpoint only sets a flag in the git
 * info index.
 */
package com.melnevo.service.git.debug;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.git.debug_dump.dump.GitRepositoryDebugDumper;
import com.melnevo.index.repository.git.debug_dump.dump.GitRepositoryDump;
import com.melnevo.index.repository.git.labeling.GitDebugInformation;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;
import com.melnevo.index.repository.git.labeling.TestCommitGraphNode;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.repository.GitRepositoryConnectorUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.core.stream.IStreamWithException;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.mem.InMemoryStore;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.string.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jspecify.annotations.NonNull;

/**
 * Service class for endpoints returning data about a git repository that can help debug labeling issues.
 */
@Path("api/projects/{project}/git/debug/information")
public class DebugGitInformationDumpService extends ApiBase {

	/**
	 * Prefix for download file names; the project dump appends the project's primary public id and
	 * the single-repository dump appends the repository id, so repository "core" downloads as
	 * git-dump-core.zip.
	 */
	private static final String GIT_DUMP_FILE_NAME_PREFIX = "git-dump-";

	/**
	 * Returns to the client a big JSON string containing all information contained in a git connector.
	 */
	@GET
	@Path("{repositoryId}")
	@Operation(summary = "Get git information", description = "Returns all git repository information regarding one connector for debugging labeling problems " +
			"easily.", tags = "Debugging", responses = {
			@ApiResponse(responseCode = "400", description = "The given connector is not a valid connector.")
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public byte[] getGitInformation(
			@Parameter(description = "The id of the repository")
			@PathParam("repositoryId")
			String repoId)
			throws StorageException {
		try {
			// Opened first because both the connector built next and the labeler further down read
			// from this index.
			GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex(repoId);
			// Fails with a BadRequestException, answered as a 400, when no git connector carries
			// this repository identifier.
			GitRepositoryConnector connector = buildRepositoryConnector(gitInfoIndex, repoId);
			GitRepositoryConnection connection = GitRepositoryConnectorUtils.createGitRepositoryConnection(connector,
					getIndexLayer());
			GitMainRepository repository = connection.getMainRepository();
			// Only commits at or after the connection's analysis start are returned, linked to
			// their parents and sorted by the natural order of TestCommitGraphNode.
			ArrayList<TestCommitGraphNode> sortedCommits = getCommitsFromRepository(connection, repository, repoId);

			// The labeler works on its own commit graph built from the connection, independent of
			// the commit list above.
			PathBuildingBranchLabeler labeler = getPathBuildingBranchLabeler(gitInfoIndex, connection);

			GitDebugInformation debugInformation =
					gitDebugInformation(gitInfoIndex, connector, sortedCommits, labeler);

			// Closed only after the debug information is built, since the labeler holds the
			// connection's branch prioritizer and branch filter and is queried inside
			// gitDebugInformation.
			connection.close();
			// Pretty-printed JSON is turned into bytes here, whereas the zip endpoints write
			// compact JSON.
			return StringUtils.stringToBytes(JsonUtils.serializeToJSONPrettyPrinted(debugInformation));
		} catch (ProjectConfigurationException | RepositoryException | ConQATException e) {
			// Configuration, repository and analysis errors all become a 400 naming the repository
			// id; a StorageException is not caught and propagates as declared.
			throw new BadRequestException("Could not load connector " + repoId, e);
		}
	}

	/**
	 * Requests a debug dump of all labeling-related information for the given repositoryId.
	 * <p>
	 * The debug dump will be created during the next scheduled commit tree expansion.
	 */
	@POST
	@Path("{repositoryId}/trigger-full-dump")
	@Operation(summary = "Trigger full git debug dump", description = "Triggers a complete debug dump of all labeling-related information during the next " +
			"regularly scheduled commit tree expansion. This uses the infrastructure of the git " +
			"debug dumper, which requires some environment variables to be set. Minimally, " +
			"com.melnevo.debug-dump.enabled=true and com.melnevo.debug-dump.path=/some/path need " +
			"to be set. Optionally, use " +
			"com.melnevo.debug-dump.projects=(project1|project2) to restrict this further.", tags =
			"Debugging", responses = {
			@ApiResponse(responseCode = "400", description = "The given repository ID is not valid."),
			@ApiResponse(responseCode = "501",
					description = "Debug dump requested, but debug dumper not enabled in system properties")
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response triggerGitDebugDumpOnNextCommitTreeExpansion(
			@Parameter(description = "The ID of the repository")
			@PathParam("repositoryId")
			String repoId
	) {
		try {
			// The global project index resolves the service's internal project id into the project
			// whose dump settings are checked.
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			// Enablement is checked for the GIT_TRIGGERED_ROLLBACK event of this project; when it
			// is off, nothing is written and a 501 with a hint about the required settings is
			// returned.
			if (!DebugDumperRegistry.isEnabled(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK,
					projectIndex.resolveProject(serviceInfo.getInternalId()))) {
				return Response.status(Response.Status.NOT_IMPLEMENTED)
						.entity("Triggering a debug dump requires the system variables com.melnevo.debug-dump" +
								".enabled=true as well as com.melnevo.debug-dump.path=/some/path to be set.")
						.build();
			}
			// Only records the request in the repository's git info index; no dump is created
			// while handling this call.
			openGitInfoIndex(repoId).setDebugDumpRequested(true);
			return Response.ok("Debug dump requested successfully. It will be created during the next scheduled " +
					"commit tree " + "expansion.").build();
		} catch (ConQATException e) {
			// Any ConQATException from resolving the project or opening the index becomes a 400
			// naming the repository id.
			throw new BadRequestException("Could not load repository " + repoId, e);
		}
	}

	/**
	 * Returns a zip file containing a json file for every git repository which contains all the branches in the
	 * project and the output of a git log command.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("git-dump")
	@Operation(summary = "Returns a git repository dump of the given project.", description =
			"The dump contains the output of a `git log` command and a list of all branch pointers and their " +
					"respective commits for all git connectors of the project.", tags = "Debugging")
	@Produces("application/zip")
	public Response getGitDumpForProject() throws Exception {
		// The stream is lazy: no repository is opened here, and each dump is built only while the
		// zip is written to the response, one repository at a time, keyed by the connector
		// identifier.
		Stream<Pair<String, GitRepositoryDump>> gitDumpByRepoId =
				getConnectors().stream().map(ConnectorConfiguration::getIdentifier).map(repositoryId -> Pair.createPair
						(repositoryId, getGitRepositoryDump(repositoryId)));

		// Wrapping does not consume the stream yet; that happens when the runtime writes the
		// response body.
		StreamingOutput zipOutput = getZipOutputStreamForGitDumps(gitDumpByRepoId);

		// The archive is named after the project's primary public id, not after any repository.
		return ResponseUtils.getFileDownloadResponse(zipOutput, MoreMediaTypes.APPLICATION_ZIP_TYPE,
				GIT_DUMP_FILE_NAME_PREFIX + serviceInfo.getPrimaryPublicId() + ".zip");
	}

	/**
	 * Returns a zip file containing a json file with data for the given git repository which contains all the
	 * branches in the repository and the output of a git log command.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("git-dump/{repositoryId}")
	@Operation(summary = "Returns a git repository dump of the given project and repository.", description =
			"The dump contains the output of a `git log` command and a list of all branch pointers and their " +
					"respective commits.", tags = "Debugging")
	@Produces("application/zip")
	public Response getGitDumpForRepository(@PathParam("repositoryId") String repositoryId) throws Exception {
		// Unlike the project endpoint, this dump is built eagerly, so an unknown repository fails
		// with a 400 before any bytes of the response are sent.
		GitRepositoryDump gitDump = getGitRepositoryDump(repositoryId);

		// A single-element stream reuses the same zip writer and gives an archive with exactly one
		// entry named after the repository id.
		StreamingOutput zipOutput = getZipOutputStreamForGitDumps(Stream.of(Pair.createPair(repositoryId, gitDump)));

		return ResponseUtils.getFileDownloadResponse(zipOutput, MoreMediaTypes.APPLICATION_ZIP_TYPE,
				GIT_DUMP_FILE_NAME_PREFIX + repositoryId + ".zip");
	}

	/**
	 * Returns a callback that the JAX-RS runtime invokes with the response body stream; the given
	 * stream is consumed inside that callback and can therefore be written only once.
	 */
	private static @NonNull StreamingOutput getZipOutputStreamForGitDumps(Stream<Pair<String, GitRepositoryDump>> repoIdAndGitDumps) {
		return output -> {
			// Try-with-resources closes the zip stream, which writes the archive's central
			// directory and flushes the buffer; without that close the client would receive an
			// incomplete archive.
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(output))) {
				// The wrapper lets the checked IOException thrown by writeToZip propagate out of
				// forEach instead of needing a catch inside the lambda.
				IStreamWithException.wrap(repoIdAndGitDumps).withException(IOException.class).forEach(repoIdAndGitDump -> {
					writeToZip(repoIdAndGitDump, zipOutputStream);
				});
			}
		};
	}

	/**
	 * Writes one dump as an entry named after the repository id plus ".json", so repository "core"
	 * becomes "core.json", holding compact JSON encoded as UTF-8.
	 */
	private static void writeToZip(Pair<String, GitRepositoryDump> entry, ZipOutputStream zipOutputStream) throws IOException {
		zipOutputStream.putNextEntry(new ZipEntry(entry.getFirst() + ".json"));
		zipOutputStream.write(
				JsonUtils.serializeToJSON(entry.getSecond()).getBytes(StandardCharsets.UTF_8)
		);
		// Closing the entry finishes its data before the next putNextEntry starts a new one.
		zipOutputStream.closeEntry();
	}

	/**
	 * Checked exceptions are turned into the unchecked BadRequestException so that this method can
	 * be called inside the stream mapping of the project dump.
	 */
	private @NonNull GitRepositoryDump getGitRepositoryDump(String repositoryId) {
		try {
			GitRepositoryConnection connection = getGitRepositoryConnection(repositoryId);
			GitMainRepository repository = connection.getMainRepository();
			// Reads from the main repository, so it has to run before the connection is closed on
			// the next line.
			GitRepositoryDump repositoryDump = GitRepositoryDebugDumper.getRepositoryDump(repository);
			connection.close();
			return repositoryDump;
		} catch (StorageException | ProjectConfigurationException | RepositoryException e) {
			throw new BadRequestException("Could not load repository " + repositoryId, e);
		}
	}

	/**
	 * Same connector chain as in getGitInformation; the returned connection is open and the caller
	 * is responsible for closing it.
	 */
	private GitRepositoryConnection getGitRepositoryConnection(String repositoryId) throws StorageException, ProjectConfigurationException, RepositoryException {
		GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex(repositoryId);
		GitRepositoryConnector connector = buildRepositoryConnector(gitInfoIndex, repositoryId);
		return GitRepositoryConnectorUtils.createGitRepositoryConnection(connector,
				getIndexLayer());
	}

	/**
	 * Builds the connector for the given repository id.
	 */
	private GitRepositoryConnector buildRepositoryConnector(GitRepositoryInfoIndex gitInfoIndex, String repositoryId) throws StorageException, ProjectConfigurationException {
		// This lookup may itself throw a BadRequestException when the id is unknown or does not
		// belong to a git connector.
		GitRepositoryConnectorDescriptor repositoryConnectorDescriptor = getGitRepositoryConnectorDescriptor(repositoryId);
		// The connector is created from the descriptor together with the repository's git info
		// index, the project's primary public id, the repository id and the index layer.
		return GitRepositoryConnectorUtils.createGitRepositoryConnector(
				repositoryConnectorDescriptor, gitInfoIndex, serviceInfo.getPrimaryPublicId(),
				repositoryId, getIndexLayer());
	}

	/**
	 * Builds the {@link GitRepositoryConnectorDescriptor} for the given repository id.
	 */
	private GitRepositoryConnectorDescriptor getGitRepositoryConnectorDescriptor(String repositoryId) throws BadRequestException, StorageException, ProjectConfigurationException {
		// Matches on the "Repository identifier" option; Objects.equals lets connectors without
		// that option be skipped rather than throw, and if several connectors share the id, the
		// first in configuration order wins.
		ConnectorConfiguration connectorInfo =
				getConnectors().stream().filter(connector -> Objects.equals(connector.getOptionValue("Repository " +
								"identifier"), repositoryId)).findFirst().orElseThrow(() -> new BadRequestException(
						"Could not find" +
								" " + "connector with name " + repositoryId));
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// The context carries the requesting user's name, the index layer and the global external
		// credentials index used while loading the connector.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(getUser().getUsername(),
				getIndexLayer(), globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);
		ConnectorDescriptorBase loadedConnector = ConnectorUtils.loadConnector(connectorInfo, context,
				serviceInfo.getInternalId());
		// A null result also fails this instanceof check and is reported with the same 400.
		if (!(loadedConnector instanceof GitRepositoryConnectorDescriptor)) {
			throw new BadRequestException("Connector with id " + repositoryId + " is not a git connector!");
		}
		return (GitRepositoryConnectorDescriptor) loadedConnector;
	}

	/**
	 * Gets all git-based connectors configured for the current project.
	 */
	private List<ConnectorConfiguration> getConnectors() throws StorageException {
		// The project configuration is read from the project's MetaIndex; a project without
		// git-based connectors yields an empty list, and the project dump is then a zip with no
		// entries.
		return CollectionUtils.filter(openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class).getConnectors(),
				ConnectorConfiguration::isGitBased);
	}

	/**
	 * Provides the {@link PathBuildingBranchLabeler} which can be used to label the commits.
	 */
	private static PathBuildingBranchLabeler getPathBuildingBranchLabeler(GitRepositoryInfoIndex gitInfoIndex, GitRepositoryConnection connection) throws StorageException,
			RepositoryException {
		// A new index over an InMemoryStore means that no persisted cross-repository merge request
		// branches take part and nothing computed here is stored.
		CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryIndex =
				new CrossRepositoryMergeRequestSourceBranchesIndex(new InMemoryStore());
		// The commit graph is built under the index's lock, with an empty list passed as the first
		// argument.
		GitRepositoryConnection.RawCommitGraph rawCommitGraph = crossRepositoryIndex.computeWithLock(lockedIndexAccess -> connection.buildCommitGraph(Collections.emptyList(), lockedIndexAccess));
		// The labeler receives the branch names by commit from the git info index, an empty map,
		// the nodes and branch head refs of the freshly built graph, and the connection's
		// prioritizer and branch filter.
		return new PathBuildingBranchLabeler(
				gitInfoIndex.getBranchNamesByCommitName(),
				Collections.emptyMap(),
				rawCommitGraph.nodesByName(),
				rawCommitGraph.branchHeadRefs(),
				connection.getBranchPrioritizer(),
				connection::isBranchNameIncludedOrDefaultBranch);
	}

	/**
	 * Provides the required input for the {@link GitDebugInformation} constructor.
	 *
	 * @return a new {@link GitDebugInformation} instance.
	 */
	private static GitDebugInformation gitDebugInformation(GitRepositoryInfoIndex gitInfoIndex, GitRepositoryConnector connector, ArrayList<TestCommitGraphNode> sortedCommits, PathBuildingBranchLabeler labeler) throws StorageException, RepositoryException {
		// Both index results are copied into PairLists; the default branch name comes from the
		// connector's base parameters.
		return new GitDebugInformation(sortedCommits,
				new PairList<>(gitInfoIndex.getBranchNamesByCommitName()),
				new PairList<>(labeler.extractBranchesWithHeadCommit()),
				connector.getBaseParameters().getDefaultBranchName());
	}

	/**
	 * Iterates over all commits after analysis start date contained in the repository and further processes it to the
	 * {@link TestCommitGraphNode} objects.
	 */
	private ArrayList<TestCommitGraphNode> getCommitsFromRepository(GitRepositoryConnection connection, GitMainRepository repository,
																	String repositoryId) throws RepositoryException, StorageException {
		// Keyed by commit name, so a commit that is listed twice still yields only one node.
		Map<String, TestCommitGraphNode> idToCommitGraphNode = new HashMap<>();
		for (RevCommit revCommit : repository.getAllCommits()) {
			// Commits whose time equals the analysis start are kept; only strictly earlier ones
			// are skipped.
			if (GitUtils.getCommitTime(revCommit).isBefore(connection.getAnalysisStart())) {
				continue;
			}
			TestCommitGraphNode testCommit = new TestCommitGraphNode(revCommit.getName(), revCommit.getFullMessage(),
					revCommit.getCommitTime());
			idToCommitGraphNode.put(testCommit.getName(), testCommit);
		}
		// Parents and branch names are filled in only after every node exists, because a parent
		// can be visited after its child.
		resolveParentsAndBranchNames(repositoryId, connection, repository, idToCommitGraphNode);

		ArrayList<TestCommitGraphNode> commits = new ArrayList<>(idToCommitGraphNode.values());
		// HashMap values come in no stable order, so this sort by TestCommitGraphNode's own
		// ordering keeps the output order reproducible.
		Collections.sort(commits);
		return commits;
	}

	/**
	 * Goes through all commits and resolves all parents and set the branch names. These information have to be extracted from
	 * different sources.
	 *
	 * @param connection the {@link GitRepositoryConnection}
	 * @param repository the {@link GitMainRepository}
	 * @param idToCommitGraphNode the commit graph nodes by commit name, which are updated in place
	 */
	private void resolveParentsAndBranchNames(String repositoryId, GitRepositoryConnection connection,
											  GitMainRepository repository,
											  Map<String, TestCommitGraphNode> idToCommitGraphNode) throws RepositoryException, StorageException {
		// The commit tree index is kept per repository, under a name derived from the repository
		// id.
		CommitTreeIndex commitTree = openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repositoryId), null);
		// The commit tree holds a revision once per branch that contains it; the skipped nodes are
		// left out, so a revision maps to the branch it is analysed on (the first of several).
		Map<String, String> commitNameToBranchMapping =
				commitTree.loadTree().getAllNodes().stream().filter(node -> node.getState() != ECommitTreeNodeState.SKIPPED).collect(Collectors.toMap(node -> node.getRevision().getRevision(),
						node -> node.getRevision().getBranchName(), (first, second) -> first));
		// Repeats the filter of getCommitsFromRepository, so each commit reached here has a node
		// in the map, provided getAllCommits returns the same commits both times.
		for (RevCommit revCommit : repository.getAllCommits()) {
			if (GitUtils.getCommitTime(revCommit).isBefore(connection.getAnalysisStart())) {
				continue;
			}
			TestCommitGraphNode commitNode = idToCommitGraphNode.get(revCommit.getName());
			for (RevCommit parent : revCommit.getParents()) {
				TestCommitGraphNode parentNode = idToCommitGraphNode.get(parent.getName());
				// Parents older than the analysis start have no node and are left out, so the
				// oldest kept commits appear without parents.
				if (parentNode != null) {
					commitNode.addParent(parentNode);
				}
			}
			// A commit that is missing from the commit tree, or present there only as skipped
			// nodes, gets a null branch name.
			commitNode.setBranchName(commitNameToBranchMapping.get(commitNode.getName()));
		}
	}

	/**
	 * Opens the repository's git info index under a name derived from the repository id; every
	 * endpoint that takes a repository id goes through this lookup.
	 */
	private GitRepositoryInfoIndex openGitInfoIndex(String repositoryId) throws StorageException {
		return openProjectIndex(GitRepositoryInfoIndex.class, GitRepositoryInfoIndex.createIndexName(repositoryId),
				null);
	}

}
