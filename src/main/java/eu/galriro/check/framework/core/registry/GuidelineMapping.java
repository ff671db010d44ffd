package eu.galriro.check.framework.core.registry;

import com.melnevo.commons.MelnevoInstallationUtils;

import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.collections.TwoDimHashMap;
import org.conqat.lib.commons.enums.EnumUtils;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.resources.ResourceUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Central mapping service for guideline management and reverse lookups from checks to rules.
 *
 * <p>This class supports both built-in guidelines (embedded in JAR resources) and dynamically-loaded
 * custom guidelines from a guidelines config directory. Guidelines provide rule metadata like rule names,
 * languages, and categories that can be attached to findings.</p>
 *
 * <h2>Three-File Guideline Format</h2>
 * <p>Each guideline consists of three files:</p>
 * <ol>
 *   <li><b>guideline.txt:</b> Key-value metadata about the guideline</li>
 *   <li><b>guideline-rules.tsv:</b> Tab-separated file listing all rules with names and categories</li>
 *   <li><b>guideline-rules-to-checks.tsv:</b> Tab-separated mapping of rules to checks</li>
 * </ol>
 *
 * <h2>Singleton Pattern</h2>
 * <p>Use {@code getInstance()} to obtain the singleton instance. All guidelines are eagerly loaded
 * at construction time for fast lookups during parsing.</p>
 *
 * @see eu.galriro.check.framework.core.ruleset.RulesetInfo Rule metadata for findings
 */
public class GuidelineMapping {
    /** Logger for guideline loading, custom guideline discovery, and configuration errors. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Metadata file containing guideline name, supported languages, author, release date. */
    private static final String GUIDELINE_METADATA_FILE = "guideline.txt";

    /** Tab-separated file listing all rules with IDs, names, and categories. */
    private static final String GUIDELINE_RULES_TSV = "guideline-rules.tsv";

    /** Tab-separated mapping of rules to checks (reverse index for parsing). */
    private static final String GUIDELINE_RULES_TO_CHECKS_TSV = "guideline-rules-to-checks.tsv";

    private static GuidelineMapping instance = null;

    private record GuidelineInfo(String name, List<String> guidelineTxt,
                                 List<String> guidelineRuleTxt, List<String> rulesToChecksTsv) {

    }

    /**
     * List of all loaded guidelines (built-in JAR + custom guidelines directory).
     * Each {@link Guideline} contains the metadata of the guideline.
     */
    private final List<Guideline> guidelines = new ArrayList<>();

    private static final String GUIDELINE_RULES_HEADER_CATEGORY = "Category";

    private static final String GUIDELINE_RULES_HEADER_LANGUAGES = "Languages";

    private static final String GUIDELINE_RULES_HEADER_ID_IN_GUIDELINE = "ID in Guidelines";

    private static final String GUIDELINE_RULES_HEADER_READABLE_NAME = "Readable Name";

    /**
     * Nested map: guideline name → rule description → {@link RulesetInfo}.
     * Used for finding rules by their human-readable name within a guideline.
     */
    private final TwoDimHashMap<String, String, RulesetInfo> rulesByGuidelineAndDescription = new TwoDimHashMap<>();

    /**
     * Per-language index: Language → check ID → List of {@link RulesetInfo}.
     * Provides fast reverse lookup from (language, check ID) to rules.
     */
    private final Map<ELanguage, ListMap<String, RulesetInfo>> rulesByCheckIdByLanguage = new HashMap<>();

    /** All check IDs to rules. */
    private final ListMap<String,RulesetInfo> rulesByCheckId = new ListMap<>();

    /* Configuration for custom guidelines. */

    /** Name of the config directory containing custom guidelines. */
    private static final String CUSTOM_GUIDELINE_FOLDER = "guidelines";

    /** Directory containing custom guideline subdirectories. */
    private final @Nullable File guidelineDirectory;

    /**
     * Loads the built-in guidelines from the resources of the given class and the custom
     * guidelines from the given directory, if any.
     */
    private GuidelineMapping(Class<?> clazz,  @Nullable File guidelineDirectory) {
        this.guidelineDirectory = guidelineDirectory;
        var customGuidelines = loadCustomGuidelines();
        var guidelineResources = getResourceByGuideline(clazz);
        // Built-in guidelines are read before custom ones, so getGuidelines() lists the built-in
        // ones first. Each call catches its own IOException, so a broken built-in guideline does
        // not stop the custom ones from loading.
        readGuidelines(guidelineResources);
        readGuidelines(customGuidelines);
    }


