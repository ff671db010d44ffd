package com.melnevo.index.architecture;

import jakarta.ws.rs.BadRequestException;

import java.util.HashSet;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for {@link ArchitectureInfo}. */
public final class ArchitectureInfoUtils {

	/**
	 * Throws so that even a reflective instantiation fails.
	 */
	private ArchitectureInfoUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Checks that the architecture is given, its components have unique names and its policies name only its
	 * components.
	 *
	 * @throws BadRequestException if not
	 */
	public static void validate(ArchitectureInfo architecture) throws BadRequestException {
		if (architecture == null) {
			throw new BadRequestException("No architecture given");
		}
		Set<String> names = new HashSet<>();
		for (ArchitectureInfo.ComponentInfo component : architecture.components()) {
			// Null, empty and repeated names are rejected. Set.add returns false for a repeat. The
			// comparison is case-sensitive.
			if (component.name() == null || component.name().isEmpty() || !names.add(component.name())) {
				throw new BadRequestException("Each component needs a unique name");
			}
		}
		// Runs after all names are collected, so a policy may name a component listed after it. A
		// null source or target never matches, because no null name gets into the set.
		for (ArchitectureInfo.PolicyInfo policy : architecture.policies()) {
			if (!names.contains(policy.source()) || !names.contains(policy.target())) {
				throw new BadRequestException("Policy from '" + policy.source() + "' to '" + policy.target()
						+ "' names an unknown component");
			}
		}
	}
}
