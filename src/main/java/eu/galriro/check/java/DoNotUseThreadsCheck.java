/*
 * Reports Java classes that extend Thread and, depending on three option fields, classes
 * implementing Runnable, interfaces extending Runnable, and `start` calls on Thread-typed
 * variables. execute first passes every class and interface entity to processClassEntity, which
 * reports at most one finding per type. Only when Thread::start is not allowed does it then pass
 * statements to processStatementEntity. Superclass and interface names are compared as plain text,
 * so both simple and fully qualified names match.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * Using threads is discouraged for Java EE containers.
 */
@Check(id = "cqse-do-not-use-threads", languages = ELanguage.JAVA, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE,
		ECheckParameter.TYPE_RESOLUTION })
public class DoNotUseThreadsCheck extends CheckImplementationBase {

	// Defaults to false, so start calls are reported unless the option is switched on; when true,
	// execute skips the whole statement pass.
	@CheckOption(name = "Using threads is forbidden for Java EE containers - Allow "
			+ "`Thread::start`", description = "If this is true, calls to `Thread::start` are "
					+ "allowed.")
	private boolean allowThreadStart = false;

	// Defaults to true, so a class implementing Runnable is reported only when this is switched
	// off.
	@CheckOption(name = "Using threads is forbidden for Java EE containers - Allow implements "
			+ "`Runnable`", description = "If this is true, classes are allowed "
					+ "to implement the `Runnable` interface.")
	private boolean allowImplementsRunnable = true;

	// Defaults to true; it is only consulted for interfaces, after the Thread superclass test has
	// failed.
	@CheckOption(name = "Using threads is forbidden for Java EE containers - Allow extends "
			+ "`Runnable`", description = "If this is true, interfaces are allowed "
					+ "to extend the `Runnable` interface.")
	private boolean allowExtendRunnable = true;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> astTopLevel = context.getAbstractSyntaxTree(getCodeViewOption());

		// The subtype filter keeps only class and interface entities, so other type kinds never
		// reach processClassEntity.
		for (ShallowEntity classEntity : ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(astTopLevel,
				Set.of(EShallowEntityType.TYPE), Set.of("class", "interface"))) {
			processClassEntity(classEntity);
		}

		if (!this.allowThreadStart) {
			for (ShallowEntity statementEntity : ShallowEntityTraversalUtils.listEntitiesOfTypes(astTopLevel,
					Set.of(EShallowEntityType.STATEMENT))) {
				processStatementEntity(statementEntity);
			}
		}
	}

	private void processClassEntity(ShallowEntity classEntity) {
		// The name is wrapped in backticks, e.g. `Worker`, and the branch that matches appends the
		// reason.
		String message = "`" + classEntity.getName() + "`";

		// CHECKSTYLE.OFF: BooleanExpressionComplexity
		if ("class".equals(classEntity.getSubtype()) && Set.of("java.lang.Thread", "Thread").contains(
				TokenStreamTextUtils.concatTokenTexts(LanguageFeatureParser.JAVA.getSuperclass(classEntity)))) {
			// The superclass tokens are concatenated first, so `extends java.lang.Thread` yields
			// the text java.lang.Thread and matches just like plain Thread.
			message += " should not inherit from `Thread`";
		} else if (!this.allowExtendRunnable && "interface".equals(classEntity.getSubtype()) && LanguageFeatureParser.JAVA
				.getExtendedInterfacesOfInterface(classEntity).stream()
				.anyMatch(c -> "java.lang.Runnable".equals(c) || "Runnable".equals(c))) {
			message += " should not inherit from `Runnable`";
		} else if (this.allowImplementsRunnable || !"class".equals(classEntity.getSubtype())
				|| !LanguageFeatureParser.JAVA.getImplementedInterfacesOfClass(classEntity).stream()
						.anyMatch(c -> "java.lang.Runnable".equals(c) || "Runnable".equals(c))) {
			// Reached when implementing Runnable is allowed, when the type is an interface, or
			// when the class lists no Runnable. Because of the branch order, a class that extends
			// Thread and also implements Runnable gets only the Thread finding.
			return;
		} else {
			message += " should not implement `Runnable`";
		}
		// CHECKSTYLE.ON: BooleanExpressionComplexity

		UnmodifiableList<IToken> headerTokens = classEntity.ownStartTokens();

		// The finding is anchored at the first identifier among the entity's own start tokens
		// rather than at the whole entity.
		buildFinding(message, buildLocation().forToken(headerTokens.get(
				TokenStreamUtils.firstTokenMatching(headerTokens, ETokenType.IDENTIFIER)))).createAndStore();

	}

	// Matches a token shape such as t . start ( with a variable, a dot, a member name and an
	// opening parenthesis.
	private static final ETokenType[] RECOGNITION_SEQUENCE = { ETokenType.IDENTIFIER, ETokenType.DOT,
			ETokenType.IDENTIFIER, ETokenType.LPAREN };

	/** The offset of the member name in {@link #RECOGNITION_SEQUENCE}. */
	private static final int MEMBER_NAME_OFFSET = 2;

	private void processStatementEntity(ShallowEntity statementEntity) throws CheckException {
		ScopedTypeLookup typeLookup = context.getTypeResolution(ECodeViewOption.FILTERED)
				.getTypeLookup(statementEntity);
		UnmodifiableList<IToken> entityTokens = statementEntity.ownStartTokens();

		// Only the statement's own start tokens are scanned, starting at index 0, and each
		// returned index marks where one such sequence begins.
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(entityTokens, 0, RECOGNITION_SEQUENCE);
		for (Integer idx : indices) {
			String variableName = entityTokens.get(idx).getText();
			// For `t.start(`, idx points at t and idx + 2 points at start.
			String methodName = entityTokens.get(idx + DoNotUseThreadsCheck.MEMBER_NAME_OFFSET).getText();

			// The variable must be known to the scoped lookup, and its type name without generic
			// parameters must end in Thread. For example, java.lang.Thread and WorkerThread both
			// match, while calls on names the lookup does not contain are ignored.
			if (methodName.equals("start") && typeLookup.containsVariable(variableName)
					&& typeLookup.getTypeInfo(variableName).getTypeNameWithoutGenericTypeParameter()
							.endsWith("Thread")) {
				buildFinding("Thread.start() should not be used", buildLocation().forEntityFirstLine(statementEntity))
						.createAndStore();
			}
		}
	}

	private static final String CHECK_NAME = "Using threads is forbidden for Java EE containers";
}
