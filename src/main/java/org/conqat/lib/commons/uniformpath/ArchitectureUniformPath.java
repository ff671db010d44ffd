package org.conqat.lib.commons.uniformpath;

import java.util.List;

/**
 * A {@link UniformPath} of type {@link EUniformPathType#ARCHITECTURE}: an architecture file, a component in it, or a
 * code path mapped into a component.
 */
public class ArchitectureUniformPath extends UniformPath {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	ArchitectureUniformPath(List<String> segments) {
		// Package-private so that only UniformPath.of and codeRoot create it, which keeps the
		// class matching the ARCHITECTURE type.
		super(EUniformPathType.ARCHITECTURE, segments);
	}
}
