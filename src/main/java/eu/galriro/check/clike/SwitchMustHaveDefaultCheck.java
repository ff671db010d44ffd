package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * Reports switch statements that have no default case.
 */
@Check(id = "cqse-switch-must-have-default", languages = {ELanguage.JAVA, ELanguage.CS, ELanguage.XTEND, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.JAVASCRIPT,
		ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP}, // 
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class SwitchMustHaveDefaultCheck extends CheckImplementationBase {

	private static final String FINDINGS_MESSAGE = "`switch` statements should have a `default` case";

	private static final String IGNORE_MISSING_DEFAULT_CASE_CHECK_NAME = "Ignore missing default cases in switch statements over enums";
	private static final String IGNORE_MISSING_DEFAULT_CASE_CHECK_DESCRIPTION = "If enabled, switches over enums and without default cases don't get findings. It also implies that some valid MISRA findings will not be reported.";

	@CheckOption(name = IGNORE_MISSING_DEFAULT_CASE_CHECK_NAME, description = IGNORE_MISSING_DEFAULT_CASE_CHECK_DESCRIPTION)
	private boolean ignoreMissingDefaultCase = false;

	@Override
	public void execute() throws CheckException {

		// The filters run before processEntity, so the pattern-matching test is made only for
		// switches that already lack a default.
		ShallowEntityTraversalUtils.getAllEntities(context.getAbstractSyntaxTree(getCodeViewOption())).stream() //
				.filter(SwitchMustHaveDefaultCheck::isSwitch) //
				.filter(SwitchMustHaveDefaultCheck::hasNoDefault) //
				.filter(Predicate.not(this::isPatternMatchingSwitch)) //
				.forEach(this::processEntity);
	}

	/**
	 * @return true if <code>shallowEntity</code> is a switch.
	 */
	private static boolean isSwitch(ShallowEntity shallowEntity) {
		return "switch".equals(shallowEntity.getSubtype());
	}

	/**
	 * @return true if <code>shallowEntity</code> has no default case as child.
	 */
	private static boolean hasNoDefault(ShallowEntity shallowEntity) {
		UnmodifiableList<ShallowEntity> children = shallowEntity.getChildren();
		// Only direct children count. A default inside a nested switch does not satisfy the outer
		// one.
		return children.stream().noneMatch(child -> "default".equals(child.getSubtype()));
	}

	/**
	 * @return true if <code>shallowEntity</code> is a Java switch used for
	 *         pattern matching.
	 */
	private boolean isPatternMatchingSwitch(ShallowEntity shallowEntity) {

		// Pattern-matching switches are recognised only for Java. In other languages every switch
		// without a default goes on to processEntity.
		if (context.getLanguage() != ELanguage.JAVA) {
			return false;
		}

		List<ShallowEntity> children = shallowEntity.getChildrenOfType(EShallowEntityType.META);
		return children.stream().anyMatch(SwitchMustHaveDefaultCheck::isPatternMatchingCase);
	}

	/**
	 * @return true if <code>entity</code> is a case label with a pattern
	 */
	private static boolean isPatternMatchingCase(ShallowEntity entity) {
		// Other META children, such as default labels, never make the switch a pattern switch.
		if (!"case".equals(entity.getSubtype())) {
			return false;
		}
		List<IToken> tokens = entity.ownStartTokens();

		// case null, default ->
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CASE, ETokenType.NULL_LITERAL)) {
			return true;
		}

		// case type variable ->
		if (TokenStreamUtils.containsSequence(tokens,
				// recommended way of declaring a pattern
				ETokenType.IDENTIFIER, ETokenType.IDENTIFIER
		)) {
			return true;
		}

		// case type(variable) ->
		return TokenStreamUtils.containsSequence(tokens,
				// idiomatic way of declaring a pattern
				ETokenType.IDENTIFIER, ETokenType.LPAREN);
	}

	/**
	 * Reports a finding for the switch unless it is a switch over an enum for
	 * which a default case is not required.
	 */
	private void processEntity(ShallowEntity entity) {
		// Only the first case label decides whether the switch is treated as an enum switch.
		Optional<ShallowEntity> firstCase = entity.getChildren().stream().filter(entityChild -> {
			return entityChild.getSubtype().equals("case");
		}).findFirst();

		// A switch with no case labels at all is never reported, even without a default.
		if (firstCase.isEmpty()) {
			return;
		}

		// In C++ enum switches are always exempt, and the option extends this to every language.
		boolean defaultClauseNotRequiredForEnums = context.getLanguage() == ELanguage.CPP
				|| context.getLanguage() == ELanguage.CPP_MS_CLI || ignoreMissingDefaultCase;

		// Any first label starting with an identifier counts. `case RED:` and `case Color.RED:`
		// qualify, and `case 1:` does not.
		boolean isEnumSwitch = TokenStreamUtils.startsWith(firstCase.get().ownStartTokens(), ETokenType.CASE,
				ETokenType.IDENTIFIER);

		if (defaultClauseNotRequiredForEnums && isEnumSwitch) {
			return;
		}

		buildFinding(FINDINGS_MESSAGE, buildLocation().forEntity(entity)).createAndStore();
	}

}
