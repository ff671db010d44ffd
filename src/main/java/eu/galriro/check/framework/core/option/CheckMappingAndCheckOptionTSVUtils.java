package eu.galriro.check.framework.core.option;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.enums.EnumUtils;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Utilities related to reading and writing the TSV for {@link CheckMapping} and {@link ToolCheckOption} */
public final class CheckMappingAndCheckOptionTSVUtils {

	/** Used to separate the enablement from a trailing feature toggle. */
	private static final char ENABLEMENT_FEATURE_TOGGLE_SEPARATOR = '?';

	/**
	 * Used to separate the enablement in the check mapping TSV file from
	 * whether an {@link EFindingEnablement#AUTO} value is supported.
	 */
	private static final char ENABLEMENT_AUTO_SEPARATOR = '!';

	/**
	 * Write the given collection of CheckOptions (already containing all required
	 * information like check ID and option ID) to the given path.
	 * <p>
	 * NOTE: Does not verify that CheckOptions all have valid check ID or option
	 * ID!
	 */
	public static void writeCheckOptionsToFile(Path path, List<ToolCheckOption> options) throws IOException {
		List<String> sortedTSTEntries = new ArrayList<>();
		sortedTSTEntries.add("Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value"); // writing
																									// header.

		sortedTSTEntries.addAll(options.stream().sorted(ToolCheckOption::compareTo)
				.map(CheckMappingAndCheckOptionTSVUtils::buildCheckOptionTSVEntry).toList());

		FileSystemUtils.writeLines(path, sortedTSTEntries, StandardCharsets.UTF_8);
	}

	/**
	 * Create a TSV entry for the given CheckOption. Sets an empty string for the
	 * default value if no default value is set
	 */
	private static String buildCheckOptionTSVEntry(ToolCheckOption option) {
		String defaultValue = "";
		if (option.getDefaultValue() != null) {
			defaultValue = option.getDefaultValue();
			if (option.type == EToolCheckOptionType.MULTILINE_STRING) {
				defaultValue = StringUtils.escapeChars(defaultValue, StringUtils.ESCAPE_NEWLINE);
			}
		}
		return option.checkId + "\t" + option.optionId + "\t" + option.getReadableName() + "\t"
				+ option.getDescription() + "\t" + option.type + "\t" + defaultValue;
	}

	/**
	 * Returns all {@link ToolCheckOption}s contained in the TSV file represented by
	 * the given resource.
	 */
	public static Set<ToolCheckOption> readCheckOptionsFromTsv(Resource resource) {

		// The TreeSet orders options by ToolCheckOption's natural order and drops entries that
		// compare as equal.
		Set<ToolCheckOption> checkOptions = new TreeSet<>();
		List<String> lines = resource.getLines();
		CCSMAssert.isTrue(
				lines.isEmpty() || lines.getFirst()
						.equals("Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value"),
				"TSV file header of check mappings file is not as expected");
		if (!lines.isEmpty()) {
			// This removes the header in place, so the list returned by resource.getLines() must
			// be mutable.
			lines.removeFirst();
		}
		for (String line : lines) {
			if (StringUtils.isEmpty(line)) {
				continue;
			}
			ToolCheckOption toolCheckOption = buildCheckOptionFromLine(resource, line);

			checkOptions.add(toolCheckOption);
		}
		return checkOptions;
	}

	/**
	 * Returns a {@link Multimap} from {@link ToolCheckOption#checkId checkIds} to
	 * respective {@link ToolCheckOption}s
	 */
	public static @NonNull Multimap<String, ToolCheckOption> readCheckOptionsFromTsvByFullID(Resource resource)
			throws IllegalArgumentException {
		Set<ToolCheckOption> options = readCheckOptionsFromTsv(resource);
		// Guava's index keeps the set's iteration order within each check id. The resulting
		// multimap is immutable.
		return Multimaps.index(options, option -> option.checkId);
	}

