package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.index.findings.CheckAnalysisStep;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.core.pattern.StringTransformation;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * The options that connectors of version control repositories share: the identifier of the repository, its default
 * branch, how often it is polled, how branch names are transformed and which files are analysed. Such a connector
 * analyses its repository with four steps: a change retriever, a change persister, a content updater and the
 * {@link CheckAnalysisStep}, which runs the checks on the files the commit changed.
 */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase {

	/** The trigger parameter with the class of the step that the change retriever and persister schedule. */
	public static final String CHANGE_STEP_CLASS_PARAMETER = "change-persister-class";

	/** The trigger parameter with the Ant patterns of the analysed files. */
	public static final String INCLUDE_PATTERNS_PARAMETER = "included-file-names";

	/** The trigger parameter with the Ant patterns of the files that are not analysed. */
	public static final String EXCLUDE_PATTERNS_PARAMETER = "excluded-file-names";

	/** The trigger parameter with the Ant patterns of the analysed files that are test code. */
	public static final String TEST_CODE_INCLUDE_PATTERNS_PARAMETER = "test-code-path-pattern";

	/** The trigger parameter with the Ant patterns of the analysed files that are not test code. */
	public static final String TEST_CODE_EXCLUDE_PATTERNS_PARAMETER = "test-code-path-exclude-pattern";

	/** The trigger parameter with the branch transformation. */
	public static final String BRANCH_TRANSFORMATION_PARAMETER = "branch-transformation";

	/** The trigger parameter with the regular expressions of the file parts that are not analysed. */
	public static final String TEXT_FILTER_PARAMETER = "text-filter";

	/** The trigger parameter with the regular expressions of the file contents that are not analysed at all. */
	public static final String CONTENT_EXCLUDE_PARAMETER = "content-exclude";

	/** The trigger parameter with the encoding of the files. */
	public static final String ENCODING_PARAMETER = "encoding";

	/** The type of the connector. */
	private final ERepositoryConnector connectorType;

	/** The identifier of the repository within the project. */
	@ConfigExposed(name = "Repository identifier", description = "Identifies the repository within the project.", required = true)
	protected String connectorIdentifier;

	/** The default branch. */
	@ConfigExposed(name = "Default branch name", description = "The branch that the project shows first.", required = true)
	protected String defaultBranchName;

	/** The seconds between two polls of the repository. */
	@ConfigExposed(name = "Polling interval", description = "Seconds between two polls of the repository for new commits.")
	protected int pollingIntervalSeconds = 60;

	/** Regular expressions and their replacements that transform the repository's branch names. */
	@ConfigExposed(name = "Branch transformation", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Regular expressions, each with its replacement, applied to the branch names of the repository.", multilineText = true)
	protected PairList<String, String> branchTransformation = new PairList<>();

	/** Ant patterns of the files that are analysed. */
	@ConfigExposed(name = "Included file names", description = "Ant patterns of the files that are analysed.", multilineText = true)
	protected final List<String> codeIncludePatterns = new ArrayList<>(List.of("**"));

	/** Ant patterns of the files that are not analysed. */
	@ConfigExposed(name = "Excluded file names", description = "Ant patterns of the files that are not analysed.", multilineText = true)
	protected final List<String> codeExcludePatterns = new ArrayList<>();

	/** Ant patterns of the analysed files that are test code (none if empty). */
	@ConfigExposed(name = "Test-code path pattern", description = "Ant patterns of the analysed files that are test code.", multilineText = true)
	protected final List<String> testCodeIncludePatterns = new ArrayList<>();

	/** Ant patterns of the analysed files that are not test code. */
	@ConfigExposed(name = "Test-code path exclude pattern", description = "Ant patterns of the analysed files that are not test code.", multilineText = true)
	protected final List<String> testCodeExcludePatterns = new ArrayList<>();

	/**
	 * Whether the connector's identifier is to be put before the paths of its files. The analysis steps do not read it
	 * yet: they keep the repository's paths, as {@link AutoToggleOption#DISABLED} asks.
	 */
	@ConfigExposed(name = "Prepend Connector Identifier", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Whether the repository identifier is put before the paths of the repository's files.")
	protected AutoToggleOption prependConnectorIdentifier = AutoToggleOption.DISABLED;

	/** Regular expressions of the file parts that are not analysed. */
	@ConfigExposed(name = "Text filter", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Regular expressions of the parts of files that are not analysed.", multilineText = true)
	protected final List<String> textFilter = new ArrayList<>();

	/** Regular expressions of the file contents that exclude a file from analysis when they match part of it. */
	@ConfigExposed(name = "Content exclude", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Regular expressions; a file whose content one of them matches is not analysed.", multilineText = true)
	protected final List<String> contentExclude = new ArrayList<>();

	/** The name of the encoding of the files. */
	@ConfigExposed(name = "Encoding", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "The encoding of the repository's files.")
	protected String encodingName = "UTF-8";

	/** Constructor. */
	protected RepositoryConnectorDescriptorBase(ERepositoryConnector connectorType, String defaultBranchName) {
		// The connector type is fixed per subclass and gives the readable name.
		this.connectorType = connectorType;
		// The subclass supplies the branch default, and a configured value replaces it.
		this.defaultBranchName = defaultBranchName;
	}

	@Override
	public String getName() {
		return connectorType.getReadableName();
	}

	/** Returns the identifier of the repository within the project. */
	public String getRepositoryIdentifier() {
		return connectorIdentifier;
	}

	/** Returns the location of the repository. */
	public abstract URI getRepositoryUri() throws StorageException;

	/** Returns the class of the step that finds the repository's new revisions. */
	protected abstract Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName();

	/** Returns the class of the step that stores the changes of a revision. */
	protected abstract Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName();

	/** Returns the class of the step that stores what a revision brings to the project. */
	protected abstract Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName();

	/**
	 * Creates the triggers of the change retriever (run every polling interval), the change persister, the content
	 * updater and the check step of the connector, each qualified by the connector's identifier and given the location
	 * of the repository (resolved once for all four). The content updater schedules the check step for each commit it
	 * has stored.
	 */
	@Override
	protected void createTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The location is resolved once, before any trigger is built, and all four triggers get
		// the same string.
		String repositoryUri;
		try {
			repositoryUri = getRepositoryUri().toString();
		} catch (StorageException e) {
			// A repository that cannot be located fails the configuration before any trigger is
			// created.
			throw new ProjectConfigurationException(e);
		}
		TriggerBuilder retriever = new TriggerBuilder(getChangeRetrieverTriggerName(), connectorIdentifier);
		TriggerBuilder persister = new TriggerBuilder(getChangePersisterTriggerName(), connectorIdentifier);
		TriggerBuilder contentUpdater = new TriggerBuilder(getContentUpdaterTriggerName(), connectorIdentifier);
		// The check step is qualified by the same connector identifier as the other three steps.
		TriggerBuilder checks = new TriggerBuilder(CheckAnalysisStep.class, connectorIdentifier);
		for (TriggerBuilder trigger : List.of(retriever, persister, contentUpdater, checks)) {
			// Every connector type uses the Git connector's parameter name for the location.
			trigger.setTriggerParameter(GitRepositoryConnector.REPOSITORY_URI_PARAMETER, repositoryUri);
			// This is the subclass hook for shared parameters. Each of the four triggers gets the
			// same set.
			setConnectorParameters(trigger, triggerCreator);
		}
		// Only the content updater gets the text filter, content excludes and encoding.
		setContentUpdaterParameters(contentUpdater, triggerCreator);
		// Only the retriever is periodic. validate() rejects an interval that is not positive.
		retriever.configureScheduling(config -> config.setPeriod(Duration.ofSeconds(pollingIntervalSeconds)));
		// The retriever is given the class of the persister it schedules.
		retriever.setTriggerParameter(CHANGE_STEP_CLASS_PARAMETER, getChangePersisterTriggerName().getName());
		// The change persister reads the class of the change retriever under the same parameter name.
		persister.setTriggerParameter(CHANGE_STEP_CLASS_PARAMETER, getChangeRetrieverTriggerName().getName());
		// The persister is given the class of the content updater it schedules.
		persister.setTriggerParameter(ChangePersisterAnalysisStep.CONTENT_UPDATER_CLASS_PARAMETER,
				getContentUpdaterTriggerName().getName());
		// The content updater is given the check step to schedule for each commit it stored.
		contentUpdater.setTriggerParameter(ChangeProcessorAnalysisStep.NEXT_STEP_CLASS_PARAMETER,
				CheckAnalysisStep.class.getName());
		// The triggers are created last, after every parameter above is set, including the ones
		// set after the loop.
		triggerCreator.createTrigger(retriever);
		triggerCreator.createTrigger(persister);
		triggerCreator.createTrigger(contentUpdater);
		triggerCreator.createTrigger(checks);
	}

	/**
	 * Sets the parameters of the connector's triggers besides the location of the repository: its default branch,
	 * which files are analysed and the branch transformation.
	 */
	protected void setConnectorParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// The Git connector's parameter name is used for the default branch of every connector
		// type.
		triggerBuilder.setTriggerParameter(GitRepositoryConnector.DEFAULT_BRANCH_PARAMETER, defaultBranchName);
		triggerBuilder.setTriggerParameter(INCLUDE_PATTERNS_PARAMETER, String.join("\n", codeIncludePatterns));
		triggerBuilder.setTriggerParameter(EXCLUDE_PATTERNS_PARAMETER, String.join("\n", codeExcludePatterns));
		// An empty list here means that no analysed file is test code.
		triggerBuilder.setTriggerParameter(TEST_CODE_INCLUDE_PATTERNS_PARAMETER, String.join("\n", testCodeIncludePatterns));
		triggerBuilder.setTriggerParameter(TEST_CODE_EXCLUDE_PATTERNS_PARAMETER, String.join("\n", testCodeExcludePatterns));
		// The pairs are passed as one string in the same form as the option's configured value.
		triggerBuilder.setTriggerParameter(BRANCH_TRANSFORMATION_PARAMETER,
				StringValuePairListOptionDescriptor.getValueAsString(branchTransformation));
	}

	/** Sets the parameters that only the content updater of the connector has: text filter, content excludes, encoding. */
	protected void setContentUpdaterParameters(TriggerBuilder trigger, ITriggerCreator triggerCreator) {
		// Regular expressions are passed one per line, so a single expression must not contain a
		// line break.
		trigger.setTriggerParameter(TEXT_FILTER_PARAMETER, String.join("\n", textFilter));
		trigger.setTriggerParameter(CONTENT_EXCLUDE_PARAMETER, String.join("\n", contentExclude));
		// The name is passed unchanged. validate() checks that the platform knows it.
		trigger.setTriggerParameter(ENCODING_PARAMETER, encodingName);
	}

	/**
	 * Returns whether a branch preselected in the UI differs from the default branch once the branch transformation is
	 * applied to it.
	 */
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
			String preselectedUIBranchBeforeTransform) throws ConnectorValidationException {
		// Only the preselected branch is transformed. It is compared with defaultBranchName as
		// configured, so this returns true when the transformed name differs from it.
		return !getBranchTransformation().applyWithoutMatchingEmptyString(preselectedUIBranchBeforeTransform).equals(defaultBranchName);
	}

	/** Returns whether the revision preselected for the connector names a revision the connector can read. */
	protected boolean validateRevision(String preselectedRevision) {
		// Empty and whitespace-only revisions are rejected. A null revision throws
		// NullPointerException.
		return !preselectedRevision.isBlank();
	}

	/** Returns the transformation of the repository's branch names. */
	public StringTransformation getBranchTransformation() throws ConnectorValidationException {
		try {
			// The transformation is parsed from the configured pairs on each call.
			return StringTransformation.fromStringPairs(branchTransformation);
		} catch (ConQATException e) {
			// Only the message of the parse error is kept.
			throw new ConnectorValidationException(e.getMessage());
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// The checks run in order and the first failure is thrown.
		super.validate();
		// This is called only for the exception an unparsable transformation throws.
		getBranchTransformation();
		ConnectorUtils.validateAndReturnPatterns(textFilter, "Text filter");
		ConnectorUtils.validateAndReturnPatterns(contentExclude, "Content exclude");
		try {
			// An illegal, unsupported or null name throws an IllegalArgumentException subclass.
			Charset.forName(encodingName);
		} catch (IllegalArgumentException e) {
			throw new ConnectorValidationException("Unknown encoding '" + encodingName + "'.");
		}
		// The interval becomes the retriever's scheduling period, so zero and negative values are
		// rejected.
		if (pollingIntervalSeconds <= 0) {
			throw new ConnectorValidationException("The polling interval must be positive.");
		}
	}
}
