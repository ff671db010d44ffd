package com.melnevo.core.analysis.configuration.index.model;

import java.io.IOException;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

/**
 * The JSON form of the analysis profiles that a {@link ProjectConfiguration} embeds. Profile formats have versions of
 * their own ({@link EAnalysisProfileVersion}), independent of the project's, so each embedded profile is a version
 * container of its own (see {@link MelnevoVersionContainer}): it is written in the current profile version and
 * migrated from its version when read.
 */
final class EmbeddedAnalysisProfileJson {

	/**
	 * Never instantiated; only the nested classes are used.
	 */
	private EmbeddedAnalysisProfileJson() {
		// holds the serializer and deserializer only
	}

	/** Writes a profile as a version container of the current profile version. */
	static final class Serializer extends StdSerializer<AnalysisProfile> {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		Serializer() {
			super(AnalysisProfile.class);
		}

		@Override
		public void serialize(AnalysisProfile profile, JsonGenerator generator, SerializerProvider provider)
				throws IOException {
			try {
				// The container is built as a JSON string, then parsed back into a tree. This way
				// it is written as a nested JSON object rather than as a quoted string.
				generator.writeTree(JsonUtils.deserializeFromJson(
						MelnevoVersionContainer.toJson(profile, EAnalysisProfileVersion.CURRENT_VERSION)));
			} catch (JsonSerializationException e) {
				// serialize may throw only IOException, so the failure is rethrown as a
				// JsonMappingException, which is one.
				throw JsonMappingException.from(provider, e.getMessage(), e);
			}
		}
	}

	/** Reads a profile from a version container and migrates it to the current profile version. */
	static final class Deserializer extends StdDeserializer<AnalysisProfile> {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		Deserializer() {
			super(AnalysisProfile.class);
		}

		@Override
		public AnalysisProfile deserialize(JsonParser parser, DeserializationContext context) throws IOException {
			// Reading the tree consumes exactly the embedded value. The tree is turned back into a
			// string because fromJson takes a string.
			String container = JsonUtils.serializeToJSON(parser.readValueAsTree());
			try {
				// A profile written in an older profile version is migrated here, so callers
				// always get the current form.
				return MelnevoVersionContainer.fromJson(container, EAnalysisProfileVersion.class, AnalysisProfile.class);
			} catch (MigrationException e) {
				// A profile that cannot be migrated makes the whole enclosing ProjectConfiguration
				// fail to read.
				throw JsonMappingException.from(parser, "Cannot read embedded analysis profile: " + e.getMessage(), e);
			}
		}
	}
}
