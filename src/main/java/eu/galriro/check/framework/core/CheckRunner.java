package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.lib.commons.collections.ListMap;

/**
 * Runs checks on source files and returns their findings. Each check runs on the files of its
 * {@link Check#languages() languages} (and {@link Check#target() targets}), as a fresh instance per file with the
 * configured option values, {@link CheckImplementationBase#initialize() initialized} and then
 * {@link CheckImplementationBase#execute() executed}. If checks declare {@link Check#phases() extraction phases},
 * each phase first extracts values from every file of its languages, and the checks then look these values up by
 * value. The {@link ECheckParameter#ABSTRACT_SYNTAX_TREE}, the {@link ECheckParameter#TYPE_RESOLUTION} (for Java,
 * C and C++ files) and the {@link ECheckParameter#PREPROCESSOR_EXPANSIONS} (for the C family, whose files may include the other
 * files of the run) are available to checks and phases. Checks may declare {@link ECheckParameter#CLANG}, but fail if
 * they ask for a translation unit, since there is no libclang here. Ones that need other parameters are rejected.
 */
public class CheckRunner {

	/** The parameters that contexts of this runner provide. */
	private static final Set<ECheckParameter> SUPPORTED_PARAMETERS = EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE,
			ECheckParameter.TYPE_RESOLUTION, ECheckParameter.PREPROCESSOR_EXPANSIONS, ECheckParameter.CLANG);

	/** The checks to run, each with its configured option values (converted to the options' types) by option. */
	private final Map<CheckInfo, Map<ICheckOption<?>, Object>> optionValuesByCheck = new LinkedHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param optionValuesByCheck
	 *            the check classes to run, each with values for some of its options by option name ({@code @CheckOption}
	 *            name or additional option name). Options not given keep their default. A value is either of the
	 *            option's type or, as in analysis profiles, a string: "true"/"false" for boolean, a number for int, and
	 *            for Set&lt;String&gt; or List&lt;String&gt; options a list separated by commas or line breaks
	 *            (collections are accepted as well).
	 * @throws CheckException
	 *             if a class is no valid check, names an unknown option or a value does not fit its option, or if a
	 *             check needs context parameters other than the abstract syntax tree, type resolution, preprocessor
	 *             expansions and clang
	 */
	public CheckRunner(Map<? extends Class<? extends CheckImplementationBase>, ? extends Map<String, ?>> optionValuesByCheck)
			throws CheckException {
		for (Map.Entry<? extends Class<? extends CheckImplementationBase>, ? extends Map<String, ?>> entry : optionValuesByCheck
				.entrySet()) {
			// Invalid classes and unsupported parameters fail here in the constructor, before any
			// file is run.
			CheckInfo checkInfo = CheckRegistry.createCheckInfo(entry.getKey());
			requireSupportedParameters(checkInfo.getParameters(), "Check " + checkInfo.getId());
			Map<ICheckOption<?>, Object> optionValues = new LinkedHashMap<>();
			for (Map.Entry<String, ?> value : entry.getValue().entrySet()) {
				// The options are looked up by name. Values are converted once here, not per file.
				// An option without a value keeps its field default.
				ICheckOption<?> option = checkInfo.getOptions().get(value.getKey());
				if (option == null) {
					throw new CheckException("Check " + checkInfo.getId() + " has no option '" + value.getKey() + "'");
				}
				optionValues.put(option, convertOptionValue(option, value.getValue()));
			}
			// The LinkedHashMap keeps the caller's order, which is the order of findings per file.
			this.optionValuesByCheck.put(checkInfo, optionValues);
		}
	}

	/** Runs the checks on one production code file and returns their findings. */
	public List<CheckFinding> run(String text, ELanguage language, String uniformPath) throws CheckException {
		// The file is passed as production code, so checks limited to test code do not run on it.
		return run(List.of(new SourceFile(uniformPath, language, text, false)));
	}

	/**
	 * Runs the checks on the given files and returns their findings, ordered by file, then by check (in the order of
	 * the constructor's map) and then in the order the check stored them. Phases of the checks see all given files, and
	 * the preprocessor of a file finds the files it includes among the other given files.
	 *
	 * @throws CheckException
	 *             if a file of a check's language cannot be scanned or parsed, or if a check or phase fails
	 */
	public List<CheckFinding> run(List<SourceFile> files) throws CheckException {
		return run(files, null);
	}

	/**
	 * Like {@link #run(List)}, but if a list of failures is given, a check that fails on a file adds its failure to it
	 * and loses its findings on that file, while the other checks and files go on. Failing phases always throw.
	 */
	public List<CheckFinding> run(List<SourceFile> files, List<CheckException> failures) throws CheckException {
		Map<String, String> textsOfRun = new HashMap<>();
		// If two files share a uniform path, the later text replaces the earlier one for include
		// lookups.
		files.forEach(file -> textsOfRun.put(file.uniformPath(), file.text()));
		Map<SourceFile, TokenElementContext> contexts = new LinkedHashMap<>();
		for (SourceFile file : files) {
			contexts.put(file, new TokenElementContext(file, textsOfRun));
		}
		// Phases run over all files before any check, because a check on one file may look up
		// values extracted from others.
		Map<Class<?>, ListMap<String, IExtractedValue<?>>> phaseResults = runPhases(contexts.values());

		List<CheckFinding> findings = new ArrayList<>();
		for (TokenElementContext context : contexts.values()) {
			for (CheckInfo checkInfo : optionValuesByCheck.keySet()) {
				if (isApplicable(checkInfo, context)) {
					// The size is recorded so that a failing check's partial findings can be
					// removed without touching the findings of earlier checks.
					int findingsBefore = findings.size();
					try {
						// Each check gets its own execution context but stores into the shared
						// findings list.
						runCheck(checkInfo, new CheckExecutionContext(context, checkInfo, phaseResults, findings));
					} catch (CheckException e) {
						// Without a failures list, the first failure ends the run and no findings
						// are returned.
						if (failures == null) {
							throw e;
						}
						// This removes only the findings that this check added on this file.
						findings.subList(findingsBefore, findings.size()).clear();
						failures.add(e);
					}
				}
			}
		}
		return findings;
	}

	/** Runs the phases of all checks on all files of their languages; returns their values by value per phase. */
	private Map<Class<?>, ListMap<String, IExtractedValue<?>>> runPhases(Collection<TokenElementContext> contexts)
			throws CheckException {
		// A phase required by several checks runs once, in the order it was first required.
		Set<Class<? extends IGlobalExtractionPhase<?, ?>>> phaseClasses = new LinkedHashSet<>();
		optionValuesByCheck.keySet().forEach(checkInfo -> phaseClasses.addAll(checkInfo.getRequiredPhases()));

		Map<Class<?>, ListMap<String, IExtractedValue<?>>> results = new HashMap<>();
		for (Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass : phaseClasses) {
			IGlobalExtractionPhase<?, ?> phase = createPhase(phaseClass);
			ListMap<String, IExtractedValue<?>> valuesByValue = new ListMap<>();
			for (TokenElementContext context : contexts) {
				if (phase.getLanguages().contains(context.getLanguage())) {
					for (IExtractedValue<?> value : phase.extract(context)) {
						// Values are keyed by getValue(). Equal values from several files
						// accumulate in one list.
						valuesByValue.add(value.getValue(), value);
					}
				}
			}
			results.put(phaseClass, valuesByValue);
		}
		return results;
	}

	/** Creates a phase and makes sure this runner can serve it. */
	private static IGlobalExtractionPhase<?, ?> createPhase(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass)
			throws CheckException {
		IGlobalExtractionPhase<?, ?> phase;
		try {
			phase = phaseClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new CheckException("Cannot instantiate phase " + phaseClass.getName(), e);
		}
		requireSupportedParameters(phase.getRequiredContextParameters(), "Phase " + phaseClass.getName());
		// Results are kept only by value, so a phase without access by value could not be served.
		if (!phase.needsAccessByValue()) {
			throw new CheckException("Phase " + phaseClass.getName() + " offers no access by value");
		}
		return phase;
	}

	/** Returns whether the check runs on the file of the context. */
	private static boolean isApplicable(CheckInfo checkInfo, TokenElementContext context) {
		if (!checkInfo.getSupportedLanguages().contains(context.getLanguage())) {
			return false;
		}
		Set<ECheckTarget> targets = checkInfo.getTargets();
		ECheckTarget target = context.isTestCode() ? ECheckTarget.TEST_CODE : ECheckTarget.PRODUCTION_CODE;
		// An empty target set means the check runs on both production and test code.
		return targets.isEmpty() || targets.contains(target);
	}

	/** Creates, configures, initializes and executes the check. */
	private void runCheck(CheckInfo checkInfo, CheckExecutionContext context) throws CheckException {
		// A fresh instance per file means that state kept in fields during execute() does not
		// carry over to the next file.
		CheckImplementationBase check = checkInfo.instantiateCheckImplementation();
		// Options are set before initialize(), which may prepare things from them, such as
		// compiled patterns.
		for (Map.Entry<ICheckOption<?>, Object> optionValue : optionValuesByCheck.get(checkInfo).entrySet()) {
			setOption(check, optionValue.getKey(), optionValue.getValue());
		}
		try {
			check.initialize();
			// The context is assigned only after initialize(), so initialize() cannot use it.
			check.context = context;
			check.execute();
		} catch (CheckException | RuntimeException e) {
			throw new CheckException("Check " + checkInfo.getId() + " failed on " + context.getUniformPath() + ": "
					+ e.getMessage(), e);
		}
	}

	/** Sets the (converted) value of the option. */
	private static <T> void setOption(CheckImplementationBase check, ICheckOption<T> option, Object value) {
		// The cast succeeds because convertOptionValue returned an instance of getValueType().
		option.setOption(check, option.getValueType().cast(value));
	}

	/** Throws if the parameters include ones this runner cannot provide. */
	private static void requireSupportedParameters(Set<ECheckParameter> parameters, String user)
			throws CheckException {
		// An empty parameter set always passes.
		if (!SUPPORTED_PARAMETERS.containsAll(parameters)) {
			throw new CheckException(user + " needs " + parameters + ", but only " + SUPPORTED_PARAMETERS
					+ " is available");
		}
	}

	/** Converts a configured value to the type of the option (see the constructor). */
	private static Object convertOptionValue(ICheckOption<?> option, Object value) throws CheckException {
		Class<?> type = option.getValueType();
		// A value already of the option's type is taken unchanged. A collection given this way is
		// neither stripped nor cleared of blank items.
		if (type.isInstance(value)) {
			return value;
		}
		if (value instanceof String text) {
			// Only exactly "true" or "false" is accepted, without stripping and case-sensitively.
			// Boolean.valueOf alone would turn any other text into false.
			if (type == Boolean.class && (text.equals("true") || text.equals("false"))) {
				return Boolean.valueOf(text);
			}
			// The text is stripped first and may carry a minus but no plus. A number outside the
			// int range matches the pattern, and Integer.valueOf then throws
			// NumberFormatException.
			if (type == Integer.class && text.strip().matches("-?\\d+")) {
				return Integer.valueOf(text.strip());
			}
			if (type == Set.class || type == List.class) {
				// The text is split on commas and single line-break characters. For "a, b\r\nc"
				// the parts are "a", " b", "" and "c", and the blank part is dropped below.
				value = List.of(text.split("[,\\r\\n]"));
			}
		}
		// Items are converted with toString() and stripped, and blank ones are dropped. A Set
		// keeps the first-seen order and drops duplicates.
		if (value instanceof Collection<?> collection && (type == Set.class || type == List.class)) {
			List<String> items = new ArrayList<>();
			for (Object item : collection) {
				if (!item.toString().isBlank()) {
					items.add(item.toString().strip());
				}
			}
			if (type == Set.class) {
				return new LinkedHashSet<>(items);
			}
			return items;
		}
		// This is reached, for example, by non-matching text for Boolean or Integer, or by a
		// number of another type such as Long.
		throw new CheckException("Value '" + value + "' does not fit option '" + option.getName() + "' of type "
				+ type.getSimpleName());
	}
}