	/** Build a CheckOption object from a TSV line */
	private static @NonNull ToolCheckOption buildCheckOptionFromLine(Resource resource, String line)
			throws IllegalArgumentException {
		// The split drops trailing empty fields, so an empty default value shows up as 5 parts
		// rather than 6. In that case defaultValue stays null.
		String[] parts = line.split("\t");
		CCSMAssert.isTrue(parts.length == 5 || parts.length == 6,
				() -> "Line starting with \"" + Arrays.stream(parts).findFirst().orElse("") + "\" in "
						+ resource.getPath() + " is not formatted correctly.\n"
						+ "It must have 5 or 6 elements separated by tabs: Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value\nDefault Value can be empty.");

		String checkId = parts[0].strip();
		CCSMAssert.isNotEmpty(checkId, "Check ID must not be empty");
		String optionId = parts[1].strip();
		CCSMAssert.isNotEmpty(optionId, "Option ID must not be empty");
		String readableName = parts[2].strip();
		String description = parts[3].strip();
		EToolCheckOptionType type = EnumUtils.valueOfIgnoreCase(EToolCheckOptionType.class, parts[4].strip());
		CCSMAssert.isNotNull(type,
				resource.getPath() + " contains an unsupported option type " + parts[4].strip() + ".");

		String defaultValue = null;
		if (parts.length == 6) {
			defaultValue = parts[5].strip();
			// Multi-line defaults are stored with escaped newlines so they fit on one TSV line.
			// They are unescaped here, and buildCheckOptionTSVEntry escapes them again when
			// writing.
			if (type == EToolCheckOptionType.MULTILINE_STRING) {
				defaultValue = StringUtils.unescapeChars(defaultValue, StringUtils.ESCAPE_NEWLINE);
			}
		}

		return new ToolCheckOption(checkId, optionId, readableName, description, type, defaultValue);
	}

	/** Writes the {@link CheckMapping}s into the file represented by the given path */
	public static void writeCheckMappingsToFile(Path path, Collection<CheckMapping> mappings) throws IOException {
		List<String> sortedTSVEntries = new ArrayList<>();
		sortedTSVEntries.add(
				"ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL\tTarget");

		// Sorting by check id keeps the written file in a stable order for a given set of
		// mappings.
		Comparator<CheckMapping> mappingComparator = Comparator.comparing(c -> c.checkId);
		sortedTSVEntries.addAll(mappings.stream().sorted(mappingComparator)
				.map(CheckMappingAndCheckOptionTSVUtils::buildCheckMappingTSVEntry).toList());

		// Add an empty line, if the file does not end with an empty line
		if (sortedTSVEntries.getLast().isEmpty() == false)
			sortedTSVEntries.add("");

		FileSystemUtils.writeLines(path, sortedTSVEntries, StandardCharsets.UTF_8);
	}

	/** Create a TSV entry for the given CheckMapping. */
	private static String buildCheckMappingTSVEntry(CheckMapping mapping) {
		// A null enablement is written as "IGNORED", which parseEnablement maps back to null. In
		// that case the auto suffix is dropped even when autoAllowed is set.
		String defaultEnablement = "IGNORED";
		if (mapping.defaultEnablement != null) {
			defaultEnablement = String.valueOf(mapping.defaultEnablement);
			if (mapping.autoAllowed) {
				defaultEnablement += ENABLEMENT_AUTO_SEPARATOR + EFindingEnablement.AUTO.name();
			}
		}

		StringJoiner joiner = new StringJoiner("\t");
		joiner.add(mapping.checkId).add(mapping.getReadableCheckName()).add(mapping.category).add(mapping.group)
				.add(defaultEnablement);

		String checkTarget = "";
		// An empty target column means all targets, both here and in parseCheckTargets. So a
		// mapping that has every target gets no Target column, and one with an empty target set is
		// written as "" and read back as all targets.
		if (mapping.checkTargets.size() != ECheckTarget.values().length) {
			checkTarget = mapping.checkTargets.stream().map(Enum::name).collect(Collectors.joining(","));
		}
		String comments = StringUtils.isEmpty(mapping.comments) ? "" : mapping.comments;
		String upstreamURL = StringUtils.isEmpty(mapping.upstreamURL) ? "" : mapping.upstreamURL;

		// The trailing optional columns are written only as far as the last non-empty one. A
		// non-empty target therefore forces empty comment and URL columns, so that each column
		// keeps its position for the reader.
		if (!StringUtils.isEmpty(checkTarget)) {
			joiner.add(comments).add(upstreamURL).add(checkTarget);
		} else if (!StringUtils.isEmpty(upstreamURL)) {
			joiner.add(comments).add(upstreamURL);
		} else if (!StringUtils.isEmpty(comments)) {
			joiner.add(comments);
		}

		return joiner.toString();
	}

