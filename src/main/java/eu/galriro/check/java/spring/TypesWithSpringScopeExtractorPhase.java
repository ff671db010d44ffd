/*
 * Collects, for each Java type declaration in a file that imports Spring, its fully qualified name
 * paired with the Spring bean scope read from that declaration, as values for a global extraction.
 * extract builds the values from the file's parsed entities, while createValue rebuilds the same
 * record from a stored path, name and scope, so both routes yield a TypeWithSpringScope. The
 * framework is told through the other overrides that the phase runs only on Java, needs the
 * abstract syntax tree and must be accessible by value.
 */
package eu.galriro.check.java.spring;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.conqat.lib.commons.test.IndexValueClass;

/**
 * Extracts all fully qualified names from the given file which are of type record, interface or class and contain {@link EShallowEntityType#TYPE} information about the spring scope of the specified type is included.
 */
public class TypesWithSpringScopeExtractorPhase implements IGlobalExtractionPhase<TypesWithSpringScopeExtractorPhase.TypeWithSpringScope, TypesWithSpringScopeExtractorPhase.SpringScope> {
    @Override
    public List<TypeWithSpringScope> extract(ITokenElementContext fileContext) throws CheckException {
        // The root entity is used only for the Spring import test; a file without such an import
        // produces an empty list and the type traversal is skipped.
        var rootEntity = fileContext.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);
        if (SpringChecksUtils.containsNoSpringImport(rootEntity)) {
            return Collections.emptyList();
        }

        List<ShallowEntity> ast = fileContext.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED);
        // Each TYPE entity returned by the traversal yields one value holding the file's uniform
        // path, the qualified name resolved by the Java language parser, and the scope
        // SpringChecksUtils reads from that type.
        return ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.TYPE).stream()
                .map(type -> new TypeWithSpringScope(
                        fileContext.getUniformPath(),
                        LanguageFeatureParser.JAVA.resolveFullyQualifiedTypeName(type),
                        SpringChecksUtils.getScopeOfBean(type)
                )).collect(Collectors.toList());

    }

    @Override
    public TypeWithSpringScope createValue(String uniformPath, String value, SpringScope additionalInformation) {
        return new TypeWithSpringScope(uniformPath, value, additionalInformation);
    }

    @Override
    public EnumSet<ELanguage> getLanguages() {
        return EnumSet.of(ELanguage.JAVA);
    }

    @Override
    public EnumSet<ECheckParameter> getRequiredContextParameters() {
        return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
    }

    @Override
    public boolean needsAccessByValue() {
        return true;
    }

    @IndexValueClass
    public record TypeWithSpringScope(String uniformPath, String fullyQualifiedClassName, SpringScope springScope) implements IExtractedValue<SpringScope> {
        public String getUniformPath() {
            return this.uniformPath;
        }

        public String getValue() {
            return this.fullyQualifiedClassName;
        }

        @Override
        public SpringScope getAdditionalInformation() {
            return this.springScope;
        }
    }

    @IndexValueClass
    public enum SpringScope {
        SINGLETON,
        PROTOTYPE,
        REQUEST,
        SESSION,
        APPLICATION,
        WEBSOCKET,
        CUSTOM
    }
}
