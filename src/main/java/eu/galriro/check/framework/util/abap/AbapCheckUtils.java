package eu.galriro.check.framework.util.abap;

import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Helpers for ABAP checks. */
public final class AbapCheckUtils {

	/**
	 * Returns the text of the start tokens of the entity in a normalized form: the token texts, separated by a single
	 * space wherever the source has whitespace or comments between them (e.g. "CALL METHOD zcl_a=>check( )." for a
	 * statement that spans several lines).
	 *
	 * @throws CheckException
	 *             if the text of the file cannot be read.
	 */
	public static String getNormalizedStartTokensText(ShallowEntity entity, ICheckContext context)
			throws CheckException {
		// Token offsets index into this unfiltered text, so the gap between two tokens still holds
		// any comments that lie between them.
		String text = context.getTextContent(ETextViewOption.UNFILTERED_CONTENT);
		List<IToken> tokens = entity.ownStartTokens();
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			// The end offset is treated as inclusive, so the gap starts one character after it.
			// Adjacent tokens such as "check" and "(" leave an empty gap and get no space between
			// them.
			if (i > 0 && !text.substring(tokens.get(i - 1).getEndOffset() + 1, token.getOffset()).isEmpty()) {
				result.append(' ');
			}
			result.append(token.getText());
		}
		return result.toString();
	}

	private AbapCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
