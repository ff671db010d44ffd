package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;
import java.util.Set;

/**
 * Detects unnecessary parameterless super constructor calls in Java constructors.
 * <p>
 * The Java compiler implicitly inserts a call to the default (parameterless) super constructor
 * if no explicit super call is present. Therefore, writing {@code super();} as the first statement
 * is redundant and can be safely removed.
 */
@Check(id = "cqse-unnecessary-super-constructor-call", languages = ELanguage.JAVA, //
parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class UnnecessarySuperConstructorCallCheck extends CheckImplementationBase {

	/**
	 * Token pattern for a parameterless super constructor call: {@code super ( ) ;}
	 *
	 * This matches exactly {@code super();} without any arguments.
	 */
	private static final TokenPattern PARAMETERLESS_SUPER_CONSTRUCTOR_CALL = TokenPattern.of().sequence(ETokenType.SUPER,
			ETokenType.LPAREN, ETokenType.RPAREN, ETokenType.SEMICOLON);

	@Override
	public void execute() throws CheckException {
		// Constructors appear as METHOD entities with subtype "constructor".
		ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				context.<ShallowEntity> getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.METHOD), Set.of("constructor"))
				.forEach(this::processConstructor);
	}

	/**
	 * Processes a constructor entity and checks whether it contains an unnecessary super call
	 * as the first statement.
	 */
    private void processConstructor(ShallowEntity constructor) {
        // Non-statement children are skipped and only the first statement is inspected. An
        // explicit super call placed later is not considered.
        constructor.getChildren().stream().filter(child -> child.getType() == EShallowEntityType.STATEMENT).findFirst()
                .ifPresent(this::flagIfParameterlessSuperCall);
    }

	/**
	 * Creates a finding if the given statement is exactly a parameterless super constructor call.
	 */
    private void flagIfParameterlessSuperCall(ShallowEntity statement) {
        // matchFully needs the whole token list to be exactly `super ( ) ;`, so `super(x);` or
        // `this();` never match. A null result means no match.
        if (PARAMETERLESS_SUPER_CONSTRUCTOR_CALL.matchFully(statement.includedTokens()) != null) {
            buildFinding("Unnecessary parameterless super constructor call", buildLocation().forEntity(statement))
                    .createAndStore();
        }
    }
}
