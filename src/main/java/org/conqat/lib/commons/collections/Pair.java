package org.conqat.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A pair of two values. Equality, hashing and ordering are those of {@link ImmutablePair}. In JSON it is an object
 * with the properties {@code first} and {@code second}.
 */
public class Pair<S, T> extends ImmutablePair<S, T> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public Pair(@JsonProperty("first") S first, @JsonProperty("second") T second) {
		// Jackson calls this with the properties first and second. No further state exists, so
		// equality stays that of ImmutablePair.
		super(first, second);
	}

	/** Creates a pair of the given values. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}
}
