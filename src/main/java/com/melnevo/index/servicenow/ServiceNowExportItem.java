package com.melnevo.index.servicenow;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.conqat.engine.index.shared.PublicProjectId;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * One vulnerability (a security finding or a software composition violation) as exported to ServiceNow.
 *
 * @param fullQualifiedId the id of the item, unique across projects
 * @param typeId          the finding type or violation type
 * @param message         the message of the item
 * @param description     the plain-text description of the type
 * @param severity        the display text of the severity
 * @param dueDate         the due date as ISO date (UTC), or {@code null}
 * @param properties      the external properties of the item (never {@code null})
 * @param link            the link to the item in the Melnevo UI, or {@code null}
 * @param exclusionState  whether the item is excluded from being reported
 */
public record ServiceNowExportItem(@JsonProperty("id") FullQualifiedId fullQualifiedId,
		@JsonProperty("typeId") String typeId, @JsonProperty("message") String message,
		@JsonProperty("description") String description, @JsonProperty("severity") String severity,
		@JsonProperty("dueDate") String dueDate, @JsonProperty("properties") Map<String, String> properties,
		@JsonProperty("link") String link, @JsonProperty("exclusionState") EExclusionState exclusionState)
		implements Serializable {

	/** Creates a not excluded item; a {@code null} due date (epoch millis) or property map stays empty. */
	public static ServiceNowExportItem from(PublicProjectId projectId, String id, String typeId, String message,
			String description, String severity, Long dueDate, Map<String, String> properties, String link) {
		String formattedDueDate = null;
		if (dueDate != null) {
			// Only the UTC calendar day is kept and the time of day is dropped, so 0 ms and
			// 86399999 ms format to the same date.
			formattedDueDate = DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(dueDate).atZone(ZoneOffset.UTC));
		}
		// This is a fresh mutable copy, so later changes to the caller's map do not reach the
		// item, and a null map becomes an empty one.
		HashMap<String, String> itemProperties = new HashMap<>();
		if (properties != null) {
			itemProperties.putAll(properties);
		}
		// Items created here always start as not excluded. Any other state can only come from the
		// record constructor.
		return new ServiceNowExportItem(new FullQualifiedId(projectId, id), typeId, message, description, severity,
				formattedDueDate, itemProperties, link, EExclusionState.NONE);
	}

	/** Returns the exclusion state as shown to users. */
	@JsonIgnore
	public String getHumanReadableExclusionState() {
		// Fails with a NullPointerException if the item was built through the record constructor
		// with a null exclusion state.
		return exclusionState.readableName;
	}

	/** The id of an item within a project; serialized as {@code <project>/<item id>}. */
	public static final class FullQualifiedId implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The project of the item. */
		private final PublicProjectId projectId;

		/** The id of the item within its project. */
		private final String itemId;

		/** Constructor. */
		public FullQualifiedId(PublicProjectId projectId, String itemId) {
			this.projectId = projectId;
			this.itemId = itemId;
		}

		/** Returns the id of the item within its project. */
		public String getItemId() {
			return itemId;
		}

		@Override
		@JsonValue
		public String toString() {
			return projectId + "/" + itemId;
		}
	}

	/** Whether an item is excluded (e.g. by an ignore rule) from being reported. */
	public enum EExclusionState {

		/** Reported. */
		NONE("Not excluded"),

		/** Matched by an exclusion. */
		EXCLUDED("Excluded");

		/** The name shown to users. */
		private final String readableName;

		EExclusionState(String readableName) {
			this.readableName = readableName;
		}
	}
}
