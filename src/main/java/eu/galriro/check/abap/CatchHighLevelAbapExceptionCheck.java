package eu.galriro.check.abap;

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
import java.util.Set;

import org.conqat.lib.commons.markup.MarkupUtils;

/**
 * Algorithm: Iterate over all statements that contain catch, then get the exception classes from the tokens after
 * catch, up to an INTO addition. If an exception class is a generic one, then the exception is top-level and shouldn't
 * be caught.
 */
@Check(id = "cqse-catch-high-level-abap-exception", languages = {
		ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CatchHighLevelAbapExceptionCheck extends CheckImplementationBase {

	// Only statement entities whose subtype is "catch" are examined, so findings can only come
	// from catch clauses.
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				context.getAbstractSyntaxTree(getCodeViewOption()), Set.of(EShallowEntityType.STATEMENT),
				Set.of("catch"))) {
			processEntity(entity);
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.includedTokens();
		int catch_ = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.CATCH);
		// A catch token that is the last token leaves no class name to inspect, so such a
		// statement is skipped instead of read past its end.
		if (catch_ == -1 || tokens.size() <= catch_ + 1) {
			return;
		}
		// Every token after CATCH, up to an INTO addition, is tested, so each class named in the
		// clause can produce a finding.
		for (IToken cls : tokens.subList(catch_ + 1, tokens.size())) {
			if (cls == null) {
				continue;
			}
			if ("INTO".equalsIgnoreCase(cls.getText())) {
				break;
			}
			// The finding is placed on the class token itself rather than on the whole statement.
			if (LanguageFeatureParser.ABAP.isGenericExceptionClass(cls.getText())){
				buildFinding("Catch clause catches generic exception %s"
						.formatted(MarkupUtils.formatAsSourceCode(cls.getText())),
						buildLocation().forToken(cls)).createAndStore();
			}
		}
	}

}