    /**
     * Parse and integrate a collection of guidelines (either built-in from JAR or custom from disk).
     *
     * <p>This method performs a 2-step process per guideline:</p>
     * <ol>
     *   <li><b>Load guideline metadata and rules (guideline.txt, guideline-rules.tsv):</b><br/>
     *       Read and parse metadata (name, languages, author) and rule listing</li>
     *   <li><b>Load guideline-rule to check mapping (guideline-rules-to-checks.tsv):</b><br/>
     *       Map checks to guideline rules and register them for each rule's languages</li>
     * </ol>
     *
     * @param guidelineResources Map of guideline names to their associated guideline file contents
     */
    private void readGuidelines(ListMap<String, GuidelineInfo> guidelineResources) {
        // One IOException ends the loop for this whole collection. Guidelines read before it stay
        // registered; the failing one and all later ones in the same collection are skipped.
        try {
            for (String guidelineId : guidelineResources.getKeys()) {
                // Guidelines must be a single file, we only keep the first one
                GuidelineInfo guidelineInfo = guidelineResources.getCollectionOrEmpty(guidelineId).getFirst();

                // read guideline information
                List<String> guidelineMetadata = guidelineInfo.guidelineTxt;
                Guideline guideline = readGuidelineMetadataFromTSV(guidelineMetadata);
                // The guideline is added before its rules are parsed, so if rule parsing throws,
                // it stays listed but has no rules in the indexes.
                guidelines.add(guideline);

                List<String> guidelineRule = guidelineInfo.guidelineRuleTxt;
                List<String> guidelineToChecks = guidelineInfo.rulesToChecksTsv;

                // Reads guideline-rules.tsv. It also fills rulesByGuidelineAndDescription as a
                // side effect, and it throws IOException when a rule names a language outside the
                // guideline's own language set.
                Map<String, RulesetInfo> rulesByRuleId = readRulesFromTSV(guidelineRule, guideline.readableName(), guideline.supportedLanguages(), rulesByGuidelineAndDescription);
                ListMap<String, RulesetInfo> newRulesByCheckId = readCheckRulesMappingFromTSV(guidelineToChecks, rulesByRuleId);
                rulesByCheckId.addAll(newRulesByCheckId);

                //guideline.supportedLanguages form the initial set of languages for the rules
                for(ELanguage language: guideline.supportedLanguages()) {
                    // store current rule mappings for each language
                    ListMap<String, RulesetInfo> languageRules = new ListMap<>();
                    for (String checkId : newRulesByCheckId.getKeys()) {
                        for (RulesetInfo rule : newRulesByCheckId.getCollectionOrEmpty(checkId)) {
                            if (rule.languages.contains(language)) {
                                languageRules.add(checkId, rule);
                            }
                        }
                    }
                    addRules(language, languageRules);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Error loading guideline mappings", e);
        }
    }

    /**
     * The list must not be empty, or getFirst() throws NoSuchElementException. Only the first line
     * is checked, and only by substring.
     */
    private static void removeHeader(List<String> lines, String headerSubstring) {
        if (lines.getFirst().contains(headerSubstring)) {
            lines.removeFirst();
        }
    }
    private ListMap<String, GuidelineInfo> loadCustomGuidelines() {
        if (guidelineDirectory == null) {
            return new ListMap<>();
        }

        if (!guidelineDirectory.isDirectory()) {
            LOGGER.error("Guideline directory is not a directory: {}", guidelineDirectory);
            return new ListMap<>();
        }
        ListMap<String, GuidelineInfo> byGuideline = new ListMap<>();

        // In the custom guidelines folder all guidelines are contained in separated directories, which are
        // freely named
        File[] guidelines = guidelineDirectory.listFiles(File::isDirectory);
        if (guidelines == null) {
            return byGuideline;
        }


        for (File guidelineFolder : guidelines) {
            try {
                // Guidelines are composed of 3 files: guideline.txt, guideline-rules.tsv, guideline-rules-to-checks.tsv
                // These three files are located directly in the guideline directory
                List<String> guidelineTxt = getSpecificFilesAsResources(guidelineFolder, GUIDELINE_METADATA_FILE);
                List<String> guidelineRules = getSpecificFilesAsResources(guidelineFolder, GUIDELINE_RULES_TSV);
                List<String> guidelineRulesToChecksTsv = getSpecificFilesAsResources(guidelineFolder, GUIDELINE_RULES_TO_CHECKS_TSV);

                // remove the header of the mapping file if present
                removeHeader(guidelineRulesToChecksTsv, "Guideline Rule ID");

                // The map key is the folder name, so two custom folders never collide. Each is
                // read on its own, and an IOException skips only that folder.
                GuidelineInfo guidelineInfo = new GuidelineInfo(guidelineDirectory.getName(), guidelineTxt, guidelineRules, guidelineRulesToChecksTsv);
                byGuideline.add(guidelineFolder.getName(), guidelineInfo);
            } catch (IOException e) {
                LOGGER.error("Error loading custom guideline from directory {}", guidelineFolder.getAbsolutePath(), e);
            }
        }
        return byGuideline;
    }

    private static List<String> getSpecificFilesAsResources(File directory, String filename) throws IOException {
        // All three files must exist in the folder. A missing one makes the read throw and the
        // whole folder is skipped.
        Path path = Path.of(directory.getAbsolutePath(), filename);
        List<String> lines = FileSystemUtils.readLinesUTF8(path);

        return lines;
    }

    /**
     * Load guideline information from JAR resources.
     *
     * <p>Scans the /META-INF/guidelines directory for guideline definitions and maps
     * each guideline's metadata files to their respective Resource objects.</p>
     *
     * <p>Expected file structure:</p>
     * <pre>
     * /META-INF/guidelines/
     * ├── guideline-name/          (guideline ID, extracted as path part index 2)
     * │   ├── guideline.txt        (metadata)
     * │   ├── guideline-rules.tsv  (rules list)
     * │   └── guideline-rules-to-checks.tsv (check mappings)
     * </pre>
     *
     * @param clazz The classloader reference (typically GuidelineMapping.class)
     * @return Map of guideline names to guideline properties as string list
     */
    private static ListMap<String, GuidelineInfo> getResourceByGuideline(Class<?> clazz) {
        Set<String> guidelineFileNames = Set.of(GUIDELINE_METADATA_FILE, GUIDELINE_RULES_TSV, GUIDELINE_RULES_TO_CHECKS_TSV);
        List<Resource> resources = ResourceUtils.listResourcesRecursively(clazz, "/META-INF/guidelines/");

        ListMap<String, Resource> resourcesByGuideline = new ListMap<>();
        for (Resource res : resources) {
            if(!guidelineFileNames.contains(res.getName())) {
                continue;
            }

            // Path format: /META-INF/guidelines/{guideline-id}/{filename}
            String id = Paths.get(res.getPath()).getName(2).toString();
            resourcesByGuideline.add(id, res);
        }

        // get guideline resources as GuidelineInfo
        ListMap<String, GuidelineInfo> guidelineInfos = new ListMap<>();
        for (String guidelineId : resourcesByGuideline.getKeys()) {
            List<Resource> res = resourcesByGuideline.getCollectionOrEmpty(guidelineId);

            // extract files belonging to the guideline and group by filename
            Map<String, List<Resource>> guidelineFilesByName = res.stream().collect(Collectors.groupingBy(Resource::getName));

            // Only the first file of each name is used.
            List<String> guidelineMetadata = getLinesFromResource(guidelineFilesByName.get(GUIDELINE_METADATA_FILE).getFirst(), false);
            List<String> guidelineRules     = getLinesFromResource(guidelineFilesByName.get(GUIDELINE_RULES_TSV).getFirst(), false);
            // The mapping file starts with a header line, which is removed
            List<String> guidelineRulesToChecksTsv  = getLinesFromResource(guidelineFilesByName.get(GUIDELINE_RULES_TO_CHECKS_TSV).getFirst(), true);

            GuidelineInfo guidelineInfo = new GuidelineInfo(guidelineId, guidelineMetadata, guidelineRules, guidelineRulesToChecksTsv);
            guidelineInfos.add(guidelineId, guidelineInfo);
        }

        return guidelineInfos;
    }

    private void addRules(ELanguage language, ListMap<String, RulesetInfo> newEntries) {
        // The incoming entries are appended to the language's existing index, so rules from later
        // guidelines accumulate per language.
        if (rulesByCheckIdByLanguage.containsKey(language)) {
            ListMap<String, RulesetInfo> existingEntries = rulesByCheckIdByLanguage.get(language);
            existingEntries.addAll(newEntries);
            rulesByCheckIdByLanguage.put(language, existingEntries);
        } else {
            rulesByCheckIdByLanguage.put(language, newEntries);
        }
    }

    /**
     * For testing: create a new instance using resources from a specific directory.
     */
    @TestOnly
    public static void createTestInstance(Class<?> clazz, File configDirectory) {
        // This replaces any existing singleton, so later getInstance() calls return this test
        // instance.
        instance = new GuidelineMapping(clazz, configDirectory);
    }

    /**
     * Get or lazily create singleton instance.
     *
     * <p>During initialization, loads all guidelines from JAR resources and the custom guidelines directory.
     */
    public static GuidelineMapping getInstance() {
        // The first call loads everything, and later calls reuse that instance. The config folder
        // is looked up only once, so guidelines added there afterwards are not seen.
        if (instance == null) {
            File guidelineDirectory  = MelnevoInstallationUtils.locateConfigFile(CUSTOM_GUIDELINE_FOLDER).orElse(null);
            instance = new GuidelineMapping(GuidelineMapping.class, guidelineDirectory);
        }
        return instance;
    }

    /**
     * Get reverse index mapping all check IDs to all rules.
     * Used to determine which rules apply to which checks.
     */
    public ListMap<String,RulesetInfo> getRulesByCheckId() {
        // This is the live internal index, not a copy, so changes by callers affect every later
        // lookup.
        return this.rulesByCheckId;
    }

    /**
     * Get all rules applicable to a given set of languages, indexed by check ID.
     */
    public ListMap<String, RulesetInfo> getRulesByCheckId(Set<ELanguage> languages) {
        // A fresh map is built on each call. Languages with no registered rules add nothing, and
        // an empty language set gives an empty map.
        var result = new ListMap<String, RulesetInfo>();
        for (var language: languages) {
            var entries = this.rulesByCheckIdByLanguage.get(language);
            if (null != entries) {
                result.addAll(entries);
            }
        }
        return result;
    }

    /**
     * Retrieves all ruleset names for a given check.
     *
     * @param checkId The ID of the check for which to retrieve ruleset names.
     * @return A map where keys are ruleset names and values are descriptions regarding the check. While
     * the ruleset name is the key of the relation, the "values" of the map are the full description of the
     * ruleset (see: {@link  RulesetInfo#getFullDescription()}).
     */
    public SetMap<String, String> getRulesByGuidelineName(String checkId, Set<ELanguage> languages) {
        // The SetMap collapses a rule that is found under several of the requested languages into
        // a single description per guideline name.
        SetMap<String, String> rulesByGuidelineId = new SetMap<>();

        List<RulesetInfo> rules = getRulesByCheckId(languages).getCollectionOrEmpty(checkId);
        for (RulesetInfo rule:rules) {
            rulesByGuidelineId.add(rule.rulesetName, rule.getFullDescription());
        }
        return rulesByGuidelineId;
    }

    /**
     * Get list of all loaded guidelines with metadata.
     */
    public List<Guideline> getGuidelines() {
        return guidelines;
    }

    /**
     * Parse guideline metadata from key-value formatted text file.
     *
     * <p>Expected format:</p>
     * <pre>
     * Readable Name: Guideline Name
     * Language: C,C++
     * Author/Organization: Organization Name
     * Release Date: 2024-01-01
     * Description: Optional description
     * Further Info URL: https://example.com
     * </pre>
     */
    private static Guideline readGuidelineMetadataFromTSV(List<String> lines) throws IOException {
        Map<String, String> metadata = new HashMap<>();
        for (var line: lines) {
            // Each line is split at its first colon only, so values may contain further colons, as
            // in the URL line. Keys and values are trimmed. A repeated key keeps its last value.
            Pair<String, String> keyAndValue = StringUtils.splitAtFirst(line, ':');
            metadata.put(keyAndValue.getFirst().trim(), keyAndValue.getSecond().trim());
        }

        String readableName = metadata.get("Readable Name");
        List<String> languagesAsText = StringUtils.splitToList(metadata.get("Language"), ",");
        String author = metadata.get("Author/Organization");
        String releaseDate = metadata.get("Release Date");
        String description = metadata.get("Description");
        String infoUrl = metadata.get("Further Info URL");

        // The language names must match ELanguage constants. The resulting set becomes the default
        // languages of every rule and decides under which languages the rules are indexed.
        EnumSet<ELanguage> languages = EnumUtils.valuesOf(ELanguage.class, languagesAsText);

        return new Guideline(readableName, languages, author, releaseDate, description, infoUrl);
    }

    /**
     * Parse rules from guideline-rules.tsv
     *
     * <p>The columns are identified by the header line: ID in Guidelines, Readable Name,
     * Category (optional), Languages (optional).
     * Rules without explicit language inherit all guideline-supported languages.</p>
     *
     * <p>Also populates the reverse index mapping: guideline name → rule description → RulesetInfo.</p>
     */
    private static Map<String,RulesetInfo> readRulesFromTSV(List<String> guidelineRules,
                                                            String guidelineName,
                                                            Set<ELanguage> guidellineSupportedLanguages,
                                                            TwoDimHashMap<String, String, RulesetInfo> rulesByGuidelineAndDescription) throws IOException {
        Map<String,RulesetInfo> rulesByRuleId = new HashMap<>();
        // The first line must be the header. Column positions come from it, so the columns may
        // appear in any order.
        var columnToIndex = findRulesTSVColumns(guidelineRules.getFirst());
        for (var line : guidelineRules.subList(1, guidelineRules.size())) {
            // The required ID and name columns must be present in the header, or their index is -1
            // and the array access fails. Trailing empty fields are dropped by split, which is why
            // the optional columns are length-checked.
            var splittedLine = line.split("\t");
            // ID and name columns are required
            var ruleId = splittedLine[columnToIndex.get(GUIDELINE_RULES_HEADER_ID_IN_GUIDELINE)];
            var ruleName = splittedLine[columnToIndex.get(GUIDELINE_RULES_HEADER_READABLE_NAME)];

            // retrieve category if it exists
            String ruleCategory = null;
            // Category is optional: a missing column or a short line leaves it null.
            if (hasHeader(GUIDELINE_RULES_HEADER_CATEGORY, columnToIndex)  &&
                    splittedLine.length > columnToIndex.get(GUIDELINE_RULES_HEADER_CATEGORY)) {
                ruleCategory = splittedLine[columnToIndex.get(GUIDELINE_RULES_HEADER_CATEGORY)];
            }

            Set<ELanguage> ruleLanguages;
            if (hasHeader(GUIDELINE_RULES_HEADER_LANGUAGES, columnToIndex) &&
                    splittedLine.length > columnToIndex.get(GUIDELINE_RULES_HEADER_LANGUAGES)) {
                // Example: with guideline languages {CPP, C} and a rule cell "CPP", the rule gets
                // {CPP}. A cell "JAVA" throws and aborts loading.
                ruleLanguages = convertLanguageStringsToLanguages(StringUtils.splitToList(splittedLine[columnToIndex.get(GUIDELINE_RULES_HEADER_LANGUAGES)], ","), guidellineSupportedLanguages);
            } else {
                // if no rule language is specified, the supported languages of the guideline are used
               ruleLanguages = guidellineSupportedLanguages;
            }

            RulesetInfo rule = new RulesetInfo(ruleId, ruleName, guidelineName, ruleCategory, ruleLanguages);
            // A rule ID repeated in the file keeps only its last row for the check mapping.
            rulesByRuleId.put(rule.ruleId, rule);
            rulesByGuidelineAndDescription.putValue(guidelineName, rule.getFullDescription(), rule);
        }
        return rulesByRuleId;
    }

    /** Checks whether a header exists and therefore whether the header column exists or not. */
    private static boolean hasHeader(String header, Map<String, Integer> columnToIndex) {
        // This depends on findRulesTSVColumns storing indexOf's -1 for every absent header. Every
        // searched header always has an entry, so get() never returns null here.
        return columnToIndex.get(header) != -1;
    }

    private static Map<String, Integer> findRulesTSVColumns(String header) {
        Map<String, Integer> columnToIndex = new HashMap<>();
        // Header names must match exactly, including case and spacing. Example: "ID in
        // Guidelines\tReadable Name" gives ID at 0, name at 1, and Category and Languages at -1.
        List<String> splittedHeader = Arrays.asList(header.split("\t"));
        String[] columnsToSearchFor = {GUIDELINE_RULES_HEADER_ID_IN_GUIDELINE, GUIDELINE_RULES_HEADER_READABLE_NAME, GUIDELINE_RULES_HEADER_CATEGORY, GUIDELINE_RULES_HEADER_LANGUAGES};
        for(var column: columnsToSearchFor) {
            columnToIndex.put(column, splittedHeader.indexOf(column));
        }
        return columnToIndex;
    }
    
    /**
     * Convert list of language name strings to EnumSet of ELanguage values.
     */
    private static EnumSet<ELanguage> convertLanguageStringsToLanguages(List<String> guidelineLanguagesAsText,  Set<ELanguage> guidelineSupportedLanguages) throws IOException {
        EnumSet<ELanguage>  guidelineRuleLanguages = EnumUtils.valuesOf(ELanguage.class, guidelineLanguagesAsText);
        if(!guidelineSupportedLanguages.containsAll(guidelineRuleLanguages)) {
            throw new IOException("The rule's supported languages must be a subset of the guideline's supported languages.");
        }

        return guidelineRuleLanguages;
    }

    /**
     * Parse rule-to-check mapping from guideline-rules-to-checks.tsv.
     *
     * <p>Format: CheckID (column 0), Guideline Rule ID (column 1).
     * Multiple guideline rules can map to the same check.</p>
     */
    private static ListMap<String, RulesetInfo> readCheckRulesMappingFromTSV(List<String> checkRulesMappings, Map<String,RulesetInfo> guidelineRules) throws IOException {
        ListMap<String, RulesetInfo> rulesByCheckId = new ListMap<>();
        for (var line : checkRulesMappings) {
            // Blank lines are skipped here because custom mapping files keep their whitespace-only
            // lines.
            if(line.isBlank()) {
                continue;
            }
            var splittedLine = line.split("\t");
            // Column 0 is the check ID and column 1 is the rule ID, trimmed. Every non-blank line
            // needs a tab, or index 1 is out of range.
            var ruleId =	            splittedLine[1].trim();
            var checkId =	            splittedLine[0].trim();
            var rule = guidelineRules.get(ruleId);
            // Mapping rows whose rule ID is not in the rules file are skipped silently.
            if (rule == null) {
                continue;
            }
            rulesByCheckId.add(checkId, rule);
        }
        return rulesByCheckId;
    }

    /** Converts the {@link Resource} into a list of lines. Clears all empty lines and removes the first line if necessary*/
    private static List<String> getLinesFromResource(Resource resource, boolean removeHeader) {
        List<String> lines = resource.getLines();
        // Only truly empty lines are removed. Lines holding only spaces stay.
        lines.removeIf(String::isEmpty);
        if(removeHeader) {
            // The file must have at least one non-empty line, or removeFirst() throws.
            lines.removeFirst();
        }

        return lines;
    }

    /**
     * Get all rules for a guideline by name.
     *
     * @param guideline Guideline name
     * @return Collection of RulesetInfo objects for that guideline
     */
    public Collection<RulesetInfo> getRuleNames(String guideline) {
        // The lookup key is the guideline's readable name from guideline.txt, not its folder name.
        return rulesByGuidelineAndDescription.getValuesByFirstKey(guideline);
    }

    /**
     * Get specific rule by guideline name and rule description.
     *
     * @param guidelineName Guideline name
     * @param ruleDescription Full rule description (see {@link RulesetInfo#getFullDescription()})
     * @return Optional RulesetInfo (empty if not found)
     */
    public Optional<RulesetInfo> getRule(String guidelineName, String ruleDescription) {
        // The key must be the exact full description that getFullDescription() produced while the
        // rules were loaded.
        return Optional.ofNullable(rulesByGuidelineAndDescription.getValue(guidelineName, ruleDescription));
    }
}
