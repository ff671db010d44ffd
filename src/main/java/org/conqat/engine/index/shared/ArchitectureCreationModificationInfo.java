package org.conqat.engine.index.shared;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Who created and who last modified an architecture, and when (milliseconds since 1970). */
public final class ArchitectureCreationModificationInfo implements Serializable {

	/**
	 * Needed because the class is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/** The user who created the architecture. */
	@JsonProperty("createdBy")
	private final String createdBy;

	/** The creation time. */
	@JsonProperty("createdAt")
	private final long createdAt;

	/** The user who last modified the architecture. */
	@JsonProperty("modifiedBy")
	private final String modifiedBy;

	/** The time of the last modification. */
	@JsonProperty("modifiedAt")
	private final long modifiedAt;

	/**
	 * Private, so instances are made through created.
	 */
	private ArchitectureCreationModificationInfo(String createdBy, long createdAt, String modifiedBy,
			long modifiedAt) {
		this.createdBy = createdBy;
		this.createdAt = createdAt;
		this.modifiedBy = modifiedBy;
		this.modifiedAt = modifiedAt;
	}

	/** Returns the info of an architecture that the user has just created; creation is its last modification. */
	public static ArchitectureCreationModificationInfo created(String username, long timestamp) {
		// Both pairs start equal. For user u at 1000: createdBy = modifiedBy = u and createdAt =
		// modifiedAt = 1000.
		return new ArchitectureCreationModificationInfo(username, timestamp, username, timestamp);
	}

	/** Returns the user who created the architecture. */
	public String getCreatedBy() {
		return createdBy;
	}

	/** Returns the creation time. */
	public long getCreatedAt() {
		return createdAt;
	}
}
