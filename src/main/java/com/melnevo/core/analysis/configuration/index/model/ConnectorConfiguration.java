package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

/**
 * The configuration of one connector of a project: its type, as the readable name of the connector (e.g.
 * {@code "GitHub"}), and its options as a map from option name to option value in string form.
 */
public class ConnectorConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Option that holds the identifier of the connector's repository. */
	private static final String REPOSITORY_IDENTIFIER_OPTION = "Repository identifier";

	/** The repository connectors whose repositories are cloned with Git. */
	private static final Set<ERepositoryConnector> GIT_BASED_CONNECTORS = EnumSet.of(ERepositoryConnector.GIT,
			ERepositoryConnector.GITHUB, ERepositoryConnector.GITLAB, ERepositoryConnector.BITBUCKET,
			ERepositoryConnector.BITBUCKET_SERVER, ERepositoryConnector.AZURE_DEVOPS_GIT, ERepositoryConnector.GITEA,
			ERepositoryConnector.GERRIT, ERepositoryConnector.SCM_MANAGER);

	/** The readable name of the connector type. */
	@JsonProperty("type")
	private final String type;

	/** The option values by option name, in configuration order. */
	@JsonProperty("options")
	private final LinkedHashMap<String, String> options;

	/** Constructor. */
	@JsonCreator
	public ConnectorConfiguration(@JsonProperty("type") String type,
			@JsonProperty("options") Map<String, String> options) {
		// A null type fails here, so the other methods can use the type without null checks.
		this.type = Objects.requireNonNull(type, "type");
		// Options must not be null, since the copy throws on null. The copy keeps order and is
		// detached from the argument.
		this.options = new LinkedHashMap<>(options);
	}

	/** Returns the readable name of the connector type as configured. */
	public String getRawType() {
		return type;
	}

	/** Returns the repository connector of the type, empty if the type is no repository connector. */
	public Optional<ERepositoryConnector> getRepositoryType() {
		// The type is resolved on every call. A name that ERepositoryConnector does not know gives
		// an empty result.
		return ERepositoryConnector.findByReadableName(type);
	}

	/** Returns whether the connector is a repository connector of the given kind. */
	public boolean isRepositoryType(ERepositoryConnector repositoryConnector) {
		// An empty repository type matches no kind, so a connector that is not a repository
		// connector always returns false here.
		return getRepositoryType().filter(repositoryConnector::equals).isPresent();
	}

	/** Returns whether the connector's repository is cloned with Git. */
	public boolean isGitBased() {
		// Only the kinds in GIT_BASED_CONNECTORS count. Any other or unresolved type gives false.
		return getRepositoryType().filter(GIT_BASED_CONNECTORS::contains).isPresent();
	}

	/** Returns the identifier of the connector's repository, or {@code null} if the connector has none. */
	public String getIdentifier() {
		// A connector without the "Repository identifier" option gives null. ProjectConfiguration
		// skips such connectors when it keys connectors by identifier.
		return getOptionValue(REPOSITORY_IDENTIFIER_OPTION);
	}

	/** Returns the value of the option, or {@code null} if the connector has no such option. */
	public String getOptionValue(String optionName) {
		return options.get(optionName);
	}

	/** Sets the value of the option. */
	public void setOptionValue(String optionName, String value) {
		// An existing option keeps its position. A new option is appended.
		options.put(optionName, value);
	}
}
