/*
 * Decides whether a caught exception gets a finding by looking its name up in a configurable set,
 * which by default holds a fixed list of runtime and argument exceptions. The override answers,
 * for each exception name and try/catch entity it is given, whether a finding is due; the entity
 * itself is not consulted.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.CatchUnwantedExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.Nullable;

@Check(id = "cqse-cs-catch-unwanted-exception", parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE,
		languages = ELanguage.CS)
public class CsCatchUnwantedExceptionCheck extends CatchUnwantedExceptionCheckBase {

	/** The constant identifying the check option */
	public static final String CHECK_OPTION_NAME =
			"Unwanted catch of exception (C#): Exception names";

	/**
	 * Default names; the option field builds its own HashSet from them, so changing the option's
	 * set leaves this constant as it is.
	 */
	private static final UnmodifiableSet<String> SHOULD_NOT_BE_CAUGHT_EXCEPTION_NAMES =
			CollectionUtils.asUnmodifiable(CollectionUtils.asHashSet(
					"NullReferenceException",
					"StackOverflowException",
					"OutOfMemoryException", "ThreadAbortException",
					"ExecutionEngineException", "IndexOutOfRangeException",
					"AccessViolationException", "DivideByZeroException",
					"InvalidCastException", "ArithmeticException",
					"TypeInitializationException", "ArgumentException"));

	/** The exception names for which a finding is generated */
	@CheckOption(name = CHECK_OPTION_NAME, description = "List of exception names for which a "
			+ "finding is generated.")
	private Set<String> exceptionNames = new HashSet<>(SHOULD_NOT_BE_CAUGHT_EXCEPTION_NAMES);

	@Override
	protected boolean createFindingForException(@Nullable String exceptionName, ShallowEntity tryCatchEntity) {
		// A null name never yields a finding; matching is exact and case-sensitive, so a qualified
		// name such as System.NullReferenceException does not match the plain entry.
		return exceptionName != null && exceptionNames.contains(exceptionName);
	}

}
