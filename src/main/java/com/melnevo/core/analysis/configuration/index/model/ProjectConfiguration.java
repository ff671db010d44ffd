package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.lib.commons.collections.UnmodifiableList;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The configuration of a project as stored in its meta index: its public ids, the analysis profile embedded for
 * each code scope, the connectors, free-form properties, the external storage backend and the AI review settings.
 */
public class ProjectConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The public ids of the project, the primary one first. */
	@JsonProperty("publicIds")
	private final ArrayList<PublicProjectId> publicIds;

	/**
	 * The analysis profile used for each code scope, embedded as a copy; in JSON each is a version container of its
	 * own.
	 */
	@JsonProperty("profiles")
	@JsonSerialize(contentUsing = EmbeddedAnalysisProfileJson.Serializer.class)
	private final LinkedHashMap<CodeScopeName, AnalysisProfile> embeddedProfiles;

	/** The connectors in configuration order. */
	@JsonProperty("connectors")
	private final ArrayList<ConnectorConfiguration> connectors;

	/** Free-form project properties (name to value). */
	@JsonProperty("properties")
	private final LinkedHashMap<String, String> properties;

	/** The name of the external storage backend the project uploads to, or {@code null}. */
	@JsonProperty("externalStorageBackend")
	private String externalStorageBackend;

	/** The ids of the review agents linked to the project. */
	@JsonProperty("reviewAgentIds")
	private final LinkedHashSet<String> reviewAgentIds;

	/** The prompt template of AI merge request reviews for projects that set none. */
	public static final String DEFAULT_AI_REVIEW_PROMPT_TEMPLATE = "You are a senior software engineer. Perform a "
			+ "review of the following code changes, focussing on functional suitability, correctness-related issues, "
			+ "and security vulnerabilities. Identify and describe issues in an objective and fact-based manner. "
			+ "Provide concrete suggestions or fixes where applicable. Do not comment on code that is already correct "
			+ "and follows best practice, and refrain from nit-picking style details.";

	/** The prompt template for AI merge request reviews, or {@code null} for the default one. */
	@JsonProperty("aiMergeRequestReviewPromptTemplate")
	private final String aiMergeRequestReviewPromptTemplate;

	/** Constructor. */
	@JsonCreator
	public ProjectConfiguration(@JsonProperty("publicIds") List<PublicProjectId> publicIds,
			@JsonProperty("profiles")
			@JsonDeserialize(contentUsing = EmbeddedAnalysisProfileJson.Deserializer.class)
			Map<CodeScopeName, AnalysisProfile> embeddedProfiles,
			@JsonProperty("connectors") List<ConnectorConfiguration> connectors,
			@JsonProperty("properties") Map<String, String> properties,
			@JsonProperty("externalStorageBackend") String externalStorageBackend,
			@JsonProperty("reviewAgentIds") Set<String> reviewAgentIds,
			@JsonProperty("aiMergeRequestReviewPromptTemplate") String aiMergeRequestReviewPromptTemplate) {
		// Public ids, profiles and connectors must not be null, because the copies throw on null.
		// Properties and review agent ids default to empty instead.
		this.publicIds = new ArrayList<>(publicIds);
		// The deserializer sits on this creator parameter, not on the field, because Jackson
		// builds the object through the creator. The field's annotation covers writing only.
		this.embeddedProfiles = new LinkedHashMap<>(embeddedProfiles);
		this.connectors = new ArrayList<>(connectors);
		this.properties = new LinkedHashMap<>(Objects.requireNonNullElse(properties, Map.of()));
		this.externalStorageBackend = externalStorageBackend;
		// The copy keeps the given order and drops duplicates.
		this.reviewAgentIds = new LinkedHashSet<>(Objects.requireNonNullElse(reviewAgentIds, Set.of()));
		// Null is kept, not replaced by the default. The default is applied when the template is
		// read, so a change to the default also reaches projects that set none.
		this.aiMergeRequestReviewPromptTemplate = aiMergeRequestReviewPromptTemplate;
	}

	/** Returns the primary public id. */
	public PublicProjectId getPrimaryPublicId() {
		// At least one public id is required; with an empty list, getFirst throws
		// NoSuchElementException.
		return publicIds.getFirst();
	}

	/** Returns the public ids, the primary one first. */
	public List<PublicProjectId> getPublicIds() {
		// A read-only view, so callers cannot reorder the ids and change which one is primary.
		return Collections.unmodifiableList(publicIds);
	}

	/** Returns the project properties. */
	public Map<String, String> getProperties() {
		// This returns the live map, so changes made through it change the configuration.
		return properties;
	}

	/** Returns the analysis profile embedded for the code scope, or {@code null} if the scope has none. */
	public AnalysisProfile getEmbeddedProfile(CodeScopeName codeScope) {
		return embeddedProfiles.get(codeScope);
	}

	/** Returns the name of the analysis profile of the code scope, or {@code null} if the scope has none. */
	public String getAnalysisProfileName(CodeScopeName codeScope) {
		// A code scope without an embedded profile gives null rather than failing.
		AnalysisProfile profile = getEmbeddedProfile(codeScope);
		if (profile == null) {
			return null;
		}
		return profile.getName();
	}

	/** Returns the languages analysed in any code scope. */
	public Set<ELanguage> getConfiguredLanguages() {
		// This is a new set on each call. With no profiles it is empty, and a language used in
		// several scopes appears once.
		Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		for (AnalysisProfile profile : embeddedProfiles.values()) {
			languages.addAll(profile.getLanguages());
		}
		return languages;
	}

	/** Returns the connectors in configuration order; they may be changed in place. */
	public UnmodifiableList<ConnectorConfiguration> getConnectors() {
		return new UnmodifiableList<>(connectors);
	}

	/** Returns the connectors whose type has the given readable name. */
	public List<ConnectorConfiguration> getConnectorsByName(String connectorName) {
		// The match is exact and case-sensitive against the configured name. It gives an empty
		// list if nothing matches.
		return connectors.stream().filter(connector -> connector.getRawType().equals(connectorName)).toList();
	}

	/** Returns the connectors that have a repository identifier, keyed by it, in configuration order. */
	public Map<String, ConnectorConfiguration> getAllConnectorsByIdentifier() {
		// Connectors without an identifier are left out. The entries follow connector order.
		Map<String, ConnectorConfiguration> result = new LinkedHashMap<>();
		for (ConnectorConfiguration connector : connectors) {
			if (connector.getIdentifier() != null) {
				// If several connectors share an identifier, the first one wins. For example, two
				// connectors with "repo" map "repo" to the earlier one, the same connector that
				// getConnectorByIdentifier returns.
				result.putIfAbsent(connector.getIdentifier(), connector);
			}
		}
		return result;
	}

	/** Returns the first connector with the identifier; fails with a {@link NoSuchElementException} if none has it. */
	public ConnectorConfiguration getConnectorByIdentifier(String identifier) {
		// Connectors without an identifier never match. A null identifier argument throws
		// NullPointerException.
		return connectors.stream().filter(connector -> identifier.equals(connector.getIdentifier())).findFirst()
				.orElseThrow(() -> new NoSuchElementException("No connector with identifier " + identifier));
	}

	/** Returns the name of the external storage backend, or {@code null} if the project uses none. */
	public String getExternalStorageBackend() {
		return externalStorageBackend;
	}

	/** Sets the name of the external storage backend; {@code null} detaches the project from it. */
	public void setExternalStorageBackend(String externalStorageBackend) {
		this.externalStorageBackend = externalStorageBackend;
	}

	/** Returns whether the project uploads to an external storage backend. */
	public boolean usesExternalStorage() {
		// A blank name counts as no backend, even though the getter returns it unchanged.
		return externalStorageBackend != null && !externalStorageBackend.isBlank();
	}

	/** Returns the ids of the review agents linked to the project. */
	public Set<String> getReviewAgentIds() {
		// This returns the live set, so changes made through it change the configuration.
		return reviewAgentIds;
	}

	/** Returns the prompt template for AI merge request reviews, the default one if the project sets none. */
	public String getAiMergeRequestReviewPromptTemplate() {
		// If no template is set, the default constant is returned, so this never returns null.
		return Objects.requireNonNullElse(aiMergeRequestReviewPromptTemplate, DEFAULT_AI_REVIEW_PROMPT_TEMPLATE);
	}
}
