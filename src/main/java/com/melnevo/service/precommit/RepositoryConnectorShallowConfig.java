/*
 * Reads a connector configuration once, at construction, into ready-made filters: include/exclude
 * ant patterns for files and for test code, compiled content-exclude regexes, a path-to-language
 * mapping, a repository-identifier prefix and a list of reversed path transformations. After
 * construction the object is only queried. Callers ask whether a path is included, either directly
 * or after undoing the configured path transformations, whether it is test code, whether file
 * content is excluded and which language a path maps to. When the language-mapping,
 * content-exclude or source-library option cannot be parsed, the failure is logged and the value
 * falls back to no mappings, no excludes or false, so construction goes on.
 */
package com.melnevo.service.precommit;

import com.google.common.base.Splitter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.CollectionOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryConnectorDescriptor;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.util.CommonUtils;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.conqat.engine.core.pattern.PatternList;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.filesystem.AntPatternUtils;
import org.conqat.lib.commons.string.RegexReplacement;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.NonNull;

/** Class containing wanted values from a given {@link ConnectorConfiguration} */
public class RepositoryConnectorShallowConfig {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Backed by a HashMap, so iteration order is unspecified. When several patterns match a path,
	 * getLanguageMapping returns whichever one it reaches first.
	 */
	private final Map<Pattern, ELanguage> languageMapping;

	private final PatternList compiledContentExcludePatterns;

	public final boolean sourceLibraryConnector;

	private final IncludeExcludeAntPatternSupport includeExcludePattern;
	private final IncludeExcludeAntPatternSupport testCodeIncludeExcludePattern;
	private final String prependedRepositoryIdentifier;
	private final String type;
	/**
	 * Each entry maps a transformed path back to its source path. Entries from "Path prefix
	 * transformation" come first, anchored with "^", and are followed by those from "Path
	 * transformation". Within each group the configured order is reversed.
	 */
	private final UnmodifiableList<RegexReplacement> reversedPathTransformations;
	private final String repositoryIdentifier;

	RepositoryConnectorShallowConfig(ConnectorConfiguration connectorConfiguration) {
		this.type = connectorConfiguration.getRawType();
		this.repositoryIdentifier = connectorConfiguration.getIdentifier();
		this.includeExcludePattern = extractIncludeExcludeAntPatternSupport(connectorConfiguration);
		this.testCodeIncludeExcludePattern = extractIncludeExcludeTestCodeAntPatternSupport(connectorConfiguration);
		this.sourceLibraryConnector = extractSourceLibraryConnectorOption(connectorConfiguration);
		this.languageMapping = extractLanguageMapping(connectorConfiguration);
		this.compiledContentExcludePatterns = extractContentExcludePatterns(connectorConfiguration);
		this.prependedRepositoryIdentifier = extractPrependedRepositoryIdentifier(connectorConfiguration);
		this.reversedPathTransformations = extractReversedPathPrefixTransformation(connectorConfiguration);
	}

	/**
	 * Yields "" unless the option text parses as true, so stripping it in includesPath is then a
	 * no-op; with identifier "repo" it yields "repo/".
	 */
	private static String extractPrependedRepositoryIdentifier(ConnectorConfiguration connectorConfiguration) {
		boolean identifierIsPrepended = Boolean
				.parseBoolean(connectorConfiguration.getOptionValue("Prepend repository identifier"));
		if (!identifierIsPrepended) {
			return "";
		}
		String repositoryIdentifier = connectorConfiguration.getOptionValue("Repository identifier");
		return repositoryIdentifier + "/";
	}

