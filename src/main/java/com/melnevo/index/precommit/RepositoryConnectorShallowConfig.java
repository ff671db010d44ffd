package com.melnevo.index.precommit;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.CollectionOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.util.CommonUtils;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.conqat.engine.core.pattern.PatternList;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.string.RegexReplacement;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;

/**
 * The settings of one connector ({@link ConnectorConfiguration}) that decide which uploaded pre-commit files it
 * accepts: path include/exclude patterns, the prepended repository identifier, path transformations and content
 * excludes. Options that cannot be parsed are logged and read as empty (or false).
 */
public class RepositoryConnectorShallowConfig {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Whether the connector only reads library sources, which are not analysed in pre-commits. */
	public final boolean sourceLibraryConnector;

	private final String type;
	private final String prependedRepositoryIdentifier;
	private final IncludeExcludeAntPatternSupport includeExcludePatterns;
	private final PatternList contentExcludePatterns;

	/**
	 * The configured path transformations, each turned around (replacing the target by the source), so that they map
	 * a uniform path back to candidates of its repository path. Prefix transformations come first.
	 */
	private final List<RegexReplacement> reversedPathTransformations;

	/** Constructor. */
	public RepositoryConnectorShallowConfig(ConnectorConfiguration configuration) {
		type = configuration.getRawType();
		sourceLibraryConnector = readSourceLibraryConnector(configuration);
		prependedRepositoryIdentifier = Boolean.parseBoolean(
				configuration.getOptionValue("Prepend repository identifier"))
						? configuration.getOptionValue("Repository identifier") + "/"
						: "";
		includeExcludePatterns = new IncludeExcludeAntPatternSupport(
				readList(configuration, "Included file names"), readList(configuration, "Excluded file names"));
		contentExcludePatterns = readContentExcludePatterns(configuration);
		reversedPathTransformations = new ArrayList<>();
		addReversedPathTransformations(configuration, "Path prefix transformation", "^");
		addReversedPathTransformations(configuration, "Path transformation", "");
	}

	private static List<String> readList(ConnectorConfiguration configuration, String optionName) {
		return CollectionOptionDescriptorBase
				.parseStringToListOfStrings(StringUtils.emptyIfNull(configuration.getOptionValue(optionName)));
	}

	private static boolean readSourceLibraryConnector(ConnectorConfiguration configuration) {
		String value = configuration.getOptionValue("Source library connector");
		if (value == null) {
			return false;
		}
		try {
			return BooleanOptionDescriptor.parseBoolean(value, "Source library connector");
		} catch (ProjectConfigurationException e) {
			LOGGER.warn("Invalid option \"Source library connector\" of connector {}. Assuming false.",
					configuration.getIdentifier(), e);
			return false;
		}
	}

	private static PatternList readContentExcludePatterns(ConnectorConfiguration configuration) {
		PatternList patterns = new PatternList();
		try {
			for (String pattern : readList(configuration, "Content exclude")) {
				patterns.add(CommonUtils.compilePattern(pattern));
			}
			return patterns;
		} catch (ConQATException e) {
			LOGGER.warn("Invalid option \"Content exclude\" of connector {}. Assuming no content excludes.",
					configuration.getIdentifier(), e);
			return new PatternList();
		}
	}

	/**
	 * Adds the transformations ({@code from -> to} entries) of the given option, turned around and in reverse order,
	 * with the given prefix in front of each regex.
	 */
	private void addReversedPathTransformations(ConnectorConfiguration configuration, String optionName,
			String regexPrefix) {
		String value = configuration.getOptionValue(optionName);
		if (StringUtils.isEmpty(value)) {
			return;
		}
		try {
			List<RegexReplacement> reversed = new ArrayList<>();
			for (Pair<String, String> transformation : StringValuePairListOptionDescriptor.parseFromString(value)) {
				reversed.addFirst(new RegexReplacement(regexPrefix + transformation.getSecond(),
						transformation.getFirst()));
			}
			reversedPathTransformations.addAll(reversed);
		} catch (ProjectConfigurationException e) {
			LOGGER.warn("Invalid option \"{}\" of connector {}. Ignoring it.", optionName,
					configuration.getIdentifier(), e);
		}
	}

	/** Returns the repository type, empty if the connector type is no known readable connector name. */
	public Optional<ERepositoryConnector> getRepositoryType() {
		return ERepositoryConnector.findByReadableName(type);
	}

	/**
	 * Returns whether this connector includes the file: the path without the prepended repository identifier, or a
	 * path that the reversed path transformations turn it into, matches the include/exclude patterns.
	 */
	public boolean includesPath(CodeUniformPath uniformPath) {
		String path = StringUtils.stripPrefix(uniformPath.toString(), prependedRepositoryIdentifier);
		return includeExcludePatterns.isIncluded(path) || includesTransformedPath(path);
	}

	/**
	 * Searches breadth-first over chains of reversed transformations, each applied at most once and in list order,
	 * for a changed path that is included.
	 */
	private boolean includesTransformedPath(String path) {
		Queue<Pair<String, Integer>> candidates = new ArrayDeque<>();
		for (int i = 0; i < reversedPathTransformations.size(); i++) {
			candidates.add(Pair.createPair(path, i));
		}
		while (!candidates.isEmpty()) {
			Pair<String, Integer> candidate = candidates.poll();
			RegexReplacement transformation = reversedPathTransformations.get(candidate.getSecond());
			String transformedPath = transformation.getPattern().matcher(candidate.getFirst())
					.replaceAll(transformation.getReplacement());
			if (transformedPath.equals(candidate.getFirst())) {
				continue;
			}
			if (includeExcludePatterns.isIncluded(transformedPath)) {
				return true;
			}
			for (int i = candidate.getSecond() + 1; i < reversedPathTransformations.size(); i++) {
				candidates.add(Pair.createPair(transformedPath, i));
			}
		}
		return false;
	}

	/** Returns whether any content-exclude pattern is found in the content. */
	public boolean isContentExcluded(String content) {
		return contentExcludePatterns.findsAnyIn(content);
	}
}
