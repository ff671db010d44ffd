package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Reports a file whose header, the comments before its first code token, holds no complete copyright notice: no text
 * that the option's regular expression (e.g. {@code Copyright \(c\) \d{4} Example Inc\.}) finds. The notice that files
 * must hold is the project's own, so without a pattern no file is reported. The audit counts these findings as
 * incomplete copyrights.
 */
@Check(id = "cqse-copyright-header-comment", name = "Copyright header comment", groupName = "Documentation",
		languages = { ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.C, ELanguage.JAVASCRIPT,
				ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP })
public class CopyrightHeaderCommentCheck extends CheckImplementationBase {

	/** The regular expression that the header must contain. */
	@CheckOption(name = "Copyright pattern", description = "Regular expression that the header comment of each file must contain; empty: no file is checked.")
	private String copyrightPattern = "";

	@Override
	public void execute() throws CheckException {
		// An empty pattern turns the check off, because there is no notice to compare against.
		if (copyrightPattern.isEmpty()) {
			return;
		}
		// The header consists of comment tokens, so the view must keep comments.
		List<IToken> tokens = context.getTokens(ECodeViewOption.UNFILTERED);
		StringBuilder header = new StringBuilder();
		for (IToken token : tokens) {
			// Comments after the first code token never count. A file holding only comments makes
			// the whole file its header.
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				break;
			}
			// Line breaks keep the texts of adjacent comments from running into each other.
			header.append(token.getText()).append('\n');
		}
		// find() accepts the notice anywhere in the header. An empty header is reported unless the
		// pattern matches empty text.
		if (!Pattern.compile(copyrightPattern).matcher(header).find()) {
			buildFinding("Missing or incomplete copyright header", buildLocation().forElement()).createAndStore();
		}
	}
}