	private static @NonNull IncludeExcludeAntPatternSupport extractIncludeExcludeAntPatternSupport(
			ConnectorConfiguration connectorConfiguration) {
		// Missing options are treated as empty strings, so parsing always receives a non-null
		// value.
		String includeOptionValue = connectorConfiguration.getOptionValue("Included file names");
		if (includeOptionValue == null) {
			includeOptionValue = "";
		}
		String excludeOptionValue = connectorConfiguration.getOptionValue("Excluded file names");
		if (excludeOptionValue == null) {
			excludeOptionValue = "";
		}
		List<String> testCodeIncludePatterns = CollectionOptionDescriptorBase.parseStringToListOfStrings(includeOptionValue);
		List<String> testCodeExcludePatterns = CollectionOptionDescriptorBase.parseStringToListOfStrings(excludeOptionValue);

		return new IncludeExcludeAntPatternSupport(testCodeIncludePatterns, testCodeExcludePatterns);
	}

	private static @NonNull IncludeExcludeAntPatternSupport extractIncludeExcludeTestCodeAntPatternSupport(
			ConnectorConfiguration connectorConfiguration) {
		String includeOptionValue = connectorConfiguration.getOptionValue("Test-code path pattern");
		if (includeOptionValue == null) {
			includeOptionValue = "";
		}
		String excludeOptionValue = connectorConfiguration.getOptionValue("Test-code path exclude pattern");
		if (excludeOptionValue == null) {
			excludeOptionValue = "";
		}
		List<String> testCodeIncludePatterns = CollectionOptionDescriptorBase.parseStringToListOfStrings(includeOptionValue);
		List<String> testCodeExcludePatterns = CollectionOptionDescriptorBase.parseStringToListOfStrings(excludeOptionValue);

		return new IncludeExcludeAntPatternSupport(testCodeIncludePatterns, testCodeExcludePatterns);
	}

	/**
	 * An absent option and an unparsable option both yield false; the second case is also logged.
	 */
	private static boolean extractSourceLibraryConnectorOption(ConnectorConfiguration connectorConfiguration) {
		try {
			String optionValue = connectorConfiguration.getOptionValue("Source library connector");
			if (optionValue == null) {
				return false;
			}
			return BooleanOptionDescriptor.parseBoolean(optionValue,
					"Source library connector");
		} catch (ProjectConfigurationException e) {
			LOGGER.warn("Exception while parsing option \"SourceLibraryConnector\" of connector "
					+ connectorConfiguration.getIdentifier() + ". Assuming false.", e);
			return false;
		}
	}

