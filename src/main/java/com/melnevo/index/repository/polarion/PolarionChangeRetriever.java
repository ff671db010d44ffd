package com.melnevo.index.repository.polarion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.index.findings.CheckAnalysisStep;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.WorkItemIndex;
import com.melnevo.index.issues.WorkItemIndex.Content;
import com.melnevo.index.issues.WorkItemIndex.StoredWorkItem;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeEntry.EChangeType;
import com.melnevo.index.repository.RepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryContentIndex;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Polls the work items of a Polarion project and stores their changes as a commit of the project's default branch
 * (one millisecond after the branch's latest commit; a poll waits while commits of the branch, e.g. of a Git
 * connector, are not analysed yet, or while the branch that another connector names has no commit; the commit of a
 * branch that no connector names starts at the time of the poll): the changed and deleted work items in the
 * {@link WorkItemIndex} (by path {@code <connector identifier>/<work item id>}), their text in the
 * {@link RepositoryContentIndex} and the connector's {@link RepositoryChangeIndex}, and all changed ones in the
 * {@link IssueIndex}; the {@link CheckAnalysisStep} of the connector is scheduled for the commit. A work item has
 * changed if the ALM system updated it since the last poll (and, if updates without changed fields are ignored, its
 * data differ); work items last updated before the start timestamp are left out.
 */
