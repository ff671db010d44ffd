package eu.galriro.check.framework.shallowparser;

import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Names of entity subtypes that several shallow parsers share. */
public final class SubTypeNames {

	/** Subtypes of the branches of conditional statements. */
	public static final Set<String> IF_CONDITION_SUB_TYPE_NAMES = Set.of("if", "else if", "elseif", "else");

	/** Subtypes of loop statements. */
	public static final Set<String> LOOP_SUB_TYPE_NAMES = Set.of("for", "while", "do");

	/**
	 * Throws, so that even reflective instantiation fails; only the constants are meant to be
	 * used.
	 */
	private SubTypeNames() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