	/**
	 * A single pattern that fails to compile discards the whole list, not just that entry, and the
	 * connector then excludes no content at all.
	 */
	private static @NonNull PatternList extractContentExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		List<String> contentExcludePatterns = collectExcludePatterns(connectorConfiguration);
		try {
			PatternList compiledContentExcludePatterns = new PatternList();
			for (String contentExcludePattern : contentExcludePatterns) {
				compiledContentExcludePatterns.add(CommonUtils.compilePattern(contentExcludePattern));
			}
			return compiledContentExcludePatterns;
		} catch (ConQATException e) {
			LOGGER.warn("Exception while parsing option \"Content exclude\" of connector {}. Assuming no content excludes.",
					connectorConfiguration.getIdentifier(), e);
			return new PatternList();
		}
	}

	/**
	 * Collects all user-configured and ABAP-relevant exclude patterns. For ABAP connectors, the patterns for generated
	 * code are added.
	 */
	private static List<String> collectExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		// Order is user patterns, then the generated-code patterns, then the ABAP-specific option.
		// The last two are added only for ABAP_GIT connectors.
		List<String> patterns = new ArrayList<>();
		String basePatterns = connectorConfiguration.getOptionValue("Content exclude");
		if (basePatterns != null) {
			patterns.addAll(CollectionOptionDescriptorBase.parseStringToListOfStrings(basePatterns));
		}

		if (connectorConfiguration.isRepositoryType(ERepositoryConnector.ABAP_GIT)) {
			patterns.addAll(AbapRepositoryConnectorDescriptor.GENERATED_CODE_PATTERNS);

			String abapPatterns = connectorConfiguration.getOptionValue("Content exclude (ABAP)");
			if (abapPatterns != null) {
				patterns.addAll(CollectionOptionDescriptorBase.parseStringToListOfStrings(abapPatterns));
			}
		}

		return patterns;
	}

	/**
	 * An unknown language name makes ELanguage.valueOf throw IllegalArgumentException, and that
	 * drops every mapping, including the valid ones. Pattern keys compare by identity, so a
	 * repeated pattern string produces two separate entries.
	 */
	private static @NonNull Map<Pattern, ELanguage> extractLanguageMapping(ConnectorConfiguration connectorConfiguration) {
		try {
			String optionValue = connectorConfiguration.getOptionValue("Language mapping");
			if (optionValue == null) {
				return Collections.emptyMap();
			}
			PairList<String, String> languageMappingOption = StringValuePairListOptionDescriptor
					.parseFromString(optionValue);

			Map<Pattern, ELanguage> parsedLanguageMappings = new HashMap<>();
			for (Pair<String, String> languageMappingEntry : languageMappingOption) {
				// The pattern is later used with matches(), so it must match the whole path rather
				// than a substring.
				Pattern pattern = AntPatternUtils.convertPattern(languageMappingEntry.getFirst(), false);
				ELanguage language = ELanguage.valueOf(languageMappingEntry.getSecond());
				parsedLanguageMappings.put(pattern, language);
			}

			return parsedLanguageMappings;
		} catch (ProjectConfigurationException | IllegalArgumentException e) {
			LOGGER.warn("Exception while parsing option \"Language mapping\" of connector "
					+ connectorConfiguration.getIdentifier() + ". Assuming no language mappings.", e);
			return Collections.emptyMap();
		}
	}

	private static UnmodifiableList<RegexReplacement> extractReversedPathPrefixTransformation(
			ConnectorConfiguration connectorConfiguration) {
		// Prefix transformations are added before general ones, so the search in
		// fileIsIncludedWithTransformations tries to undo them first.
		ArrayList<RegexReplacement> result = new ArrayList<>();
		result.addAll(fillReversedPathTransformation(connectorConfiguration.getOptionValue("Path prefix transformation"), "^"));
		result.addAll(fillReversedPathTransformation(connectorConfiguration.getOptionValue("Path transformation"), ""));
		return CollectionUtils.asUnmodifiable(result);
	}

	/**
	 * Each comma-separated entry "from -> to" becomes a replacement with pattern prefix+to and
	 * replacement from, so the configured mapping is undone. For example, "a/ -> b/, c/ -> d/"
	 * with prefix "^" gives [^d/ → c/, ^b/ → a/]. Each entry must contain "->", because the second
	 * split element is read unconditionally.
	 */
	private static List<RegexReplacement> fillReversedPathTransformation(String transformationString, String prefix) {
		if (StringUtils.isEmpty(transformationString)) {
			return Collections.emptyList();
		}
		List<RegexReplacement> reversedTransformation = new ArrayList<>();

		for (String singleTransformationString : transformationString.split(",")) {
			List<String> split = Splitter.on("->").limit(2).trimResults().splitToList(singleTransformationString);
			// Inserting at index 0 reverses the configured order.
			reversedTransformation.add(0, new RegexReplacement(prefix + split.get(1), split.get(0)));
		}
		return reversedTransformation;
	}

	/**
	 * This method does the same as {@link #fileIsIncluded(String)} but considers the configured path transformations.
	 * <p>
	 * As {@code reversedPathTransformations} are stored in reversed order, this method iterates over it and applies each
	 * entry separately to the path. Whenever the transformation is successful and the result is included, the search is
	 * finished. Otherwise, if the transformation was successful, the transformation is stored in the queue and
	 * processing is continued.
	 */
	public PreCommitUploadDataFilter.FileInclusionEvaluationResult fileIsIncludedWithTransformations(String uniformPath) {
		// With no transformations the result is "not included", with no exclusion reason.
		if (reversedPathTransformations.isEmpty()) {
			return new PreCommitUploadDataFilter.FileInclusionEvaluationResult(false, false, null);
		}

		// Seeds one entry per transformation with the untouched path, so each transformation gets
		// a chance to start the chain.
		Queue<Pair<String, Integer>> transformations = new LinkedList<>();
		for (int i = 0; i < reversedPathTransformations.size(); i++) {
			transformations.offer(Pair.createPair(uniformPath, i));
		}

		while (!transformations.isEmpty()) {
			Pair<String, Integer> pair = transformations.poll();
			String currentPath = pair.getFirst();
			Integer currentTransformation = pair.getSecond();

			// apply path transformation
			RegexReplacement expr = reversedPathTransformations.get(currentTransformation);
			Matcher matcher = expr.getPattern().matcher(currentPath);
			String replacement = expr.getReplacement();
			String transformedPath = matcher.replaceAll(replacement);

			// unchanged path
			if (Objects.equals(currentPath, transformedPath)) {
				// A transformation that does not change the path ends this branch. Later
				// transformations were already queued for this path, either by the seed step or by
				// the step that produced it.
				continue;
			}

			// Inclusion is checked on the transformed path, which approximates the path before the
			// configured transformation.
			if (fileIsIncluded(transformedPath)) {
				// test code is determined on the transformed path
				return new PreCommitUploadDataFilter.FileInclusionEvaluationResult(true, isTestCode(transformedPath),
						PreCommitUploadDataFilter.EExclusionReason.NONE);
			}

			// Only transformations with a higher index are queued, so along any chain each
			// transformation applies at most once and in list order. For example, with three
			// transformations, a successful but not-included T0 queues (p', 1) and (p', 2). The
			// number of chains can grow exponentially with the number of transformations.
			for (int i = currentTransformation + 1; i < reversedPathTransformations.size(); i++) {
				transformations.offer(Pair.createPair(transformedPath, i));
			}
		}

		// no transformed path is included -> not included
		return new PreCommitUploadDataFilter.FileInclusionEvaluationResult(false, false,
				PreCommitUploadDataFilter.EExclusionReason.INCLUDE_EXCLUDE_PATTERN);
	}

	/**
	 * Returns whether the connector includes the file: the path without the prepended repository identifier, directly
	 * or through the reversed path transformations.
	 */
	public boolean includesPath(CodeUniformPath uniformPath) {
		// The prepended identifier is stripped first because the include patterns are written
		// against paths without it. The direct check runs before the more expensive transformation
		// search.
		String path = StringUtils.stripPrefix(uniformPath.toString(), prependedRepositoryIdentifier);
		return fileIsIncluded(path) || fileIsIncludedWithTransformations(path).included();
	}

	public boolean fileIsIncluded(String uniformPath) {
		return includeExcludePattern.isIncluded(uniformPath);
	}

	public boolean isTestCode(String uniformPath) {
		return testCodeIncludeExcludePattern.isIncluded(uniformPath);
	}

	public boolean isContentExcluded(String fileContent) {
		// Returns true if any compiled pattern is found anywhere in the content, not only when it
		// matches the whole content.
		return compiledContentExcludePatterns.findsAnyIn(fileContent);
	}

	public String getType() {
		return type;
	}

	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	public Optional<ELanguage> getLanguageMapping(String path) {
		for (Map.Entry<Pattern, ELanguage> entry : languageMapping.entrySet()) {
			// Uses matches(), so the pattern must cover the entire path.
			if (entry.getKey().matcher(path).matches()) {
				return Optional.of(entry.getValue());
			}
		}
		return Optional.empty();
	}

	public String getPrependedRepositoryIdentifier() {
		return prependedRepositoryIdentifier;
	}

	public Optional<ERepositoryConnector> getRepositoryType() {
		// Resolves the raw type by its readable name and returns empty when no connector type has
		// that name.
		return ERepositoryConnector.findByReadableName(getType());
	}
}
