/*
 * Reports a finding for each required field of a work item that is blank. Rules read from the
 * option are parsed once in initialize, and execute then walks them for every item. A rule that
 * matches the item names the fields to test, or with ALL every non-technical field that the item's
 * describer lists. checkViolation reads each field's text and records a finding with the item type
 * and field name when that text is empty.
 */
package eu.galriro.check.wia;

import com.melnevo.wia.ETextValueMode;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.WorkItemDescriberBase;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.wia.parsable.rule.ParsableRule;
import eu.galriro.check.wia.parsable.rule.TypedSetRule;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

@Check(id = "cqse-wia-no-empty-required-fields", languages = {ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS})
public class NoEmptyRequiredFieldsCheck extends WorkItemCheckBase<SpecItem> {

    private static final String CHECK_NAME = "No Empty Required Fields";


    @CheckOption(
            name = CHECK_NAME + " - Required Field Rules",
            description = """
The list of rules that specify for which *item types* and which *item fields* this check is executed.
Multiple rules are separated by comma or new-lines.
<p>
A rule has the format:

`<itemTypes> -> <fieldNames>`

`<itemTypes>`: a `|` separated list of item types.<br>
This check is executed for all listed types.
A type must be specified as full name (e.g., `Requirement`)	or its abbreviation (e.g., `REQ`).
The special placeholder `ANY` can be used in place of a concrete type list to execute this check irrespective of the item types.

`<fieldNames>`: a `|` separated list of item fields.<br>
This check is executed on all listed fields that are present in any of the item types of the same rule.
The special placeholder `ALL` can be used in place of a concrete field list to execute this check on all fields.

Here are some example rules:
+ `Requirement -> Description`<br>
The check is executed on the `Description` field of `Requirement` items.
+ `REQ | WI -> Description | Status`<br>
The check is executed on the `Description` and `Status` fields of `REQ` and `WI` items.
+ `ANY -> Description`<br>
The check is executed on the `Description` field of all items irrespective of their types.
+ `REQ -> ALL`<br>
The check is executed on all fields of `REQ` items.
+ `ANY -> ALL`<br>
The check is executed on all fields all items irrespective of their types.
""", multilineText = true
    )
    private Set<String> rawRequiredNoEmptyFieldRules = Collections.emptySet();

    // Filled from rawRequiredNoEmptyFieldRules in initialize and only read in execute, so execute
    // relies on initialize having run first.
    private final HashSet<TypedSetRule<String>> parsedRequiredNoEmptyFieldRules = new HashSet<>();

    // Shared by all instances; its value parser keeps each field name of a rule as a plain string.
    private static final TypedSetRule.Parser<String> PARSER =
            new TypedSetRule.Parser<String>().withValueParser(ParsableRule.RuleParser.TO_STRING);


    public NoEmptyRequiredFieldsCheck() {
        super(SpecItem.class);
    }

    @Override
    public void initialize() throws CheckException {
        super.initialize();

        for (String rawRule : rawRequiredNoEmptyFieldRules) {
            // Each raw line becomes one rule, and a line that PARSER rejects surfaces from here,
            // before any item is checked.
            parsedRequiredNoEmptyFieldRules.add(PARSER.parse(rawRule));
        }
    }

    @Override
    protected void execute(SpecItem item) throws CheckException {
        // Rules are applied independently, so a field named by two rules that both match the item
        // is checked, and reported, once per rule.
        for (TypedSetRule<String> rule : parsedRequiredNoEmptyFieldRules) {
            if (!rule.matches(item)) {
                continue;
            }

            // ALL overrides any other names in the same rule: the field list then comes from the
            // item's describer instead of from the rule.
            if (rule.values.contains("ALL")) {
                for (var field : getDescriber(item).getNonTechnicalKeys(item)) {
                    checkViolation(item, field);
                }
            } else {
                for (var field : rule.values) {
                    checkViolation(item, field);
                }
            }
        }
    }

    private void checkViolation(SpecItem item, String field) {
        var valueDescriber = getDescriber(item).getValueDescriber(field);
        // A null value is turned into an empty string, so a missing value counts as empty; for
        // example null, "" and " \t" all reach the finding, while "x" returns early.
        var fieldValue = StringUtils.emptyIfNull(valueDescriber.getValue(item,
                ETextValueMode.WITH_HTML_TAGS_REMOVED)
        );
        if (!fieldValue.isBlank()) {
            return;
        }

        // The finding is placed on the work item as a whole rather than on a text position within
        // the field.
        buildFinding(buildFindingMessage(field), buildLocation().forWorkItem()).addFindingProperties(buildProperties(
                item, field)).createAndStore();
    }

    private static @NonNull FindingPropertyList buildProperties(SpecItem item, String violatedField) {
        var properties = new FindingPropertyList();

        properties.addProperty("Item Type", item.getHumanReadableType());
        properties.addProperty("Item Field", violatedField);

        return properties;
    }

    // For the field Description this yields: Empty, required field: 'Description'.
    public static String buildFindingMessage(String violatedField) {
        return "Empty, required field: '%s'".formatted(violatedField);
    }


}
