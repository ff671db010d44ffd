package com.melnevo.index.findings.sonarlint;

import java.util.Map;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** What this server knows of the SonarLint analyzers' rule keys. */
public final class SonarLintProcess {

	/**
	 * The current keys of rules whose keys the analyzers replaced, by deprecated key (as the analysis profile
	 * migrations of version 158 replace them).
	 */
	private static final Map<String, String> DEPRECATED_RULE_KEYS = Map.of("java:S00100", "java:S100", "java:S00101",
			"java:S101", "java:S00107", "java:S107", "java:S00112", "java:S112", "java:S00117", "java:S117",
			"csharpsquid:S2070", "csharpsquid:S4790");

	private SonarLintProcess() {
		// Throwing here also stops instantiation through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the current rule keys by deprecated rule key. */
	public static Map<String, String> getDeprecatedRuleKeysMapping() {
		// Map.of makes the returned map unmodifiable, so callers cannot change the shared mapping.
		return DEPRECATED_RULE_KEYS;
	}
}
