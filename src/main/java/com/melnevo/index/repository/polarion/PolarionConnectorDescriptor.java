package com.melnevo.index.repository.polarion;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.findings.CheckAnalysisStep;
import com.melnevo.index.repository.RepositoryChangeIndex;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The connector of a Polarion ALM project: its {@link PolarionChangeRetriever} polls the project's work items
 * (requirements, test cases and other issues with their fields and links) through the Polarion REST API at the URL of
 * the connector's account and stores each change of them as a commit of the project's default branch; the
 * {@link CheckAnalysisStep} then runs the work item checks on the changed requirements and test cases.
 */
@ConnectorDescriptor
public class PolarionConnectorDescriptor extends ConnectorDescriptorBase {

	/** The identifier of the connector, which the ids and paths of its work items start with. */
	@ConfigExposed(name = "Repository identifier", description = "Identifies the connector within the project.", required = true)
	protected String connectorIdentifier;

	/** The credentials: the URL of the Polarion server and the personal access token as password. */
	@ConfigExposed(name = "Account", description = "The credentials of the Polarion server (URL and access token).", required = true)
	protected AccountCredentials account;

	/** The id of the Polarion project. */
	@ConfigExposed(name = "Project ID", description = "The id of the Polarion project.", required = true)
	protected String polarionProjectId;

	/** The seconds between two polls. */
	@ConfigExposed(name = "Polling interval", description = "Seconds between two polls of the work items.")
	protected int pollingIntervalSeconds = 60;

	/** The milliseconds since the epoch before which updated work items are not imported; empty for all. */
	@ConfigExposed(name = "Start timestamp", description = "Work items last updated before this time (milliseconds since the epoch) are not imported; empty for all.")
	protected String startTimestamp = "";

	/** Whether an update that changes no field of a work item is no change. */
	@ConfigExposed(name = "Ignore updates without changed fields", description = "Whether updates of work items that change none of their fields are ignored.")
	protected boolean ignoreUpdatesWithoutChangedFields;

	/** The ids of the work item types that are requirements (spec items). */
	@ConfigExposed(name = "Requirement types", description = "The ids of the work item types that are requirements.")
	protected final List<String> requirementTypes = new ArrayList<>(List.of("requirement"));

	/** The ids of the work item types that are manual test cases. */
	@ConfigExposed(name = "Test case types", description = "The ids of the work item types that are manual test cases.")
	protected final List<String> testCaseTypes = new ArrayList<>(List.of("testcase"));

	/** Constructor. */
	public PolarionConnectorDescriptor() {
		// Exposes the annotated fields as configuration options.
		autoExpose();
	}

	@Override
	public String getName() {
		return "Polarion";
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		// Must use the same name as the dynamic index set in createTriggers, or the steps would
		// use an index the connector never created.
		indexCreator.createIndex(RepositoryChangeIndex.class, RepositoryChangeIndex.createIndexName(connectorIdentifier));
	}

	/** Creates the retriever, polled every polling interval, and the check step of the commits it stores. */
	@Override
	protected void createTriggers(ITriggerCreator triggerCreator) {
		TriggerBuilder retriever = new TriggerBuilder(PolarionChangeRetriever.class, connectorIdentifier);
		TriggerBuilder checks = new TriggerBuilder(CheckAnalysisStep.class, connectorIdentifier);
		// Both triggers share the connector's change index, so the check step reads the entries
		// the retriever wrote.
		for (TriggerBuilder trigger : List.of(retriever, checks)) {
			trigger.setDynamicIndexName(RepositoryChangeIndex.class,
					RepositoryChangeIndex.createIndexName(connectorIdentifier));
		}
		retriever.setTriggerParameter(PolarionChangeRetriever.CONNECTOR_PARAMETER, connectorIdentifier);
		retriever.setTriggerParameter(PolarionChangeRetriever.CREDENTIALS_PARAMETER, account.getCredentialsName());
		retriever.setTriggerParameter(PolarionChangeRetriever.PROJECT_PARAMETER, polarionProjectId);
		// A blank value becomes "0", which imports every item because every update time is at
		// least 0. Surrounding spaces are removed, e.g. " 1000 " gives "1000".
		retriever.setTriggerParameter(PolarionChangeRetriever.START_PARAMETER, startTimestamp.isBlank() ? "0"
				: startTimestamp.strip());
		retriever.setTriggerParameter(PolarionChangeRetriever.IGNORE_UNCHANGED_PARAMETER,
				String.valueOf(ignoreUpdatesWithoutChangedFields));
		// Type ids must not contain commas, since the retriever splits on them. An empty list
		// becomes "", which matches only an empty type id.
		retriever.setTriggerParameter(PolarionChangeRetriever.REQUIREMENT_TYPES_PARAMETER,
				String.join(",", requirementTypes));
		retriever.setTriggerParameter(PolarionChangeRetriever.TEST_CASE_TYPES_PARAMETER, String.join(",", testCaseTypes));
		// validate() ensures the period is positive.
		retriever.configureScheduling(config -> config.setPeriod(Duration.ofSeconds(pollingIntervalSeconds)));
		triggerCreator.createTrigger(retriever);
		triggerCreator.createTrigger(checks);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Only digits are accepted after stripping. Signs, decimals and dates are rejected.
		if (!startTimestamp.isBlank() && !startTimestamp.strip().matches("\\d+")) {
			throw new ConnectorValidationException("The start timestamp must be milliseconds since the epoch.");
		}
		// A zero or negative period cannot schedule polls.
		if (pollingIntervalSeconds <= 0) {
			throw new ConnectorValidationException("The polling interval must be positive.");
		}
	}
}
