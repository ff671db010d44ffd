package eu.galriro.check.abap_cds;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.conqat.lib.commons.markup.MarkupUtils;

/** Reports CDS views that are published via an OData.publish:true annotation. */
@Check(id = "cqse-abap-cds-view-avoid-odata-publish", languages = { ELanguage.ABAP, ELanguage.ABAP_CDS}, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidCdsViewDataPublishCheck extends CheckImplementationBase {

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED;
	}

	public void execute() throws CheckException {

		if (!AbapCdsCheckUtils.isAbapCdsViewDefinition(context)) {
			return;
		}

		List<ShallowEntity> topLevelEntities = context.getAbstractSyntaxTree(getCodeViewOption());

		// This holds the latest odata.publish:true annotation seen at top level; only the next
		// view definition reports it.
		ShallowEntity previousTargetAnnotation = null;

		for (ShallowEntity entity : topLevelEntities) {
			if (isTargetAnnotation(entity)) {
				// if the next relevant element is a view definition, we have
				// found a location to report
				previousTargetAnnotation = entity;
			} else if (isViewDefinition(entity)) {
				// we have found a published view to report
				if (previousTargetAnnotation != null) {
					String message = "OData.publish:true annotation on CDS view" + determineViewNameAsMessageSuffix(entity);
					buildFinding(message, buildLocation().forEntity(previousTargetAnnotation)).createAndStore();
				}
			} else if (entity.getType() == EShallowEntityType.METHOD) {
				// another method entity resets a pending annotation, as it
				// does not belong to a following view definition
				previousTargetAnnotation = null;
			}
		}
	}

	private static boolean isTargetAnnotation(ShallowEntity entity) {
		// The last token must be the boolean literal "true"; publish:false or a non-literal value
		// is ignored.
		return entity.getSubtype().equals("Annotation with value")
				&& "odata.publish".equals(entity.getName())
				&& entity.includedTokens().getLast().getType() == ETokenType.BOOLEAN_LITERAL
				&& entity.includedTokens().getLast().getText().equals("true");
	}

	private static boolean isViewDefinition(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}

		return entity.getSubtype().equals("View Definition")
				|| entity.getSubtype().equals("View Entity Definition");
	}

	/** Returns empty string if name could not be recovered from entity. */
	private static String determineViewNameAsMessageSuffix(ShallowEntity entity) {
		String viewNameLowercased = entity.getName();

		for (IToken token : entity.ownStartTokens()) {
			// The original-case token text is used so the message shows the name as written in the
			// source.
			if (token.getType() == ETokenType.IDENTIFIER && token.getText().equalsIgnoreCase(viewNameLowercased)) {
				return " " + MarkupUtils.formatAsSourceCode(token.getText());
			}
		}
		return "";
	}
}
