package com.melnevo.core.analysis.configuration.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.conqat.engine.index.shared.CodeScopeName;

/**
 * A value of type {@code T} per code scope of a project; each code scope is analysed with its own analysis profile.
 *
 * @param <T> the type of the values
 */
public class CodeScopeAware<T> {

	/** The code scope of a project that does not divide its code into scopes. */
	public static final CodeScopeName DEFAULT_CODE_SCOPE = new CodeScopeName("Default");

	/** The values by code scope. */
	private final Map<CodeScopeName, T> values = new HashMap<>();

	/** Returns the value for the default code scope only. */
	public static <T> CodeScopeAware<T> defaultCodeScopeWithValue(T value) {
		CodeScopeAware<T> codeScopeAware = new CodeScopeAware<>();
		// Only the default scope gets the value, so getValue for any other scope returns null.
		codeScopeAware.values.put(DEFAULT_CODE_SCOPE, value);
		return codeScopeAware;
	}

	/** Returns the value of the code scope, {@code null} if it has none. */
	public T getValue(CodeScopeName codeScopeName) {
		// Null is returned both for a scope without a value and for a scope stored with null.
		return values.get(codeScopeName);
	}

	/** Returns the values that the function maps these values to, by the same code scopes. */
	public <R> CodeScopeAware<R> map(Function<? super T, ? extends R> function) {
		CodeScopeAware<R> mapped = new CodeScopeAware<>();
		// The function runs once per scope, and every scope is kept even if the function returns
		// null. Values are held in a HashMap, so the order of the calls is unspecified.
		values.forEach((codeScopeName, value) -> mapped.values.put(codeScopeName, function.apply(value)));
		return mapped;
	}
}
