package eu.galriro.check.wia.parsable.rule;

import eu.galriro.check.framework.core.CheckException;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * A rule {@code <itemTypes> -> <values>} that gives items of some types a set of values (e.g. field names). Both
 * parts are '|' separated lists; the item types {@code ANY} stand for all types.
 */
public class TypedSetRule<T> extends ParsableRule {

	/** The placeholder for all item types. */
	private static final String ANY_TYPE = "ANY";

	/** The values of the rule. */
	public final Set<T> values;

	/**
	 * An empty itemTypes set means the rule applies to all types. The values are wrapped
	 * read-only, and the parser keeps no reference to the set it passes in.
	 */
	private TypedSetRule(Set<String> itemTypes, Set<T> values) {
		super(itemTypes);
		this.values = Collections.unmodifiableSet(values);
	}

	@Override
	public boolean equals(Object other) {
		// The type argument is not compared, so two rules are equal whenever their item types and
		// their parsed values are equal.
		return other instanceof TypedSetRule<?> rule && itemTypes.equals(rule.itemTypes) && values.equals(rule.values);
	}

	@Override
	public int hashCode() {
		return Objects.hash(itemTypes, values);
	}

	@Override
	public String toString() {
		return itemTypes + " -> " + values;
	}

	/** Parses {@link TypedSetRule}s, with a value parser that turns each value's text into a value. */
	public static class Parser<T> extends RuleParser<TypedSetRule<T>> {

		/** The separator of item types and values. */
		private static final String SEPARATOR = "->";

		/** Parses one value. */
		private Function<String, ? extends T> valueParser;

		/** Sets the value parser and returns this parser. */
		public Parser<T> withValueParser(Function<String, ? extends T> valueParser) {
			this.valueParser = valueParser;
			return this;
		}

		@Override
		public TypedSetRule<T> parse(String rawRule) throws CheckException {
			// withValueParser must have been called first; otherwise this throws
			// NullPointerException, not CheckException.
			Objects.requireNonNull(valueParser, "No value parser set");
			// Only the first "->" splits the rule, so any later "->" stays part of the values
			// text.
			int separator = rawRule.indexOf(SEPARATOR);
			if (separator < 0) {
				throw new CheckException("Rule '" + rawRule + "' does not have the form <itemTypes> " + SEPARATOR
						+ " <values>");
			}
			Set<String> itemTypes = splitList(rawRule.substring(0, separator));
			Set<String> rawValues = splitList(rawRule.substring(separator + SEPARATOR.length()));
			// Each side must yield at least one entry.
			if (itemTypes.isEmpty() || rawValues.isEmpty()) {
				throw new CheckException("Rule '" + rawRule + "' lacks item types or values");
			}
			// ANY anywhere in the list wins: the other listed types are dropped and the empty set
			// stands for all types. This needs splitList to return a modifiable set.
			if (itemTypes.contains(ANY_TYPE)) {
				itemTypes.clear();
			}
			Set<T> values = new LinkedHashSet<>();
			// Values that parse to equal results collapse into one, and the first-seen order is
			// kept. Exceptions from the value parser propagate unchanged.
			rawValues.forEach(value -> values.add(valueParser.apply(value)));
			return new TypedSetRule<>(itemTypes, values);
		}
	}
}
