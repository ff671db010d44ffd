package eu.galriro.check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckRunner;
import eu.galriro.check.framework.core.SourceFile;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Base class of check tests, which run a check through the {@link CheckRunner} on code (Java unless a language is
 * given).
 */
public abstract class CheckTestBase {

	/**
	 * Runs the check on the Java production code with the given option values (option names alternating with values)
	 * and returns its findings as "line: message" (line -1 for a finding on the whole file).
	 */
	protected static List<String> findings(Class<? extends CheckImplementationBase> check, String code,
			String... optionNamesAndValues) throws CheckException {
		// Cutting at the first ':' drops the path: "src/A.java:3: msg" becomes "3: msg". This
		// assumes the path holds no colon.
		return findings(check, List.of(new SourceFile("src/A.java", ELanguage.JAVA, code, false)), optionNamesAndValues)
				.stream().map(finding -> finding.substring(finding.indexOf(':') + 1)).toList();
	}

	/** Like {@link #findings(Class, String, String...)}, but for Java test code. */
	protected static List<String> testCodeFindings(Class<? extends CheckImplementationBase> check, String code,
			String... optionNamesAndValues) throws CheckException {
		// The flag true marks the file as test code.
		return findings(check, List.of(new SourceFile("test/ATest.java", ELanguage.JAVA, code, true)),
				optionNamesAndValues).stream().map(finding -> finding.substring(finding.indexOf(':') + 1)).toList();
	}

	/** Like {@link #findings(Class, String, String...)}, but for production code of the given language and path. */
	protected static List<String> findings(Class<? extends CheckImplementationBase> check, ELanguage language,
			String path, String code, String... optionNamesAndValues) throws CheckException {
		return findings(check, List.of(new SourceFile(path, language, code, false)), optionNamesAndValues).stream()
				.map(finding -> finding.substring(finding.indexOf(':') + 1)).toList();
	}

	/**
	 * Runs the checks (with their default options) on production code of the given language and path and returns
	 * their findings, check by check, as "line: message".
	 */
	protected static List<String> findings(List<Class<? extends CheckImplementationBase>> checks, ELanguage language,
			String path, String code) throws CheckException {
		// A LinkedHashMap keeps the given order of the checks, so the findings come check by
		// check.
		Map<Class<? extends CheckImplementationBase>, Map<String, String>> options = new LinkedHashMap<>();
		checks.forEach(check -> options.put(check, Map.of()));
		return new CheckRunner(options).run(code, language, path).stream()
				.map(finding -> finding.getStartLine() + ": " + finding.message()).toList();
	}

	/**
	 * Runs each of the checks (with its default options) on production code of the given language and path and returns
	 * their findings, check by check, as "check line: message" with the check's simple name.
	 */
	protected static List<String> findingsNamingCheck(List<Class<? extends CheckImplementationBase>> checks,
			ELanguage language, String path, String code) throws CheckException {
		List<String> findings = new ArrayList<>();
		for (Class<? extends CheckImplementationBase> check : checks) {
			for (String finding : findings(check, language, path, code)) {
				// The single-check result is already "line: message"; strip trims surrounding
				// whitespace before the name is put in front.
				findings.add(check.getSimpleName() + " " + finding.strip());
			}
		}
		return findings;
	}

	/** Runs the check on several files and returns its findings as "path:line: message". */
	protected static List<String> findings(Class<? extends CheckImplementationBase> check, List<SourceFile> files,
			String... optionNamesAndValues) throws CheckException {
		Map<String, String> options = new LinkedHashMap<>();
		// Names and values alternate. An odd count fails on the last name with an index out of
		// bounds; a repeated name keeps its last value.
		for (int i = 0; i < optionNamesAndValues.length; i += 2) {
			options.put(optionNamesAndValues[i], optionNamesAndValues[i + 1]);
		}
		return new CheckRunner(Map.of(check, options)).run(files).stream()
				.map(finding -> finding.getUniformPath() + ":" + finding.getStartLine() + ": " + finding.message())
				.toList();
	}
}
