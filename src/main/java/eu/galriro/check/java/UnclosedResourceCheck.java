package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Set;

import org.intellij.lang.annotations.Language;

/**
 * Checks for methods that open resources but may leak them due to exceptions.
 * <p>
 * A resource is considered "leaked" if it is opened in a {@code try} block
 * (not <code>try-with-resources</code>) but the {@code try} block does not have a {@code finally}
 * block.
 * By default, this check considers the following resources:
 * <ul>
 *   <li>instances of classes:</li>
 *   <ul>
 *     <li>ending with "Reader"</li>
 *     <li>ending with "Writer"</li>
 *     <li>ending with "Stream"</li>
 *     <li>ending with "Connection"</li>
 *     <li>ending with "Socket"</li>
 *     <li>ending with "Channel"</li>
 *     <li>ending with "Scanner"</li>
 *   </ul>
 * </ul>
 */
@Check(
        id = "cqse-java-unclosed-resource",
        languages = ELanguage.JAVA,
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE
)
public class UnclosedResourceCheck extends CheckImplementationBase {

    // @formatter:off
    @CheckOption(
            name = "Unclosed Resource: Resource type pattern",
            description = """
            Regular expression used to find resources that require explicit closing.
            The check searches for `new <TypeName>(...)` patterns where `<TypeName>` matches this regex.
            """
    )
    @Language("RegExp")
    private String resourceTypeRegex = ".*?(Reader|Writer|Stream|Connection|Socket|Channel|Scanner)$";
    // @formatter:on

    private static final TokenPattern TRY_WITH_RESOURCES_PATTERN = TokenPattern.of().sequence(ETokenType.TRY,
            ETokenType.LPAREN);

    /**
     * Stays null until initialize runs, because it is built from the configurable
     * resourceTypeRegex.
     */
    private TokenPattern resourceCreationPattern;

    @Override
    public void initialize() throws CheckException {
        super.initialize();

        // Built here rather than as a constant because the type regex is an option. It matches
        // `new <Type>(`, e.g. `new FileReader(` with the default regex.
        resourceCreationPattern = TokenPattern.of()
                .sequence(ETokenType.NEW, TokenPattern.of().regex(resourceTypeRegex), ETokenType.LPAREN);
    }

    @Override
    public void execute() throws CheckException {
        List<ShallowEntity> tryStatements = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
                context.getAbstractSyntaxTree(getCodeViewOption()), Set.of(EShallowEntityType.STATEMENT),
                Set.of("try"));

        for (ShallowEntity tryStatement : tryStatements) {
            processTryStatement(tryStatement);
        }
    }

    private void processTryStatement(ShallowEntity tryStatement) {
        // A try-with-resources is skipped before the more costly token search over the whole body.
        if (isTryWithResources(tryStatement)) {
            return;
        }

        if (!opensResources(tryStatement)) {
            return;
        }

        if (hasFinallyBlock(tryStatement)) {
            return;
        }

        buildFinding("This try block opens a resource but has no finally block to ensure cleanup. " + //
                "Use try-with-resources or add a finally block.",
                buildLocation().forEntity(tryStatement)).createAndStore();
    }

    /**
     * Returns true if this is a try-with-resources statement.
     * <p>
     * We check if the start tokens of the entity contain `try (`. If they do, the statement
     * is considered to have proper resource management and should not be reported
     * as a leak.
     */
    private static boolean isTryWithResources(ShallowEntity tryStatement) {
        // Only the try's own start tokens are searched, so a `try (` nested somewhere in the body
        // does not exempt this outer try.
        return TRY_WITH_RESOURCES_PATTERN.matchesAnywhere(tryStatement.ownStartTokens());
    }

    private boolean opensResources(ShallowEntity tryStatement) {
        // includedTokens spans the nested statements too, so a creation anywhere inside the try
        // body counts.
        return resourceCreationPattern.matchesAnywhere(tryStatement.includedTokens());
    }

    private static boolean hasFinallyBlock(ShallowEntity tryStatement) {
        ShallowEntity parent = tryStatement.getParent();
        if (parent == null) {
            return false;
        }

        // catch and finally blocks are siblings that follow the try in the parent's children, not
        // children of the try itself.
        List<ShallowEntity> siblings = parent.getChildren();
        int tryIndex = siblings.indexOf(tryStatement);
        // Skips over any number of catch blocks. The scan stops at the first other sibling, so a
        // finally of a later try is never credited to this one.
        for (int i = tryIndex + 1; i < siblings.size(); i++) {
            ShallowEntity sibling = siblings.get(i);
            if ("finally".equals(sibling.getSubtype())) {
                return true;
            } else if (!"catch".equals(sibling.getSubtype())) {
                break;
            }
        }

        return false;
    }
}
