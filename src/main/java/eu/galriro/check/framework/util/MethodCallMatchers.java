package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.List;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaMethodCallMatcher.MethodCall;

/** Several {@link JavaMethodCallMatcher}s used together, e.g. one per test framework with its own tag. */
public class MethodCallMatchers {

	/** The matchers. */
	private final List<JavaMethodCallMatcher> matchers;

	/** Constructor. */
	private MethodCallMatchers(List<JavaMethodCallMatcher> matchers) {
		this.matchers = matchers;
	}

	/** Combines the matchers. */
	public static MethodCallMatchers combine(JavaMethodCallMatcher... matchers) {
		// List.of copies the matchers into an unmodifiable list and rejects null elements with a
		// NullPointerException.
		return new MethodCallMatchers(List.of(matchers));
	}

	/**
	 * Returns the calls that the matchers find in the file of the context, matcher by matcher; a call that several
	 * matchers match is returned once per matcher (with that matcher's tag).
	 */
	public List<MethodCall> find(ICheckContext context, JavaImportSensitiveTypeResolver typeResolver)
			throws CheckException {
		List<MethodCall> calls = new ArrayList<>();
		// The result is ordered by matcher first, and by position only within each matcher's
		// calls. Duplicates across matchers are kept.
		for (JavaMethodCallMatcher matcher : matchers) {
			calls.addAll(matcher.find(context, typeResolver));
		}
		return calls;
	}
}
