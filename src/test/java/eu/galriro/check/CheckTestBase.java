package eu.galriro.check;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckRunner;
import eu.galriro.check.framework.scanner.ELanguage;

/** Base class of check tests, which run a check through the {@link CheckRunner} on Java code. */
public abstract class CheckTestBase {

	/**
	 * Runs the check on the Java code with the given option values (option names alternating with values) and
	 * returns its findings as "line: message" (line -1 for a finding on the whole file).
	 */
	protected static List<String> findings(Class<? extends CheckImplementationBase> check, String code,
			String... optionNamesAndValues) throws CheckException {
		Map<String, String> options = new LinkedHashMap<>();
		for (int i = 0; i < optionNamesAndValues.length; i += 2) {
			options.put(optionNamesAndValues[i], optionNamesAndValues[i + 1]);
		}
		return new CheckRunner(Map.of(check, options)).run(code, ELanguage.JAVA, "src/A.java").stream()
				.map(finding -> finding.getStartLine() + ": " + finding.message()).toList();
	}
}
