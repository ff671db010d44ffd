package com.melnevo.core.analysis.configuration.model;

import java.util.Arrays;
import java.util.Optional;

/** The repository connectors a project can be configured with, by the readable name stored as connector type. */
public enum ERepositoryConnector {

	/** A plain Git repository. */
	GIT("Git", false),

	/** A GitHub repository. */
	GITHUB("GitHub", false),

	/** A GitLab repository. */
	GITLAB("GitLab", false),

	/** A Bitbucket Cloud repository. */
	BITBUCKET("Bitbucket", false),

	/** A Bitbucket Data Center repository. */
	BITBUCKET_SERVER("Bitbucket Data Center", false),

	/** An Azure DevOps Git repository. */
	AZURE_DEVOPS_GIT("Azure DevOps Git", false),

	/** A Gitea repository. */
	GITEA("Gitea", false),

	/** A Gerrit repository. */
	GERRIT("Gerrit", false),

	/** An SCM-Manager repository. */
	SCM_MANAGER("SCM-Manager", false),

	/** Merge requests made up for testing, on a Git repository. */
	ARTIFICIAL_MERGE_REQUEST("Artificial Merge Request", false),

	/**
	 * ABAP code read from an SAP system into a Git repository. Pre-commit analysis ignores it, since local changes
	 * do not exist for code that lives in the SAP system.
	 */
	ABAP_GIT("ABAP Git", true);

	/** The readable name, used as the connector type in project configurations. */
	private final String readableName;

	/** Whether pre-commit analysis ignores connectors of this type. */
	private final boolean ignoredByPreCommit3;

	/**
	 * The readable name is what project configurations store, so renaming one makes
	 * findByReadableName return empty for configurations that use the old name.
	 */
	ERepositoryConnector(String readableName, boolean ignoredByPreCommit3) {
		this.readableName = readableName;
		// Only ABAP_GIT is created with true.
		this.ignoredByPreCommit3 = ignoredByPreCommit3;
	}

	/** Returns the readable name. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns whether pre-commit analysis ignores connectors of this type. */
	public boolean isIgnoredByPreCommit3() {
		return ignoredByPreCommit3;
	}

	/** Returns the connector with the given readable name, empty for other connector types. */
	public static Optional<ERepositoryConnector> findByReadableName(String readableName) {
		// The match is exact and case-sensitive, so "github" finds nothing. A null name finds
		// nothing either, since equals(null) is false. The readable names are distinct, so
		// findFirst returns the only match.
		return Arrays.stream(values()).filter(connector -> connector.readableName.equals(readableName)).findFirst();
	}
}