	/**
	 * Returns all listed checks with all their configuration information. The map
	 * contains ALL check IDs provided in the TSV file.
	 *
	 * @return a {@link Map} of {@link CheckMapping}s using {@link CheckMapping#checkId ids}
	 * as key
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Resource resource) {
		return readCheckMappingsFromTsv(resource.getPath(), resource.getLines(), false, false);
	}

	/**
	 * Returns a {@link Map} of {@link CheckMapping}s from the given TSV file.
	 *
	 * @see #readCheckMappingsFromTsv(Resource, boolean, boolean)
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Resource resource, boolean includeComments,
			boolean includeUpstreamUrl) {
		return readCheckMappingsFromTsv(resource.getPath(), resource.getLines(), includeComments, includeUpstreamUrl);
	}

	/**
	 * Returns a {@link Map} of {@link CheckMapping}s from the given TSV file.
	 *
	 * @see #readCheckMappingsFromTsv(Path, boolean, boolean)
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Path path) throws IOException {
		return readCheckMappingsFromTsv(path, false, false);
	}

	/**
	 * Returns a {@link Map} of {@link CheckMapping}s from the given TSV file.
	 * <p>
	 * The map contains ALL check IDs provided in the TSV file.
	 *
	 * @param includeComments     whether a custom comment should be parsed and set
	 *                            in the {@link CheckMapping}
	 * @param includeUpstreamUrl  whether an upstream URL should be parsed and set in
	 *                            the {@link CheckMapping}
	 *
	 * @see #readCheckMappingsFromTsv(Resource)
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Path path, boolean includeComments,
			boolean includeUpstreamUrl) throws IOException {
		return readCheckMappingsFromTsv(path.toString(), FileSystemUtils.readLinesUTF8(path), includeComments,
				includeUpstreamUrl);
	}

	/**
	 * Returns a {@link Map} of {@link CheckMapping}s from the given TSV file.
	 *
	 * @param path path of the original resource
	 * @param lines lines of the respective resource
	 * @param includeComments     whether a custom comment should be parsed and set
	 *                            in the {@link CheckMapping}
	 * @param includeUpstreamUrl  whether an upstream URL should be parsed and set in
	 *                            the {@link CheckMapping}
	 *
	 * @see #readCheckMappingsFromTsv(Resource, boolean, boolean)
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(String path, List<String> lines,
			boolean includeComments,
			boolean includeUpstreamUrl) {
		Map<String, CheckMapping> configuredChecks = new HashMap<>();

		Map<String, String> groupToCategory = new HashMap<>();
		CCSMAssert.isTrue(
				lines.isEmpty() || lines.getFirst()
						.equals("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement")
						|| lines.getFirst().equals(
								"ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL")
						|| lines.getFirst().equals(
								"ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL\tTarget"),
				"TSV file header of check mappings file is not as expected");
		if (!lines.isEmpty()) {
			// This removes the header from the caller's list in place, so the list passed in must
			// be mutable and is changed by this call. Resource.getLines() and readLinesUTF8 both
			// feed in lists here.
			lines.removeFirst();
		}
		for (String line : lines) {
			if (StringUtils.isEmpty(line)) {
				continue;
			}
			CheckMapping checkMapping = buildCheckMappingFromLine(path, line, includeComments, includeUpstreamUrl);
			// A duplicate check id overwrites the earlier mapping, so the last line wins. A group
			// that maps to two different categories fails the assertion instead.
			configuredChecks.put(checkMapping.checkId, checkMapping);

			validateGroupToCategoryMapping(checkMapping.group, checkMapping.category, groupToCategory);
			// The pair is recorded only after validation, so the first category seen for a group
			// becomes the reference value for every later line.
			groupToCategory.put(checkMapping.group, checkMapping.category);
		}

		return configuredChecks;
	}

	/** Build a {@link CheckMapping} object from a TSV line */
	@SuppressWarnings("null")
	private static @NonNull CheckMapping buildCheckMappingFromLine(String path, String line,
			boolean includeComments, boolean includeUpstreamUrl) {
		String[] parts = splitAndValidateLine(path, line);

		String checkId = parts[0].strip();
		String readableName = parts[1].strip();
		if (StringUtils.isEmpty(readableName)) {
			// An empty readable name falls back to the check id, as the format error message
			// allows.
			readableName = checkId;
		}
		String category = parts[2].strip();
		String group = parts[3].strip();
		EFindingEnablement enablement = parseEnablement(parts[4].strip());
		boolean autoSupport = parseAutoSupportFromEnablement(parts[4].strip());

		String comment = "";
		String upstreamURL = "";
		Set<ECheckTarget> checkTargets = EnumSet.allOf(ECheckTarget.class);

		// Comment and URL columns are parsed only when the caller asks for them, so the default
		// overloads leave them as "". The Target column at index 7 is always honoured.
		if (includeComments && parts.length >= 6) {
			comment = parts[5].strip();
		}
		if (includeUpstreamUrl && parts.length >= 7) {
			upstreamURL = parts[6].strip();
		}
		
		if (parts.length == 8) {
			checkTargets = parseCheckTargets(parts[7].strip());
		}

		return new CheckMapping(checkId, readableName, category, group, enablement, comment, upstreamURL, autoSupport,
				checkTargets);
	}

