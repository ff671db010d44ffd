package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

/**
 * Variable declaration and usage should be close to each other.
 * <p>
 * This check reports local variable declarations where a {@code return} or {@code throw}
 * statement of the same scope comes before the first usage of the variable, i.e. the
 * declaration could be moved closer to the code that uses it. Unused variables and
 * declarations matching a thread initialization pattern are not reported.
 */
@Check(id = "java:S1941", languages = ELanguage.JAVA, //
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class VariableDeclarationScopeCheck extends CheckImplementationBase {

	/** Subtypes of statements whose children are analyzed as nested blocks */
	private static final Set<String> COMPOUND_STATEMENT_SUBTYPES = Set.of("if", "else if", "else", "for", "while",
			"do", "try", "catch", "finally", "switch", "synchronized", "lambda", "block");

	/** Subtypes of entities whose return or throw statements do not leave the enclosing scope */
	private static final Set<String> SCOPE_BOUNDARY_SUBTYPES = Set.of("lambda", "anonymous class");

	/** The index of the token pattern group holding the matched identifier */
	private static final int MATCH_GROUP = 0;

	/**
	 * A pattern to identify potential usages of local variables, i.e. identifiers that are not
	 * preceded by a {@link ETokenType#DOT}.
	 */
	private static final TokenPattern POTENTIAL_USAGE_PATTERN = TokenPattern.of()
			.notPrecededBy(ETokenType.DOT)
			.sequence(ETokenType.IDENTIFIER)
			.group(MATCH_GROUP);

	/**
	 * Matches declarations starting with the type {@code Thread} or {@code java.lang.Thread}
	 * that contain a later call to {@code start}, e.g.
	 *
	 * <pre>
	 * Thread t = Thread.ofVirtual().start(task);
	 * </pre>
	 */
	private static final TokenPattern THREAD_INITIALIZATION_PATTERN = TokenPattern.of()
			.alternative(
					TokenPattern.of()
							.tokenTypeAndText(ETokenType.IDENTIFIER, "java")
							.sequence(ETokenType.DOT)
							.tokenTypeAndText(ETokenType.IDENTIFIER, "lang")
							.sequence(ETokenType.DOT)
							.tokenTypeAndText(ETokenType.IDENTIFIER, "Thread"),
					TokenPattern.of().tokenTypeAndText(ETokenType.IDENTIFIER, "Thread"))
			.skipTo(TokenPattern.of()
					.sequence(ETokenType.DOT)
					.tokenTypeAndText(ETokenType.IDENTIFIER, "start"))
			.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false);

	@Override
	public void execute() throws CheckException {
		var methods = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.METHOD);

		// A method's children are its top-level statements, which form the outermost block.
		methods.forEach((method) -> analyzeBlock(method.getChildren()));
	}

    private void analyzeBlock(List<ShallowEntity> statements) {
        if (statements.isEmpty()) {
            return;
        }

        // Every statement is visited, so both declarations and nested blocks at any position are
        // covered.
        IntStream.range(0, statements.size()).forEach(i -> analyzeMovingWindow(statements, i));
    }

    private void analyzeMovingWindow(List<ShallowEntity> statements, int i) {
        ShallowEntity currentStatement = statements.get(i);
        if (currentStatement.getType() == EShallowEntityType.STATEMENT
                && "local variable".equals(currentStatement.getSubtype())) {
            // Only statements after the declaration in the same block are searched for usages and
            // breaking statements.
            processVariableDeclaration(currentStatement, statements.subList(i + 1, statements.size()));
        }
        // Recursion lets declarations in nested blocks be judged against the rest of their own
        // block.
        if (COMPOUND_STATEMENT_SUBTYPES.contains(currentStatement.getSubtype())) {
            analyzeBlock(currentStatement.getChildren());
        }
    }

    private void processVariableDeclaration(ShallowEntity declaration, List<ShallowEntity> subsequentStatements) {
        // A declaration with several names, e.g. `int a, b;`, yields at most one finding: the
        // first violating name.
        LanguageFeatureParser.JAVA.getVariableNamesFromTokens(declaration.ownStartTokens()) //
                .stream() //
                .map(IToken::getText) //
                .filter(variableName -> isViolation(declaration, variableName, subsequentStatements)) //
                .findFirst() //
                .ifPresent(violatedVariableName -> reportFinding(declaration, violatedVariableName));
    }

    private static boolean isThreadBuilderPattern(ShallowEntity declaration) {
        // ownTokens comes as several token lists, which are flattened so the pattern can run over
        // one sequence.
        List<IToken> tokens = declaration.ownTokens().stream().flatMap(Collection::stream).collect(Collectors.toList());
        return THREAD_INITIALIZATION_PATTERN.matchAtStartOf(tokens) != null;
    }

    private static boolean isViolation(ShallowEntity declaration, String variableName, List<ShallowEntity> statements) {
        // This is the line of the usage's scope root, not of the usage itself. A usage deep inside
        // an `if` counts at the `if`'s start line.
        OptionalInt earliestUsageLine = findFirstMatchingLineOfScope(declaration.getParent(), statements,
                entity -> isVariableUsedIn(entity, variableName));

        // ignore unused variables and declarations matching the thread initialization pattern
        if (earliestUsageLine.isEmpty() || isThreadBuilderPattern(declaration)) {
            return false;
        }

        ShallowEntity parent = declaration.getParent();
        OptionalInt earliestBreakingLine = findFirstMatchingLineOfScope(parent, statements,
                entity -> isBreakingStatement(entity) && !isNestedInScopeBoundary(entity, parent));

        if (earliestBreakingLine.isEmpty()) {
            return false;
        }

        // The comparison is strict, so a break and a usage mapped to the same scope root are not a
        // violation. E.g. declaration on line 10, `if (x) return;` on line 12, first usage on line
        // 15: 12 < 15 is reported.
        return earliestBreakingLine.getAsInt() < earliestUsageLine.getAsInt();
    }

    private static boolean isVariableUsedIn(ShallowEntity entity, String variableName) {
        // Only the entity's own start tokens are scanned; nested children are visited separately
        // by getAllEntities. An identifier after a dot, such as the member in `obj.name`, is not
        // counted as a usage.
        return POTENTIAL_USAGE_PATTERN.findNonOverlappingMatches(entity.ownStartTokens()).stream()
                .anyMatch(match -> match.groupString(MATCH_GROUP).equals(variableName));
    }

    private static OptionalInt findFirstMatchingLineOfScope(@Nullable ShallowEntity parent, List<ShallowEntity> statements,
                                                            Predicate<ShallowEntity> predicate) {
        // The predicate runs on every entity nested in the statements, but the line reported is
        // that of the entity's root within the parent's block.
        return ShallowEntityTraversalUtils.getAllEntities(statements).stream().filter(predicate)
                .map(entity -> getEffectiveScopeRoot(entity, parent)).mapToInt(ShallowEntity::getStartLine).findFirst();
    }

	/**
	 * Finds the ancestor entity of a given entity which is an immediate child of the given parent.
	 * If the found ancestor is a <code>catch</code> or <code>finally</code> block, the corresponding <code>try</code> block is returned instead.
	 * This ensures that statements in different <code>catch</code> or <code>finally</code> blocks
	 * belong to the same lexical scope as defined by the <code>try</code> block.
	 *
	 * @param entity
	 * 		The entity to start searching from.
	 * @param parent
	 * 		The parent entity where the search stops.
	 *
	 * @return The ancestor entity (or corresponding <code>try</code> block for catch/finally) that is a direct child of the parent.
	 */
	private static ShallowEntity getEffectiveScopeRoot(ShallowEntity entity, @Nullable ShallowEntity parent) {
		var ancestor = entity;

		// With a null parent this climbs to the topmost ancestor.
		while (ancestor.getParent() != null && !(Objects.equals(parent, ancestor.getParent()))) {
			ancestor = ancestor.getParent();
		}

		// A catch or finally belongs to the same scope as its try, so a usage in a catch and a
		// return in the try share one start line.
		if (ancestor.getSubtype().equals("catch") || ancestor.getSubtype().equals("finally")) {
			// Look for the previous try
			ShallowEntity sibling = ancestor;
			// If no preceding try sibling exists, the catch or finally ancestor itself is
			// returned.
			while (sibling != null) {
				if (sibling.getSubtype().equals("try")) {
					return sibling;
				}
				sibling = ShallowEntityTraversalUtils.getPreviousSiblingEntity(sibling);
			}
		}

		return ancestor;
	}

    private static boolean isBreakingStatement(ShallowEntity statement) {
        boolean isStatement = statement.getType() == EShallowEntityType.STATEMENT;
        // return and throw are only recognized as simple statements, by their entity name.
        boolean isSimpleStatement = isStatement && "simple statement".equals(statement.getSubtype());

        if (isSimpleStatement) {
            String name = statement.getName();
            return "return".equals(name) || "throw".equals(name);
        }
        return false;
    }

    private static boolean isNestedInScopeBoundary(ShallowEntity entity, @Nullable ShallowEntity parent) {
        ShallowEntity current = entity.getParent();
        // Only entities strictly between the statement and the declaration's parent are checked
        // for a scope boundary.
        while (current != null && !current.equals(parent)) {
            if (SCOPE_BOUNDARY_SUBTYPES.contains(current.getSubtype())) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

	private void reportFinding(ShallowEntity declaration, String variableName) {
		String message = "Move the declaration of \"" + variableName + "\" closer to the code that uses it";
		buildFinding(message, buildLocation().forEntity(declaration)).createAndStore();
	}
}
