package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;

import java.nio.file.Path;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Server option {@code repository-clone-directory}: the folder below which the server keeps local copies of
 * repositories, e.g. the Git repositories that the SAP importer fills for ABAP connectors.
 */
public class RepositoryCloneOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "repository-clone-directory";

	/** The key of the option in the server option index. */
	public static final String OPTION_KEY = "server:" + OPTION_ID;

	/** The path of the clone directory. */
	@JsonProperty("repositoryCloneDirectory")
	public String repositoryCloneDirectory;

	/** Returns the absolute clone directory that the server option names; fails if none is set. */
	public static Path getRepositoryCloneDirectory(ServerOptionIndex optionIndex) throws StorageException {
		// The index is read directly with the prefixed key. The pattern test also fails for a
		// missing value or a value of another class, so all three cases end in the exception
		// below.
		if (!(optionIndex.getOption(OPTION_KEY) instanceof RepositoryCloneOption option)
				|| option.repositoryCloneDirectory == null || option.repositoryCloneDirectory.isBlank()) {
			throw new StorageException("The server option " + OPTION_ID + " names no directory.");
		}
		// A relative setting is resolved against the working directory of the server process.
		return Path.of(option.repositoryCloneDirectory).toAbsolutePath();
	}
}
