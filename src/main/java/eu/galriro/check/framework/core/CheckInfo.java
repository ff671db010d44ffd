package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.Guideline;
import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.collections.UnmodifiableSequencedMap;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Simple data-holder about details of check implementations.
 */
public class CheckInfo {

	/** The implementation class. */
	private final Class<?> checkClass;
	/** The ID of the check. */
	private final String id;
	/** The readable name of the check. */
	private final String readableName;
	/** The description of the check. */
	private final String description;
	/** The group of the check. */
	private final String groupName;
	/** The quality model category of the check. */
	private final String categoryName;
	/** The default enablement of the check. */
	private final EFindingEnablement defaultEnablement;
	/** The supported languages of the check. */
	private final Set<ELanguage> languages;
	/**
	 * The required parameters of the check. We do not use CollectionUtils.asHashSet here to keep the EnumSet-Property.
	 */
	private final Set<ECheckParameter> parameters;

	/** The actual options of the check. */
	private final SequencedMap<String, ICheckOption<?>> options = new LinkedHashMap<>();
	/** The global phases the check requires. */
	private final Set<Class<? extends IGlobalExtractionPhase<?, ?>>> phases;
	/**
	 * Guideline rules this check is similar to, per language and keyed by guideline name. The data is extracted from
	 * the guideline mapping when constructing this CheckInfo object.
	 */
	private final Map<ELanguage, SetMap<String, String>> guidelineMappingByLanguage;
	/** The targets of the check. */
	private final Set<ECheckTarget> target;

	/** Constructor */
	public CheckInfo(Class<?> checkClass, String id, String readableName, String description, String groupName,
			String categoryName, EFindingEnablement defaultEnablement, ELanguage[] languages,
			ECheckParameter[] parameters, ECheckTarget[] target,
			Class<? extends IGlobalExtractionPhase<?, ?>>[] phases, SequencedMap<String, ICheckOption<?>> options) {

		// All arguments must be non-null, but the arrays may be empty.
		CCSMAssert.isNotNull(checkClass);
		CCSMAssert.isNotNull(id);
		CCSMAssert.isNotNull(readableName);
		CCSMAssert.isNotNull(description);
		CCSMAssert.isNotNull(groupName);
		CCSMAssert.isNotNull(categoryName);
		CCSMAssert.isNotNull(defaultEnablement);
		CCSMAssert.isNotNull(languages);
		CCSMAssert.isNotNull(phases);
		CCSMAssert.isNotNull(parameters);
		CCSMAssert.isNotNull(options);
		CCSMAssert.isNotNull(target);

		this.checkClass = checkClass;
		this.id = id;
		this.readableName = readableName;
		this.description = description;
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.defaultEnablement = defaultEnablement;
		this.languages = CollectionUtils.asHashSet(languages);
		this.phases = CollectionUtils.asHashSet(phases);
		// Built with noneOf and addAll rather than EnumSet.copyOf, because copyOf throws on an
		// empty collection and a check may need no parameters; duplicate entries in the array
		// collapse.
		this.parameters = EnumSet.noneOf(ECheckParameter.class);
		this.parameters.addAll(Arrays.asList(parameters));
		// The options are copied into this object's own LinkedHashMap, so later changes to the
		// caller's map do not reach this check, while the caller's iteration order is kept.
		this.options.putAll(options);
		// Duplicate targets in the array collapse into one entry.
		this.target = Arrays.stream(target).collect(Collectors.toSet());

		// The guideline mapping is read once at construction, so a check info reflects the
		// guideline data available at that moment.
		this.guidelineMappingByLanguage = getGuidelineMappings(id);
	}

	/** Instantiate the check implementation associated with this check. */
	public CheckImplementationBase instantiateCheckImplementation() throws CheckException {
		return CheckImplementationBase.createInstance(checkClass);
	}

	/** Returns the id of the check. */
	public String getId() {
		return id;
	}

	/** Returns the readable name of the check. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the description of the check. */
	public String getDescription() {
		return description;
	}

	/** Returns the group of the check. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the quality model category of the check. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the default enablement of the check. */
	public EFindingEnablement getDefaultEnablement() {
		return defaultEnablement;
	}

