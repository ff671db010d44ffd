package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.List;

import org.conqat.engine.index.shared.BasicTokenElementInfo;

/** Utilities for the code scopes of a project. */
public final class CodeScopeUtils {

	/**
	 * Private so the utility class has no instances.
	 */
	private CodeScopeUtils() {
	}

	/** Returns the elements by their code scope; projects here have only the default code scope. */
	public static CodeScopeAware<List<BasicTokenElementInfo>> groupElementsByCodeScope(
			List<BasicTokenElementInfo> elements) {
		// The whole list goes under the default code scope.
		return CodeScopeAware.defaultCodeScopeWithValue(elements);
	}
}
