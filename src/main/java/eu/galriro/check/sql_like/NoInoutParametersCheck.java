/*
 * Registers the INOUT-modifier check for ESQL and PL/SQL; all detection logic comes from
 * NoParameterModifierBase, configured here only with the INOUT token type.
 */
package eu.galriro.check.sql_like;

import eu.galriro.check.cs.NoParameterModifierBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

@Check(id = "cqse-no-inout-parameters", languages = { ELanguage.ESQL, ELanguage.PLSQL }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoInoutParametersCheck extends NoParameterModifierBase {
    public NoInoutParametersCheck() {
        super(ETokenType.INOUT);
    }
}
