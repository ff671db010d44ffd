package com.melnevo.core.migration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;

/**
 * The JSON form of a versioned file: the name of the {@link IJsonFileVersion} of its format next to its content, so
 * that a reader can tell which format it reads.
 */
public final class MelnevoVersionContainer<T> {

	/** The name of the version of the content's format. */
	@JsonProperty("version")
	private final String version;

	/** The content. */
	@JsonProperty("content")
	private final T content;

	private MelnevoVersionContainer(String version, T content) {
		this.version = version;
		this.content = content;
	}

	/** Returns the JSON text of the payload in a container that names the given version. */
	public static <T, VERSION extends Enum<VERSION> & IJsonFileVersion<T>> String toJson(T payload, VERSION version)
			throws JsonSerializationException {
		try {
			// Stores the constant's name rather than its ordinal, so adding constants does not
			// change what older files refer to. Renaming a constant makes older files unreadable.
			return JsonUtils.getObjectMapper().writeValueAsString(new MelnevoVersionContainer<>(version.name(), payload));
		} catch (JsonProcessingException e) {
			throw new JsonSerializationException("Cannot serialize " + payload.getClass().getSimpleName() + ": "
					+ e.getOriginalMessage(), e);
		}
	}

	/**
	 * Reads a container as {@link #toJson(Object, Enum)} writes it: brings its content from the named version to the
	 * last constant of the version type by applying, in order, the migrator of every later constant to the content's
	 * JSON text, and reads the result as the content type.
	 *
	 * @throws MigrationException
	 *             if the text is no container, names no constant of the version type, or its content cannot be
	 *             migrated or read.
	 */
	public static <T, VERSION extends Enum<VERSION> & IJsonFileVersion<T>> T fromJson(String json,
			Class<VERSION> versionType, Class<T> contentType) throws MigrationException {
		JsonNode container;
		try {
			container = JsonUtils.deserializeFromJson(json);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
		JsonNode versionName = container.get("version");
		JsonNode content = container.get("content");
		// JsonNode.get returns null on a root that is not an object, so such input is reported
		// here like a missing field.
		if (versionName == null || !versionName.isTextual() || content == null || !content.isObject()) {
			throw new MigrationException("Expected a JSON object with a version name and a content object");
		}
		VERSION[] versions = versionType.getEnumConstants();
		// The content is serialized on its own, so migrators never see the container or its
		// version field.
		String migrated = JsonUtils.serializeToJSON(content);
		// Starts after the file's own version, so a file of the last version runs no migrator. For
		// example, with versions A, B and C and a file of A, the migrators of B and then C run.
		for (int i = findVersion(versions, versionName.asText()).ordinal() + 1; i < versions.length; i++) {
			// getMigrator receives the current intermediate text, so a migrator can depend on what
			// earlier steps produced.
			migrated = versions[i].getMigrator(migrated).migrate(migrated);
		}
		try {
			return JsonUtils.deserializeFromJson(migrated, contentType);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	/** Returns the version of the given name; fails if there is none. */
	private static <VERSION extends Enum<VERSION>> VERSION findVersion(VERSION[] versions, String name)
			throws MigrationException {
		for (VERSION version : versions) {
			if (version.name().equals(name)) {
				return version;
			}
		}
		throw new MigrationException(
				"Unknown version " + name + " of " + versions[0].getDeclaringClass().getSimpleName());
	}
}
