/*
 * Reports attribute entities whose string literals contain a known HTML tag. execute takes every
 * attribute in the syntax tree and skips those whose own start tokens hold no string literal.
 * processEntity then scans each literal with TAG_PATTERN and looks up the captured name in a set
 * of tag names built once from EHTMLElement.
 */
package eu.galriro.check.clike;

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

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.html.EHTMLElement;

/**
 * Checks if HTML tags are contained inside of strings like ("&lt;br&gt;Test").
 */
@Check(id = "cqse-html-in-string", languages = { ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C,
        ELanguage.OBJECTIVE_CPP }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class HtmlInStringCheck extends CheckImplementationBase {

	private static final String MESSAGE = "HTML tag is contained in String";

	/**
	 * Matches HTML tags as substring in string literals.
	 */
	private static final Pattern TAG_PATTERN = Pattern.compile("<([^> ]+)>");

	// Filled once in the static block with the string form of every EHTMLElement constant; lookups
	// compare the exact text.
	private static final HashSet<String> HTML_TAGS = new HashSet<>();

	static {
		for (EHTMLElement element : EnumSet.allOf(EHTMLElement.class)) {
			HTML_TAGS.add(element.toString());
		}
	}

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.ATTRIBUTE);
		for (ShallowEntity attribute : attributes) {

			if (!TokenStreamUtils.contains(attribute.ownStartTokens(), ETokenType.STRING_LITERAL)) {
				continue;
			}
			processEntity(attribute);
		}
	}

	private void processEntity(ShallowEntity entity) {
		List<IToken> literals = entity.includedTokens().stream()
				.filter(token -> token.getType() == ETokenType.STRING_LITERAL).toList();

		for (IToken literal : literals) {
			Matcher matcher = TAG_PATTERN.matcher(literal.getText());
			while (matcher.find()) {
				// Group 1 is the text between < and > with no space in it, so "<br>" gives "br",
				// while "<a href=x>" does not match because the space stops the group before >.
				if (HTML_TAGS.contains(matcher.group(1))) {
					buildFinding(MESSAGE, buildLocation().forEntity(entity)).createAndStore();
					// Returning after the first known tag keeps it to one finding per attribute
					// across all its literals.
					return;
				}
			}
		}
	}
}