	/**
	 * Parses a comma-separated list of check targets. Falls back to all targets if
	 * none are given or recognized.
	 */
	private static Set<ECheckTarget> parseCheckTargets(String targetString) {
		if (StringUtils.isEmpty(targetString)) {
			return EnumSet.allOf(ECheckTarget.class);
		}
		
		List<String> targetNames = StringUtils.splitToList(targetString, ",");
		EnumSet<ECheckTarget> checkTargets = EnumUtils.valuesOf(ECheckTarget.class, targetNames);
		// Names that are not recognised are dropped; if none remain, all targets are used, the
		// same as an empty column.
		if (checkTargets.isEmpty()) {
			return EnumSet.allOf(ECheckTarget.class);
		}
		return checkTargets;
	}

	/** Split a TSV line and validate it to be in the expected format. */
	private static String[] splitAndValidateLine(String path, String line) {
		// String.split drops trailing empty strings, so a line ending in empty tab-separated
		// columns yields fewer parts. For example, "a\tb\tc\td\tFINDING\t\t" gives 5 parts.
		String[] parts = line.split("\t");
		CCSMAssert.isTrue(parts.length >= 5 && parts.length <= 8,
				() -> "Line starting with \"" + Arrays.stream(parts).findFirst().orElse("") + "\" in " + path
						+ " is not formatted correctly.\nIt must have 5 to 8 elements separated by tabs: ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL\tTarget\nReadable name can be empty if the Id in tool is readable.");
		return parts;
	}

	/** Parse an Enablement from the given string. */
	private static @Nullable EFindingEnablement parseEnablement(String enablementString) {
		// A trailing "?toggle" makes the whole entry count as ignored (null) unless that toggle is
		// on. Ids that EFeatureToggle doesn't know fall back to the Java system property of the
		// same name, which is read as a boolean.
		if (enablementString.indexOf(ENABLEMENT_FEATURE_TOGGLE_SEPARATOR) != -1) {
			Pair<String, String> enablementFeatureToggle = StringUtils.splitAtLast(enablementString,
					ENABLEMENT_FEATURE_TOGGLE_SEPARATOR);
			String toggleId = enablementFeatureToggle.getSecond();
			boolean featureEnabled = EFeatureToggle.findById(toggleId)
					.map(EFeatureToggle::isEnabled)
					.orElseGet(() -> Boolean.getBoolean(toggleId));
			if (featureEnabled == false) {
				return null;
			}
			enablementString = enablementFeatureToggle.getFirst();
		}
		// Both the feature-toggle part and any auto suffix are stripped before the enum lookup, so
		// "FINDING!AUTO?toggle" first loses "?toggle" and then "!AUTO". Splitting at the last '!'
		// also leaves a value without '!' unchanged.
		enablementString = StringUtils.splitAtLast(enablementString, ENABLEMENT_AUTO_SEPARATOR).getFirst();
		if ("IGNORED".equals(enablementString)) {
			return null;
		}
		return EnumUtils.valueOf(EFindingEnablement.class, enablementString);
	}

	/**
	 * Parse whether the check supports {@link EFindingEnablement#AUTO} from the
	 * enablement string.
	 */
	private static boolean parseAutoSupportFromEnablement(String enablementString) {
		if (enablementString.indexOf(ENABLEMENT_AUTO_SEPARATOR) != -1) {
			Pair<String, String> enablementAutoSupport = StringUtils.splitAtLast(enablementString,
					ENABLEMENT_AUTO_SEPARATOR);
			// The auto flag is set only if the text after the last '!' is exactly "AUTO". If a
			// "?toggle" follows it, that text is "AUTO?toggle", so the flag is false.
			return (EFindingEnablement.AUTO.name().equals(enablementAutoSupport.getSecond()));
		}
		return false;
	}

	/**
	 * Validate group to category mapping, i.e., ensure that no group has multiple
	 * categories assigned.
	 */
	public static void validateGroupToCategoryMapping(String group, String category,
			Map<String, String> groupToCategory) {
		CCSMAssert.isTrue(groupToCategory.containsKey(group) == false
				|| groupToCategory.get(group).equals(category),
				"Contradicting group to category assignment for group " + group
						+ ": " + category + " vs. " + groupToCategory.get(group));
	}

	private CheckMappingAndCheckOptionTSVUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