public class PolarionChangeRetriever extends ChangeRetrieverAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The trigger parameter with the connector's identifier. */
	static final String CONNECTOR_PARAMETER = "polarion-connector";

	/** The trigger parameter with the name of the credentials. */
	static final String CREDENTIALS_PARAMETER = "polarion-credentials";

	/** The trigger parameter with the Polarion project id. */
	static final String PROJECT_PARAMETER = "polarion-project";

	/** The trigger parameter with the start timestamp. */
	static final String START_PARAMETER = "polarion-start-timestamp";

	/** The trigger parameter with whether updates without changed fields are ignored. */
	static final String IGNORE_UNCHANGED_PARAMETER = "polarion-ignore-unchanged";

	/** The trigger parameter with the requirement type ids, comma separated. */
	static final String REQUIREMENT_TYPES_PARAMETER = "polarion-requirement-types";

	/** The trigger parameter with the test case type ids, comma separated. */
	static final String TEST_CASE_TYPES_PARAMETER = "polarion-test-case-types";

	/** The attributes that are no fields of the work items. */
	private static final Set<String> TECHNICAL_ATTRIBUTES = Set.of("title", "type", "updated", "created", "resolution");

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

	@StepParameter(CONNECTOR_PARAMETER)
	private String connectorId;

	@StepParameter(CREDENTIALS_PARAMETER)
	private String credentialsName;

	@StepParameter(PROJECT_PARAMETER)
	private String polarionProject;

	@StepParameter(START_PARAMETER)
	private long startTimestamp;

	@StepParameter(IGNORE_UNCHANGED_PARAMETER)
	private boolean ignoreUpdatesWithoutChangedFields;

	@StepParameter(REQUIREMENT_TYPES_PARAMETER)
	private String requirementTypes;

	@StepParameter(TEST_CASE_TYPES_PARAMETER)
	private String testCaseTypes;

	/** The project's default branch. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/** The issues of the project. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** The changed work items of the connector's commits. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private RepositoryChangeIndex changeIndex;

	/** The server's URL and access token. */
	private ExternalCredentials credentials;

	@Override
	protected Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever()
			throws StorageException {
		// Credentials are looked up on every poll, so a renamed or newly added account takes
		// effect at the next poll without a restart.
		credentials = getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class)
				.getExternalCredentials(credentialsName);
		// Any failure to read the credentials or the server leaves the indexes untouched and
		// schedules nothing; the next scheduled poll tries again from the same stored state.
		Map<String, StoredWorkItem> polled;
		try {
			if (credentials == null) {
				throw new IOException("No credentials named '" + credentialsName + "'");
			}
			polled = pollWorkItems();
		} catch (IOException e) {
			LOGGER.error("Cannot poll the work items of Polarion project {}: {}", polarionProject, e.getMessage());
			return List.of();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared, so the
			// thread running the step still sees the interruption.
			Thread.currentThread().interrupt();
			return List.of();
		}
		String branch = metaIndex.getDefaultBranchName();
		ProjectStorageSystem storage = getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId());
		CommitDescriptorIndex commits = CommitDescriptorIndex.open(getIndexLayer(), getProjectId());
		// Nothing is stored while other commits of the branch are unfinished. The changes are not
		// lost: the next poll compares against the head again and finds them.
		if (isBranchAnalysisPending(storage, commits, branch)) {
			return List.of();
		}
		// The head of the branch is the baseline, so a poll that stores nothing leaves its
		// differences for the next poll.
		PairList<String, StoredWorkItem> previous = storage
				.openProjectIndex(WorkItemIndex.class, HistoryAccessOption.readHead(branch)).getWorkItems(connectorId + "/");
		// Starts with every polled item and drops the unchanged ones below. An item that is polled
		// but not stored yet stays in the map as an addition.
		Map<String, StoredWorkItem> changed = new LinkedHashMap<>(polled);
		Set<String> deleted = new HashSet<>();
		for (int i = 0; i < previous.size(); i++) {
			StoredWorkItem before = previous.getSecond(i);
			StoredWorkItem now = polled.get(previous.getFirst(i));
			// A stored item that the poll no longer returns counts as deleted. This includes items
			// that a later, higher start timestamp now filters out.
			if (now == null) {
				deleted.add(previous.getFirst(i));
			} else if (now.updated() == before.updated()
					|| (ignoreUpdatesWithoutChangedFields && now.content().equals(before.content()))) {
				// With the option on, an item whose update time changed but whose content did not
				// is skipped. Its stored time stays old, so later polls compare against that old
				// time again.
				changed.remove(previous.getFirst(i));
			}
		}
		// An empty poll creates no commit and schedules no check.
		if (changed.isEmpty() && deleted.isEmpty()) {
			return List.of();
		}
		List<CommitDescriptor> parents = commits.getLatestCommitForBranch(branch)
				.map(ParentedCommitDescriptor::getCommit).stream().toList();
		// The commit lies one millisecond after the branch's latest commit, e.g. latest 5000 gives
		// 5001, so it sorts after it. A branch without commits starts at the current time.
		CommitDescriptor commit = new CommitDescriptor(branch,
				parents.isEmpty() ? System.currentTimeMillis() : parents.getFirst().getTimestamp() + 1);
		// Stores the changes before the check is scheduled, because the check step reads this
		// commit.
		storeCommit(storage, commit, changed, deleted);
		return List.of(new IPostTriggerAction.ScheduleCommitJob(
				TriggerId.ofChangeSynchronizer(CheckAnalysisStep.class, connectorId),
				new ParentedCommitDescriptor(branch, commit.getTimestamp(), parents)));
	}

	/**
	 * Returns whether commits of the branch (of other connectors, e.g. a Git connector on the same branch) are not
	 * analysed to the end yet: a commit tree has a node of the branch that is not done, the branch is analysed only up
	 * to before its latest commit, or another connector names the branch and it has no commit yet. The work items wait
	 * for them, so that their commit comes after these and no analysis step of an earlier commit runs after theirs
	 * (which would roll back both).
	 */
	private boolean isBranchAnalysisPending(ProjectStorageSystem storage, CommitDescriptorIndex commits, String branch)
			throws StorageException {
		// Any node of this branch that is not done in any commit tree blocks the poll.
		for (CommitTree tree : CommitTreeIndex.listCommitTrees(storage).values()) {
			if (tree.getAllRawNodes().stream()
					.anyMatch(node -> node.getBranchName().equals(branch) && !node.getState().isDone())) {
				return true;
			}
		}
		Optional<ParentedCommitDescriptor> latest = commits.getLatestCommitForBranch(branch);
		// With no commit yet, the poll waits only if some connector names the branch. Otherwise
		// this poll creates the branch's first commit.
		if (latest.isEmpty()) {
			return metaIndex.getDefaultBranchNameIfExists().isPresent();
		}
		AnalysisState state = getIndexLayer().openBranchAnalysisStateIndex(getProjectId()).getAnalysisState(branch);
		// A missing state, a missing analysed commit, or one older than the latest commit all mean
		// the analysis has not caught up.
		return state == null || state.getAnalysedCommit() == null
				|| state.getAnalysedCommit().getTimestamp() < latest.get().getTimestamp();
	}

	/** Stores the changed and deleted work items at the commit. */
	private void storeCommit(ProjectStorageSystem storage, CommitDescriptor commit, Map<String, StoredWorkItem> changed,
			Set<String> deleted) throws StorageException {
		// All indexes are opened at the new commit, so the writes below belong to it.
		HistoryAccessOption atCommit = HistoryAccessOption.readCommit(commit);
		WorkItemIndex workItemIndex = storage.openProjectIndex(WorkItemIndex.class, atCommit);
		RepositoryContentIndex contentIndex = storage.openProjectIndex(RepositoryContentIndex.class, atCommit);
		List<RepositoryChangeEntry> changes = new ArrayList<>();
		for (Map.Entry<String, StoredWorkItem> item : changed.entrySet()) {
			// Must be read before setWorkItem below. Reading afterwards would always give
			// MODIFIED.
			EChangeType type = workItemIndex.getWorkItem(item.getKey()) == null ? EChangeType.ADDED
					: EChangeType.MODIFIED;
			workItemIndex.setWorkItem(item.getKey(), item.getValue());
			contentIndex.setContent(item.getKey(), item.getValue().toText());
			issueIndex.setIssue(item.getValue().toWorkItem());
			changes.add(new RepositoryChangeEntry(commit, item.getKey(), type, null));
		}
		for (String path : deleted) {
			workItemIndex.removeWorkItem(path);
			contentIndex.removeContent(path);
			changes.add(new RepositoryChangeEntry(commit, path, EChangeType.DELETED, null));
		}
		// Each change entry is written once, after all items of the commit are stored.
		changeIndex.addChangedFiles(changes);
		LOGGER.info("Polarion connector {}: {} changed and {} deleted work items at {}", connectorId, changed.size(),
				deleted.size(), commit);
	}

	/** Reads the work items of the Polarion project (not those updated before the start timestamp) by path. */
	private Map<String, StoredWorkItem> pollWorkItems() throws IOException, InterruptedException {
		// The project id is URL-encoded, so ids with reserved characters still form a single path
		// segment.
		String projectPath = "polarion/rest/v1/projects/" + URLEncoder.encode(polarionProject, StandardCharsets.UTF_8);
		Map<String, String> typeNames = new HashMap<>();
		// Maps type ids to display names. If the enumeration is absent, path() yields missing
		// nodes and the map stays empty.
		for (JsonNode option : get(projectPath + "/enumerations/~/workitem-type/~").path("data").path("attributes")
				.path("options")) {
			typeNames.put(option.path("id").asText(), option.path("name").asText());
		}
		List<JsonNode> resources = new ArrayList<>();
		// Fetches pages of 100 until an answer has no "next" link. Every page is kept in memory
		// before anything is processed.
		for (int page = 1;; page++) {
			JsonNode answer = get(projectPath + "/workitems?fields%5Bworkitems%5D=%40all&page%5Bsize%5D=100"
					+ "&page%5Bnumber%5D=" + page);
			answer.path("data").forEach(resources::add);
			if (answer.path("links").path("next").isMissingNode()) {
				break;
			}
		}
		// Keyed by the full resource id "<project>/<id>". Link targets that are not among the
		// polled items get the type "".
		Map<String, String> typeById = new HashMap<>();
		resources.forEach(resource -> typeById.put(resource.path("id").asText(),
				resource.path("attributes").path("type").asText()));
		// An empty parameter splits to {""}. Set.of throws IllegalArgumentException on repeated
		// ids such as "a,a".
		Set<String> requirements = Set.of(requirementTypes.split(","));
		Set<String> testCases = Set.of(testCaseTypes.split(","));
		Map<String, StoredWorkItem> items = new LinkedHashMap<>();
		for (JsonNode resource : resources) {
			JsonNode attributes = resource.path("attributes");
			// The "updated" attribute must be an ISO-8601 instant; Instant.parse throws an
			// unchecked DateTimeParseException otherwise.
			long updated = Instant.parse(attributes.path("updated").asText()).toEpochMilli();
			if (updated < startTimestamp) {
				continue;
			}
			String id = resource.path("id").asText();
			// Keeps only the segment after the last '/', e.g. "proj/WI-1" gives "WI-1".
			String itemId = id.substring(id.lastIndexOf('/') + 1);
			String type = attributes.path("type").asText();
			LinkedHashMap<String, String> fields = new LinkedHashMap<>();
			// Every attribute except the technical ones becomes a field, in the order of the JSON
			// answer.
			attributes.properties().stream().filter(attribute -> !TECHNICAL_ATTRIBUTES.contains(attribute.getKey()))
					.forEach(attribute -> fields.put(attribute.getKey(), textOf(attribute.getValue())));
			ArrayList<List<String>> links = new ArrayList<>();
			for (JsonNode link : resource.path("relationships").path("linkedWorkItems").path("data")) {
				// <project>/<id>/<role>/<target project>/<target id>
				String[] parts = link.path("id").asText().split("/");
				// parts[3] and parts[4] form the target's resource id. A link id with fewer than
				// five parts throws ArrayIndexOutOfBoundsException.
				String targetType = typeById.getOrDefault(parts[3] + "/" + parts[4], "");
				// Each link is stored as [role, target type name, target type id]. An unknown type
				// id stands in for its own name.
				links.add(List.of(parts[2], typeNames.getOrDefault(targetType, targetType), targetType));
			}
			ArrayList<String> testSteps = null;
			if (testCases.contains(type)) {
				testSteps = new ArrayList<>();
				// Costs one extra request per test case, and only test cases have steps, others
				// keep null.
				for (JsonNode step : get(projectPath + "/workitems/" + URLEncoder.encode(itemId, StandardCharsets.UTF_8)
						+ "/teststeps").path("data")) {
					// Each step is one line whose cell texts are joined by " | ".
					List<String> cells = new ArrayList<>();
					step.path("attributes").path("values").forEach(value -> cells.add(textOf(value)));
					testSteps.add(String.join(" | ", cells));
				}
			}
			// Only requirements and test cases carry a type name. For every other item it is null.
			boolean specItem = testSteps != null || requirements.contains(type);
			Content content = new Content(connectorId + "/" + itemId, attributes.path("title").asText(),
					!textOf(attributes.path("resolution")).isEmpty(), fields,
					specItem ? typeNames.getOrDefault(type, type) : null, type, links, testSteps);
			items.put(connectorId + "/" + itemId, new StoredWorkItem(updated, content));
		}
		return items;
	}

	/** Returns the text of an attribute value: a rich text's value, else the value as text ("" if absent). */
	private static String textOf(JsonNode value) {
		if (value.isObject()) {
			// An object value is treated as rich text, and only its "value" member is kept.
			return value.path("value").asText();
		}
		if (value.isMissingNode() || value.isNull()) {
			return "";
		}
		// Arrays and other containers keep their JSON text, so changes inside them still change
		// the content.
		return value.isValueNode() ? value.asText() : value.toString();
	}

	/** Returns the JSON answer of the Polarion server to a GET of the path; fails for any other status than 200. */
	private JsonNode get(String path) throws IOException, InterruptedException {
		// Ensures exactly one slash between the configured server URL and the REST path.
		String base = StringUtils.ensureEndsWith(credentials.uri, "/");
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Bearer " + credentials.password).header("Accept", "application/json").build();
		HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		// Redirects and other 2xx codes also fail. The body is put into the message for the log.
		if (response.statusCode() != 200) {
			throw new IOException("GET " + path + " answered " + response.statusCode() + ": " + response.body());
		}
		return MAPPER.readTree(response.body());
	}

	@Override
	public Set<String> getWriteStores() {
		// Copies the inherited set before adding to it. These two indexes are opened through the
		// storage system and not declared by field annotations.
		Set<String> stores = new HashSet<>(super.getWriteStores());
		stores.add(WorkItemIndex.NAME);
		stores.add(RepositoryContentIndex.NAME);
		return stores;
	}
}
