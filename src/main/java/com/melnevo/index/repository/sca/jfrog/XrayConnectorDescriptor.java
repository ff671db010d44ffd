package com.melnevo.index.repository.sca.jfrog;

import java.time.Duration;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

/**
 * A connector of a JFrog platform whose Xray scans the builds of the project: its synchronizer reads the builds with
 * their violations and SBOMs every polling interval, and ignore rules of their violations are created and deleted on
 * Xray with the account's credentials.
 */
@ConnectorDescriptor
public class XrayConnectorDescriptor extends ConnectorDescriptorBase {

	/** The credentials whose location is the URL of the JFrog platform and whose password is an access token. */
	@ConfigExposed(name = "Account", description = "The credentials of the JFrog platform.", required = true)
	protected AccountCredentials account;

	/** Whether ignore rules that exist on Xray may be deleted (there too). */
	@ConfigExposed(name = "Enable Deletion of Imported Exclusion Rules", description = "Whether ignore rules that exist on Xray may be deleted.")
	protected boolean enableImportedRuleDeletion;

	/** The seconds between two synchronizations. */
	@ConfigExposed(name = "Polling interval", description = "Seconds between two synchronizations of the builds.")
	protected int pollingIntervalSeconds = 60;

	/** Constructor. */
	public XrayConnectorDescriptor() {
		autoExpose();
	}

	@Override
	public String getName() {
		return ConnectorUtils.JFROG_XRAY_CONNECTOR_TYPE;
	}

	/** Creates the periodic trigger of the synchronizer of the account. */
	@Override
	protected void createTriggers(ITriggerCreator triggerCreator) {
		// The credentials name is given both to the builder and as the account parameter, from
		// which the synchronizer looks up the credentials on each run.
		TriggerBuilder trigger = new TriggerBuilder(XraySynchronizer.class, account.getCredentialsName());
		trigger.setTriggerParameter(XraySynchronizer.ACCOUNT_PARAMETER, account.getCredentialsName());
		// The period comes from the exposed seconds, so the default of 60 runs the synchronizer
		// once a minute; a changed interval takes effect only when the triggers are created again.
		trigger.configureScheduling(config -> config.setPeriod(Duration.ofSeconds(pollingIntervalSeconds)));
		triggerCreator.createTrigger(trigger);
	}
}
