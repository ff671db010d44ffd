package com.melnevo.index.architecture.scope;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.index.shared.ArchitectureCreationModificationInfo;

/**
 * An architecture: its components, each with the patterns of the uniform paths of the code it maps, and the
 * policies that allow or deny dependencies between components.
 */
public class ArchitectureDefinition {

	/** The uniform path of the architecture file. */
	private final String uniformPath;

	/** The components. */
	private final List<Component> components = new ArrayList<>();

	/** The policies. */
	private final List<Policy> policies = new ArrayList<>();

	/** Who created the architecture and when, {@code null} if unknown. */
	private ArchitectureCreationModificationInfo creationAndModificationInfo;

	/** Constructor. */
	public ArchitectureDefinition(String uniformPath) {
		// Only the path is stored; components, policies and creation info are filled in afterwards
		// by the reader.
		this.uniformPath = uniformPath;
	}

	/** Returns the components. */
	public List<Component> getComponents() {
		// This is the live list, not a copy, so the reader adds components through it and callers
		// can change it.
		return components;
	}

	/** Returns the policies. */
	public List<Policy> getPolicies() {
		// This is the live list, not a copy. Reading order puts all allow policies before all deny
		// policies, whatever their order in the file.
		return policies;
	}

	/** Returns who created the architecture and when, {@code null} if unknown. */
	public ArchitectureCreationModificationInfo getCreationAndModificationInfo() {
		return creationAndModificationInfo;
	}

	/** Sets who created the architecture and when. */
	public void setCreationAndModificationInfo(ArchitectureCreationModificationInfo creationAndModificationInfo) {
		this.creationAndModificationInfo = creationAndModificationInfo;
	}

	/** A component with the regular expressions of the uniform paths of its code. */
	public record Component(String name, List<String> codeRegexes) {
	}

	/** A policy: whether the source component may depend on the target component. */
	public record Policy(String source, String target, boolean allowed) {
	}
}
