package eu.galriro.check.wia.parsable.rule;

import com.melnevo.wia.SpecItem;

import eu.galriro.check.framework.core.CheckException;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * A rule of a work item check, parsed from its text in a check option, that applies to items of some types. Types
 * are given by their readable name or abbreviation, compared ignoring case; no types means items of any type.
 */
public abstract class ParsableRule {

	/** The item types (names or abbreviations) the rule applies to; empty for any type. */
	protected final Set<String> itemTypes;

	/** Constructor. */
	protected ParsableRule(Set<String> itemTypes) {
		// A view, not a copy, so later changes to the passed set would show through.
		this.itemTypes = Collections.unmodifiableSet(itemTypes);
	}

	/** Returns whether the rule applies to the item, i.e. to its type. */
	public boolean matches(SpecItem item) {
		return matchesType(itemTypes, item.getHumanReadableType(), item.getTypeAbbreviation());
	}

	/** Returns whether the types are empty or contain the given type name or abbreviation (ignoring case). */
	protected static boolean matchesType(Set<String> types, String typeName, String typeAbbreviation) {
		// A null type name or abbreviation never matches a non-empty set, because
		// equalsIgnoreCase(null) is false.
		return types.isEmpty() || types.stream()
				.anyMatch(type -> type.equalsIgnoreCase(typeName) || type.equalsIgnoreCase(typeAbbreviation));
	}

	/** Splits a '|' separated list into its stripped, non-empty elements. */
	protected static Set<String> splitList(String list) {
		Set<String> elements = new LinkedHashSet<>();
		// split takes a regular expression, so the bar is escaped. For example, " A | |b " gives
		// [A, b] in order, an empty string gives an empty set, and repeated elements are kept
		// once.
		Arrays.stream(list.split("\\|")).map(String::strip).filter(element -> !element.isEmpty())
				.forEach(elements::add);
		return elements;
	}

	/** Parses rules of one kind from their text. */
	public abstract static class RuleParser<R extends ParsableRule> {

		/** Value parser that takes a rule's values as the text they are written as. */
		public static final Function<String, String> TO_STRING = Function.identity();

		/**
		 * Parses a rule.
		 *
		 * @throws CheckException
		 *             if the text is no valid rule
		 */
		public abstract R parse(String rawRule) throws CheckException;
	}
}
