package org.conqat.lib.commons.uniformpath;

import java.util.List;

/** A {@link UniformPath} of type {@link EUniformPathType#CODE}: a source file or directory. */
public class CodeUniformPath extends UniformPath {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	CodeUniformPath(List<String> segments) {
		// Package-private so that every CODE path is an instance of this class, which
		// resolveToCodePath relies on when it casts.
		super(EUniformPathType.CODE, segments);
	}
}
