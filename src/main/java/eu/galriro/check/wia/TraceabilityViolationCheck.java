/*
 * Reports a finding for each configured link rule that a work item does not satisfy. Raw rule
 * lines are turned into LinkRule objects in initialize. execute then asks every rule whether the
 * current item violates it, using the check context. For each violation it stores a finding on the
 * item whose message comes from the rule and whose properties list the rule's source types,
 * relations and target types.
 */
package eu.galriro.check.wia;

import com.melnevo.wia.SpecItem;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

@Check(id = "cqse-wia-traceability-violation", languages = {ELanguage.NL_TESTS, ELanguage.NL_REQUIREMENTS})
public class TraceabilityViolationCheck extends WorkItemCheckBase<SpecItem> {

    private static final String CHECK_NAME = "Traceability Violation";

    @CheckOption(name = CHECK_NAME + " - Required Link Rules", description = """
List of required link rules separated by comma or new-line.
A single link rule has the format:

`(<sourceItemTypes>) --[<relations>]-> (<targetItemTypes>)`

`<sourceItemTypes>` is a `|` separated list of item types (or type abbreviations) the check matches on (e.g. `Test Case` or `TC`).
An empty list means that all items should be checked.

`<relations>` is a `|` separated list of the required relation type between the source and target item (e.g. `Relates To`).
An empty list means that all relation types are accepted.

`<targetItemTypes>` is a `|` separated list of item types (or type abbreviations) the relation must link to (e.g. `Epic`).
An empty list means that any target type would suffice.

Here are some example rules:

`() --[]-> ()` implies, that any item of any type must have a link of any type to another item of any type, i.e. every item should have a link to any other item.

`(Test Case) --[Verifies|Tests]-> (Epic|Feature)` implies, that an item of type 'Test Case' must have at least one relation of type 'Verifies' or 'Tests' to an item of type 'Epic' or 'Feature'.

`(Epic|Feature) --[Is Verified By|Is Tested By]-> (Test Case)` implies, that an item of type 'Epic' or 'Feature' must have a relation of type 'Is Verified By' or 'Is Tested By' to an item of type 'Test Case'.
""", multilineText = true)
    private Set<String> rawLinkRules = Collections.emptySet();

    // Set only by initialize, so it is null until then and execute must not run before it.
    private List<LinkRule> parsedLinkRules;

    public TraceabilityViolationCheck() {
        super(SpecItem.class);
    }

    @Override
    public void initialize() throws CheckException {
        super.initialize();
        // All rule lines are parsed together here, once, rather than per item.
        parsedLinkRules = LinkRule.parse(rawLinkRules);
    }


    @Override
    public void execute(SpecItem specItem) throws CheckException {
        for (var parsedRule : parsedLinkRules) {
            // Rules are evaluated independently, so an item breaking three rules yields three
            // findings.
            if (!parsedRule.isViolatedBy(specItem, context)) {
                continue;
            }

            var properties = buildProperties(parsedRule);
            buildFinding(parsedRule.buildFindingMessage(specItem), buildLocation().forWorkItem()).addFindingProperties(
                    properties).createAndStore();
        }
    }

    private static @NonNull FindingPropertyList buildProperties(LinkRule parsedRule) {
        // Joins names with ", ", so ["Epic", "Feature"] becomes "Epic, Feature"; an empty
        // collection joins to an empty string, which is the case the "any" fallback is passed for.
        Function<Collection<String>, String> typeConcatenation = elements -> {
            var input = String.join(", ", elements);
            return StringUtils.isEmptyOrElse(input, "any");
        };

        var properties = new FindingPropertyList();

        properties.addProperty("Source Item Types", typeConcatenation.apply(parsedRule.getSourceItems()));
        properties.addProperty("Relations", typeConcatenation.apply(parsedRule.getRelations()));
        properties.addProperty("Target Item Types", typeConcatenation.apply(parsedRule.getTargetItems()));

        return properties;
    }


}
