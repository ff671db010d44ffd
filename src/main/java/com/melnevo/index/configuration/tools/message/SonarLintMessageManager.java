package com.melnevo.index.configuration.tools.message;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SonarLint rules whose findings this server knows, read from {@code sonarlint-rules.tsv} beside this class: each
 * rule's id ({@code <repository key>:<key>}), readable name, quality indicator, findings group and default enablement.
 */
public final class SonarLintMessageManager {

	/** The languages by SonarLint rule repository key. */
	private static final Map<String, ELanguage> LANGUAGES_BY_REPOSITORY = Map.of("java", ELanguage.JAVA,
			"csharpsquid", ELanguage.CS, "python", ELanguage.PYTHON, "javascript", ELanguage.JAVASCRIPT, "cpp",
			ELanguage.CPP);

	/** The instance, read on first use. */
	private static SonarLintMessageManager instance;

	/** The rules by id, in file order. */
	private final Map<String, CheckMapping> rules = new LinkedHashMap<>();

	private SonarLintMessageManager() {
		// The file name resolves relative to this class's package.
		try (InputStream input = SonarLintMessageManager.class.getResourceAsStream("sonarlint-rules.tsv");
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
			for (String line : reader.lines().toList()) {
				if (line.startsWith("#")) {
					continue;
				}
				// Limit -1 keeps trailing empty columns, so an empty enablement column still
				// yields five entries.
				String[] columns = line.split("\t", -1);
				EFindingEnablement enablement = null;
				// An empty fifth column means no default enablement. Any other text must be an
				// EFindingEnablement name, or valueOf throws.
				if (!columns[4].isEmpty()) {
					enablement = EFindingEnablement.valueOf(columns[4]);
				}
				// A repeated id replaces the earlier rule but keeps its first position in the map.
				rules.put(columns[0], new CheckMapping(columns[0], columns[1], columns[2], columns[3], enablement, "",
						"", true, Set.of()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the SonarLint rules", e);
		}
	}

	/** Returns the instance. */
	public static synchronized SonarLintMessageManager getInstance() {
		// Synchronized so concurrent first calls read the file only once.
		if (instance == null) {
			instance = new SonarLintMessageManager();
		}
		return instance;
	}

	/** Returns the known rules. */
	public List<CheckMapping> getRules() {
		// Returns a copy, so callers cannot change the rule map.
		return new ArrayList<>(rules.values());
	}

	/** Returns the language of the rule from its repository key, {@code null} for an unknown repository. */
	public static ELanguage getRuleLanguage(String ruleId) {
		// For "java:S100" the key is "java". Without a colon, -1 is clamped to 0, so the key is
		// empty and matches no repository.
		return LANGUAGES_BY_REPOSITORY.get(ruleId.substring(0, Math.max(0, ruleId.indexOf(':'))));
	}

	/** Returns the findings group of the rule, {@code null} for an unknown rule. */
	public String getFindingsGroupNameFor(String ruleId) {
		CheckMapping rule = rules.get(ruleId);
		if (rule == null) {
			return null;
		}
		return rule.group;
	}

	/** Returns the quality indicator of each findings group of the rules. */
	public Map<String, String> getGroupToQualityIndicatorMapping() {
		Map<String, String> mapping = new LinkedHashMap<>();
		// A group used by several rules maps to the quality indicator of its last rule in file
		// order.
		rules.values().forEach(rule -> mapping.put(rule.group, rule.category));
		return mapping;
	}
}
