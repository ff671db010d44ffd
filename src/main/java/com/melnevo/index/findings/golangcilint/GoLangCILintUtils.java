package com.melnevo.index.findings.golangcilint;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.conqat.lib.commons.string.StringUtils;

/** Builds the configuration of golangci-lint from the synchronizer's parameters. */
public final class GoLangCILintUtils {

	private GoLangCILintUtils() {
	}

	/**
	 * Returns the configuration that enables the checks (linters) and sets the options ({@code <linter>.<setting>})
	 * to the values of the same index, read as their types ({@code boolean}, {@code int}, else text).
	 */
	public static GoLangCILintConfigurationFile generateConfiguration(List<String> checks, List<String> options,
			List<String> optionTypes, List<String> optionValues) {
		Map<String, Map<String, Object>> settings = new TreeMap<>();
		// The loop stops at the shortest of the three lists; extra entries in the longer ones are
		// ignored.
		for (int i = 0; i < options.size() && i < optionTypes.size() && i < optionValues.size(); i++) {
			// The linter is the text before the first dot, e.g. "gocyclo.min-complexity" gives
			// "gocyclo" and "min-complexity". Without a dot the linter is "" and the whole option
			// is the setting.
			String linter = options.get(i).substring(0, Math.max(0, options.get(i).indexOf('.')));
			String setting = StringUtils.stripPrefix(options.get(i), linter + ".");
			String value = optionValues.get(i);
			Object typedValue = switch (optionTypes.get(i)) {
			// parseBoolean gives false for anything but "true", ignoring case. parseInt throws on
			// a value that is not a number.
			case "boolean" -> Boolean.parseBoolean(value);
			case "int" -> Integer.parseInt(value);
			default -> value;
			};
			settings.computeIfAbsent(linter, key -> new TreeMap<>()).put(setting, typedValue);
		}
		return new GoLangCILintConfigurationFile(checks, settings);
	}
}
