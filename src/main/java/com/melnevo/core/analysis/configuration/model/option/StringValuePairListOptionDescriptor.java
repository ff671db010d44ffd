package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.PairList;

/**
 * Options whose value is a list of string pairs, stored like a list option with entries of the form
 * {@code first -> second}.
 */
public class StringValuePairListOptionDescriptor {

	/** Separates the two strings of one entry. */
	private static final String PAIR_SEPARATOR = "->";

	/** Parses the stored value into its pairs, in order. Each entry is split at its first {@code ->}. */
	public static PairList<String, String> parseFromString(String value) throws ProjectConfigurationException {
		PairList<String, String> pairs = new PairList<>();
		for (String entry : CollectionOptionDescriptorBase.parseStringToListOfStrings(value)) {
			// Only the first arrow splits: "a -> b -> c" gives ("a", "b -> c"), and "a ->" gives
			// ("a", "").
			int separatorIndex = entry.indexOf(PAIR_SEPARATOR);
			if (separatorIndex < 0) {
				// One entry without an arrow fails the whole value.
				throw new ProjectConfigurationException(
						"Invalid entry '%s': expected the form 'first %s second'.".formatted(entry, PAIR_SEPARATOR));
			}
			pairs.add(entry.substring(0, separatorIndex).trim(),
					entry.substring(separatorIndex + PAIR_SEPARATOR.length()).trim());
		}
		return pairs;
	}

	/** Returns the stored form of the pairs, one {@code first -> second} entry per line; the inverse of parsing. */
	public static String getValueAsString(PairList<String, String> pairs) {
		// Parsing gives back the same pairs only while no string holds a comma or line break and
		// no first string holds "->". No pairs give an empty string.
		return pairs.stream().map(pair -> pair.getFirst() + " " + PAIR_SEPARATOR + " " + pair.getSecond())
				.collect(Collectors.joining("\n"));
	}
}
