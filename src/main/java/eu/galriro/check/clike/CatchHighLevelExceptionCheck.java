/*
 * Reports catch clauses for Java and C# that catch a generic exception class, or no named class at
 * all, by overriding two hooks: one decides from the class name whether to report, the other words
 * the message. A null class name counts as an anonymous catch and is always reported.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

/**
 * Detect catching of high level exceptions in languages such as Java and C#
 */
@Check(id = "cqse-catch-high-level-exception", languages = { ELanguage.JAVA,
		ELanguage.CS }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CatchHighLevelExceptionCheck extends CatchExceptionCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(@Nullable String className) {
		if (className == null) {
			return "Catch clause catches anonymous exception";
		}

		return "Catch clause catches generic exception `" + className + "`";
	}

	/** {@inheritDoc} */
	@Override
	protected boolean createFindingForException(@Nullable String className, ShallowEntity entity) {
		// Null is handled before the switch, so the language checks below only ever see named
		// exceptions.
		if (className == null) {
			return true;
		}

		boolean genericExceptionClass;

		switch (context.getLanguage()) {
		case JAVA:
			genericExceptionClass = LanguageFeatureParser.JAVA.isGenericExceptionClass(className);
			break;
		case CS:
			// In C#, a generic class is accepted when a `when` filter appears in the clause's
			// start tokens, so `catch (Exception e) when (e is IOException)` gives no finding.
			genericExceptionClass = LanguageFeatureParser.CS.isGenericExceptionClass(className)
					&& !TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.WHEN);
			break;
		default:
			CCSMAssert.fail("Expected only Java or C# as input language");
			// This assignment keeps the variable definitely assigned for the compiler after the
			// assertion call.
			genericExceptionClass = false;
			break;
		}

		return genericExceptionClass;
	}

}
