/*
 * Reports inner test classes in files importing JUnit 5 whose @Nested annotation does not match
 * their static modifier. execute returns early without JUnit 5 imports, then passes every type
 * entity to handleType, which considers only non-abstract test classes declared directly inside
 * another type and emits one finding whose wording createMessage picks.
 */
package eu.galriro.check.java.tests;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.EJavaTestFramework;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

/**
 * This check verifies that inner test classes have the given annotation. 
 */

@Check(id = "java:S5790", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AnnotateJUnitInnerTestClassesWithNestedCheck extends CheckImplementationBase {
 
    private static final String NESTED_ANNOTATION = "Nested";
    
    @Override
    public void execute() throws CheckException {
        List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());

        if (LanguageFeatureParser.JAVA.getTestFrameworkImports(ast)
                .getCollectionOrEmpty(EJavaTestFramework.JUNIT_5).isEmpty()) {
            return;
        }

        ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.TYPE).forEach(type -> {
            handleType(type);
        });
    }

    private void handleType(ShallowEntity type) {
        boolean isAnnotatedWithNested = LanguageFeatureParser.JAVA.hasAnnotation(type, Set.of(NESTED_ANNOTATION));
        // Only two combinations are reported: @Nested on a static class, and a non-static class
        // without @Nested. A static class without @Nested and a non-static one with it produce no
        // finding.
        if (isInnerClass(type) && !isAbstractClass(type) && LanguageFeatureParser.JAVA.isTestClass(type)) {
        	if(isAnnotatedWithNested && LanguageFeatureParser.JAVA.isStatic(type)) {
                buildFinding(createMessage(type, false), buildLocation().forEntityFirstLine(type)).createAndStore();        		
        	} else if (!isAnnotatedWithNested && !LanguageFeatureParser.JAVA.isStatic(type)) {
        		buildFinding(createMessage(type, true), buildLocation().forEntityFirstLine(type)).createAndStore();        		
        	}
        }
    }

    private static boolean isInnerClass(ShallowEntity type) {
        // A type counts as inner only when its parent entity is a type; top-level types and types
        // declared inside methods are excluded.
        return type.getParent() != null && type.getParent().getType() == EShallowEntityType.TYPE;
    }

    private static boolean isAbstractClass(ShallowEntity type) {
        // Only the type's own start tokens are searched, so an abstract modifier on one of its
        // members does not make the type abstract here.
        return TokenStreamUtils.contains(type.ownStartTokens(), ETokenType.ABSTRACT);
    }
    
    private static String createMessage(ShallowEntity type, boolean shouldBeAnnotatedWithNested) {
    	// True means the annotation is missing and false that it must be removed; the type name is
    	// inserted in either message.
    	if (shouldBeAnnotatedWithNested) {
    		return "%s should be annotated with `@Nested`".formatted(type.getName());
    	} else {
    		return "%s should not be annotated with `@Nested`".formatted(type.getName());
    	}
    }
}
