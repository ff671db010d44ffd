/*
 * Adapts the shared unused-private-field check to C#. The base class is given the C# language
 * parser, and the three overrides tell it which fields to check, which entities to search for
 * uses, and when tokens count as a use.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateFieldsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * Field with private visibility must be used
 */
@Check(id = "cqse-cs-avoid-unused-private-fields",
        languages = ELanguage.CS,
        parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION})
public class CsAvoidUnusedPrivateFieldsCheck extends CLikeAvoidUnusedPrivateFieldsCheckBase {

    /**
     * Default constructor.
     */
    public CsAvoidUnusedPrivateFieldsCheck() {
        super(LanguageFeatureParser.CS);
    }

    @Override
    protected String getFieldSelectionXPath() {
        // Selects fields of non-partial types that have none of public, protected or internal, so
        // fields without an access modifier are checked too.
        return "//TYPE[not(tokens('partial'))]/ATTRIBUTE[subtype('attribute') and " +
                "not(anymodifier('public','protected','internal'))]";
    }

    @Override
    protected String getProcessedEntitiesXPath() {
        return "descendant::ATTRIBUTE | descendant::STATEMENT | descendant::META[subtype('case')]" +
                " | descendant::META[subtype('attribute annotation')]" +
                " | descendant::METHOD";
    }

    @Override
    protected boolean analyzeTokens(List<IToken> tokens, String fieldName, EShallowEntityType entityType,
                                    boolean isShadowed) {
        // A field counts as used only when at least one read is found; entityType is not
        // consulted.
        return !languageFeatureParser.getVariableReadsFromTokens(tokens, fieldName, true, isShadowed).isEmpty();
    }
}
