package eu.galriro.check.framework.shallowparser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Helpers for searching token lists by token text. Ranges are given as start index (inclusive) and end index
 * (exclusive); searches return -1 if nothing is found.
 */
public final class TokenStreamTextUtils {

	private TokenStreamTextUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the texts of the tokens concatenated without separator. */
	public static String concatTokenTexts(List<IToken> tokens) {
		// No tokens give an empty string.
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			builder.append(token.getText());
		}
		return builder.toString();
	}

	/** Returns whether a token has exactly the given text. */
	public static boolean contains(List<IToken> tokens, String text) {
		return findFirst(tokens, text) != -1;
	}

	/** Returns the index of the first token with the given text. */
	public static int findFirst(List<IToken> tokens, String text) {
		return findFirst(tokens, 0, tokens.size(), text);
	}

	/** Returns the index of the first token within the range with the given text. */
	public static int findFirst(List<IToken> tokens, int startIndex, int endIndex, String text) {
		// The range is clamped to the list, so out-of-range bounds are allowed. Texts are compared
		// exactly and case-sensitively.
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (tokens.get(i).getText().equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the indices of all tokens within the range whose text is one of the given texts. */
	public static List<Integer> findAll(List<IToken> tokens, Set<String> texts, int startIndex, int endIndex) {
		List<Integer> indices = new ArrayList<>();
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			// Indices come in ascending order; a token counts once, however many texts it matches.
			if (texts.contains(tokens.get(i).getText())) {
				indices.add(i);
			}
		}
		return indices;
	}

	/**
	 * Returns the index of the first sequence of tokens (starting at or after the start index) with the given texts
	 * whose first token is of the given type.
	 */
	public static int findSequence(List<IToken> tokens, int startIndex, ETokenType firstTokenType, String... texts) {
		// The search is always case-sensitive and runs to the end of the list, not to an end
		// index.
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			if (tokens.get(i).getType() == firstTokenType && hasSequence(tokens, i, true, texts)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the tokens from the given index on have the given texts. */
	public static boolean hasSequence(List<IToken> tokens, int startIndex, boolean caseSensitive, String... texts) {
		// A sequence that would run past the end gives false rather than throwing. No texts give
		// true for any start up to the size.
		if (startIndex < 0 || startIndex + texts.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < texts.length; i++) {
			String text = tokens.get(startIndex + i).getText();
			if (caseSensitive ? !text.equals(texts[i]) : !text.equalsIgnoreCase(texts[i])) {
				return false;
			}
		}
		return true;
	}
}
