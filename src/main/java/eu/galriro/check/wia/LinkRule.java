package eu.galriro.check.wia;

import com.melnevo.wia.SpecItem;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.wia.parsable.rule.ParsableRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A required link rule {@code (<sourceItemTypes>) --[<relations>]-> (<targetItemTypes>)}: items of the source types
 * need a link of one of the relations to an item of one of the target types. Each part is a '|' separated list, and
 * an empty one accepts anything.
 */
public class LinkRule extends ParsableRule {

	/** The form of a rule. */
	private static final Pattern RULE_PATTERN = Pattern
			.compile("\\(([^()]*)\\)\\s*--\\[([^\\[\\]]*)]->\\s*\\(([^()]*)\\)");

	/** The accepted relations; empty for any. */
	private final Set<String> relations;

	/** The accepted target item types; empty for any. */
	private final Set<String> targetItems;

	private LinkRule(Set<String> sourceItems, Set<String> relations, Set<String> targetItems) {
		super(sourceItems);
		// The sets are wrapped, not copied, and parse always passes fresh sets from splitList.
		this.relations = Collections.unmodifiableSet(relations);
		this.targetItems = Collections.unmodifiableSet(targetItems);
	}

	/**
	 * Parses the rules, in order.
	 *
	 * @throws CheckException
	 *             if a rule does not have the form of a link rule
	 */
	public static List<LinkRule> parse(Set<String> rawRules) throws CheckException {
		List<LinkRule> rules = new ArrayList<>();
		// Rules follow the iteration order of the given set, which already holds no duplicates.
		for (String rawRule : rawRules) {
			// Whitespace around the whole rule is ignored. Inside the rule, whitespace is only
			// allowed after the first ')' and after '->'.
			Matcher matcher = RULE_PATTERN.matcher(rawRule.strip());
			if (!matcher.matches()) {
				// The first malformed rule aborts parsing, so no rules are returned at all.
				throw new CheckException("Link rule '" + rawRule
						+ "' does not have the form (<sourceItemTypes>) --[<relations>]-> (<targetItemTypes>)");
			}
			// An empty part such as "()" or "[ | ]" becomes an empty set, which accepts anything.
			rules.add(new LinkRule(splitList(matcher.group(1)), splitList(matcher.group(2)),
					splitList(matcher.group(3))));
		}
		return rules;
	}

	/** Returns the source item types; empty for any. */
	public Collection<String> getSourceItems() {
		return itemTypes;
	}

	/** Returns the accepted relations; empty for any. */
	public Collection<String> getRelations() {
		return relations;
	}

	/** Returns the accepted target item types; empty for any. */
	public Collection<String> getTargetItems() {
		return targetItems;
	}

	/**
	 * Returns whether the item is of a source type but has no required link. Links name the type of the item they
	 * point to, so the context is not needed to look at the linked items.
	 */
	public boolean isViolatedBy(SpecItem item, ICheckContext context) {
		// An item of a source type with no links violates the rule, and an item outside the source
		// types never does. Relations are compared ignoring case, like types.
		return matches(item) && item.getLinks().stream()
				.noneMatch(link -> (relations.isEmpty()
						|| relations.stream().anyMatch(relation -> relation.equalsIgnoreCase(link.relation())))
						&& matchesType(targetItems, link.targetType(), link.targetTypeAbbreviation()));
	}

	/** Returns the message of a finding on an item that violates this rule. */
	public String buildFindingMessage(SpecItem item) {
		return "%s has no link of type %s to an item of type %s".formatted(item.getHumanReadableType(),
				describe(relations), describe(targetItems));
	}

	/** Returns the elements as "'a' or 'b'", or "any" for none. */
	private static String describe(Set<String> elements) {
		if (elements.isEmpty()) {
			return "any";
		}
		// For example, {a, b} gives "'a' or 'b'".
		return "'" + String.join("' or '", elements) + "'";
	}
}
