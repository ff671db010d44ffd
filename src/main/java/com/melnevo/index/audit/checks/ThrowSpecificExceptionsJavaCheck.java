/*
 * Scans every statement entity of the syntax tree, keeps those whose own tokens start with throw
 * followed by new, rebuilds the possibly qualified class name from the tokens after them, and lets
 * the Java language feature parser decide whether that name is generic; each match gives one
 * finding on the statement's first line.
 */
package com.melnevo.index.audit.checks;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * Reports {@code throw new X(…)} statements whose exception class {@code X} is too general ({@code Exception},
 * {@code RuntimeException}, {@code Throwable}, {@code Error}, also fully qualified): code should throw specific
 * exceptions. The audit counts the files with such throws with it.
 */
@Check(id = "cqse-throw-specific-exceptions-java", name = "Throw of high-level exception",
		groupName = "Exception Handling", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ThrowSpecificExceptionsJavaCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT)) {
			List<IToken> tokens = statement.ownStartTokens();
			// Statements such as throw e or throw wrap(e) are skipped, since the second token must
			// be new.
			if (!TokenStreamUtils.startsWith(tokens, ETokenType.THROW, ETokenType.NEW)) {
				continue;
			}
			StringBuilder className = new StringBuilder();
			// Starting at index 2 skips throw and new; collection stops at the first token that is
			// neither identifier nor dot, e.g. throw new java.lang.Exception("x") yields
			// "java.lang.Exception" at the left parenthesis.
			for (IToken token : tokens.subList(2, tokens.size())) {
				if (token.getType() != ETokenType.IDENTIFIER && token.getType() != ETokenType.DOT) {
					break;
				}
				className.append(token.getText());
			}
			if (LanguageFeatureParser.JAVA.isGenericExceptionClass(className.toString())) {
				buildFinding("Throw of high-level exception `" + className + "`",
						buildLocation().forEntityFirstLine(statement)).createAndStore();
			}
		}
	}
}
