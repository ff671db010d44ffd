package com.melnevo.core.analysis.configuration.model;

import org.conqat.engine.index.shared.CodeScopeName;

/**
 * A value of type {@code T} per code scope of a project; each code scope is analysed with its own analysis profile.
 *
 * @param <T> the type of the values
 */
public class CodeScopeAware<T> {

	/** The code scope of a project that does not divide its code into scopes. */
	public static final CodeScopeName DEFAULT_CODE_SCOPE = new CodeScopeName("Default");
}
