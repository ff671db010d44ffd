package com.melnevo.core.migration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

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
			return JsonUtils.getObjectMapper().writeValueAsString(new MelnevoVersionContainer<>(version.name(), payload));
		} catch (JsonProcessingException e) {
			throw new JsonSerializationException("Cannot serialize " + payload.getClass().getSimpleName() + ": "
					+ e.getOriginalMessage(), e);
		}
	}
}
