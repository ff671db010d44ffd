package com.melnevo.index.architecture.external;

import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An upload of architectures: who made it with which message, the uploaded architecture files (uniform paths and
 * their XML texts, as parallel lists) and the deleted ones.
 */
public class ArchitectureUploadInfo implements Serializable {

	/**
	 * Fixed so that stored uploads stay readable as long as the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	/** The user who uploaded. */
	@JsonProperty("user")
	private final String user;

	/** The commit message. */
	@JsonProperty("message")
	private final String message;

	/** The uniform paths of the uploaded architectures. */
	@JsonProperty("uniformPaths")
	private final List<String> uniformPaths;

	/** The XML texts of the uploaded architectures, parallel to {@link #uniformPaths}. */
	@JsonProperty("architectures")
	private final List<String> architectures;

	/** The uniform paths of the deleted architectures. */
	@JsonProperty("deletedPaths")
	private final List<String> deletedPaths;

	/** Constructor. */
	public ArchitectureUploadInfo(String user, String message, List<String> uniformPaths, List<String> architectures,
			List<String> deletedPaths) {
		this.user = user;
		this.message = message;
		// Copies, so later changes to the caller's lists do not reach the upload. A null list or a
		// null element throws NullPointerException.
		this.uniformPaths = List.copyOf(uniformPaths);
		this.architectures = List.copyOf(architectures);
		this.deletedPaths = List.copyOf(deletedPaths);
	}

	/** Returns the user who uploaded. */
	public String getUser() {
		return user;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns the uniform paths of the uploaded architectures. */
	public List<String> getUniformPaths() {
		return uniformPaths;
	}

	/** Returns the XML texts of the uploaded architectures. */
	public List<String> getArchitectures() {
		return architectures;
	}

	/** Returns the uniform paths of the deleted architectures. */
	public List<String> getDeletedPaths() {
		return deletedPaths;
	}

	/** Returns whether the upload adds or deletes the architecture of the uniform path. */
	public boolean containsArchitecture(String uniformPath) {
		// True if the path is in either list. Both lookups are linear searches.
		return uniformPaths.contains(uniformPath) || deletedPaths.contains(uniformPath);
	}
}