	/** Returns the supported languages of the check. */
	public Set<ELanguage> getSupportedLanguages() {
		return languages;
	}

	/** Returns the global extraction phases the check requires. */
	public Set<Class<? extends IGlobalExtractionPhase<?, ?>>> getRequiredPhases() {
		return phases;
	}

	/** Returns the required parameters of the check */
	public Set<ECheckParameter> getParameters() {
		return parameters;
	}

	/** Returns the options of the check. */
	public UnmodifiableSequencedMap<String, ICheckOption<?>> getOptions() {
		// Callers receive an unmodifiable view, so they cannot change this check's options.
		return CollectionUtils.asUnmodifiable(options);
	}

	/** Returns the identifier of the check. */
	public String getIdentifier() {
		// The identifier combines category, group and id, so two checks with the same id in
		// different groups stay distinct.
		return CheckUtils.buildCheckIdentifier(categoryName, groupName, id);
	}

	/** Returns the simple name of the check implementation class. */
	public String getSimpleClassName() {
		return checkClass.getSimpleName();
	}

	/** Returns the full name of the check implementation class. */
	public String getCheckClassName() {
		return checkClass.getName();
	}

	/** Returns the check implementation class. */
	@VisibleForTesting
	public Class<?> getCheckClass() {
		return checkClass;
	}

	/** Returns the targets of the check. */
	public Set<ECheckTarget> getTargets() {
		return target;
	}

	/**
	 * For a given checkId, returns all guideline rules that this check is similar to, per language.
	 */
	private static Map<ELanguage, SetMap<String, String>> getGuidelineMappings(String id) {
		Map<ELanguage, SetMap<String, String>> guidelineMappings = new HashMap<>();

		addGuidelineMappingsFromTSV(id, guidelineMappings);

		return guidelineMappings;
	}

	/**
	 * For a given checkId, adds all guideline rules from the guideline mapping that this check is similar to into the
	 * given map, per supported language of each guideline.
	 */
	private static void addGuidelineMappingsFromTSV(String id,
			Map<ELanguage, SetMap<String, String>> guidelineMappings) {
		// The lookup table is fetched once, outside the guideline loop.
		ListMap<String, RulesetInfo> rulesByCheckId = GuidelineMapping.getInstance().getRulesByCheckId();
		for (Guideline guideline : GuidelineMapping.getInstance().getGuidelines()) {
			// Only rules whose ruleset name equals this guideline's readable name are kept. An id
			// without rules yields an empty list.
			List<RulesetInfo> rulesForThisCheck = rulesByCheckId.getCollectionOrEmpty(id).stream()
					.filter(r -> r.rulesetName.equals(guideline.readableName())).collect(Collectors.toList());

			for (ELanguage language : guideline.supportedLanguages()) {
				// A rule is mapped only for the languages of its own Languages cell.
				SetMap<String, String> rulesByGuideline = new SetMap<>();
				rulesByGuideline.addAll(guideline.readableName(), rulesForThisCheck.stream()
						.filter(r -> r.languages.contains(language)).map(RulesetInfo::getFullDescription).toList());
				// Guidelines that share a language accumulate into the same per-language map. For
				// example, if guideline A supports C and CPP and guideline B supports CPP, then
				// CPP gets entries from both A and B, and C only from A.
				if (guidelineMappings.containsKey(language)) {
					SetMap<String, String> existingEntries = guidelineMappings.get(language);
					existingEntries.addAll(rulesByGuideline);
					continue;
				}
				// Each language gets its own copy, because one rulesByGuideline instance shared
				// across languages would be changed by a later addAll for any one of them.
				guidelineMappings.put(language, new SetMap<>(rulesByGuideline));
			}
		}
	}

	/** Returns the guideline mappings for the given language. */
	public SetMap<String, String> getGuidelineMappingForLanguage(ELanguage language) {
		// A language without any mapping gets a fresh empty map, which is not stored back.
		return guidelineMappingByLanguage.getOrDefault(language, new SetMap<>());
	}

}
