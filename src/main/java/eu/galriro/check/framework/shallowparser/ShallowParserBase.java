package eu.galriro.check.framework.shallowparser;

import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class of the shallow parsers that walk the tokens (without comments) with a position: tests, consumes and
 * matches tokens and creates entities from a start index to the position.
 */
public abstract class ShallowParserBase {

	/** The tokens without comments; the entities refer to these. */
	protected final UnmodifiableList<IToken> tokens;

	/** The index of the next token to parse. */
	protected int position;

	/** Constructor; drops the comments from the tokens. */
	protected ShallowParserBase(List<IToken> tokens) {
		// Comments are dropped once, here. From then on, position and all entity bounds are
		// indices into this list, not into the list passed in.
		this.tokens = CollectionUtils.asUnmodifiable(
				tokens.stream().filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList());
	}

	/** Returns the index after the bracket closing the one at the index, or the end of the tokens. */
	protected int afterMatchingClose(int openingIndex) {
		ETokenType openingType = tokens.get(openingIndex).getType();
		// The opening and closing lists are paired by index. The token at the opening index must
		// be a parenthesis, brace or bracket; for any other type indexOf gives -1 and get throws.
		ETokenType closingType = TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES
				.get(TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.indexOf(openingType));
		// The search starts after the opening token with one level open. Only this one bracket
		// kind counts for nesting, so other kinds inside are ignored.
		int closingIndex = TokenStreamUtils.findMatchingClosingToken(tokens, openingIndex + 1, openingType,
				closingType);
		if (closingIndex == -1) {
			// For an unclosed bracket the rest of the tokens counts as its content.
			return tokens.size();
		}
		return closingIndex + 1;
	}

	/** Returns whether the token at the position is of the type. */
	protected boolean is(ETokenType type) {
		return isAt(position, type);
	}

	/** Returns whether the token at the index is of one of the types. */
	protected boolean isAt(int index, ETokenType... types) {
		// Indices outside the tokens give false instead of throwing, so callers can look ahead or
		// back past either end.
		if (index < 0 || index >= tokens.size()) {
			return false;
		}
		ETokenType actual = tokens.get(index).getType();
		for (ETokenType type : types) {
			if (actual == type) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the token at the index is of one of the types. */
	protected boolean isIn(int index, Set<ETokenType> types) {
		return index >= 0 && index < tokens.size() && types.contains(tokens.get(index).getType());
	}

	/** Returns whether the token at the index is an identifier with the given text. */
	protected boolean hasText(int index, String text) {
		return isAt(index, ETokenType.IDENTIFIER) && tokens.get(index).getText().equals(text);
	}

	/** Returns the type of the token at the index, or null outside the tokens. */
	protected ETokenType typeAt(int index) {
		if (index >= 0 && index < tokens.size()) {
			return tokens.get(index).getType();
		}
		return null;
	}

	/** Returns the text of the token at the index, or "" after the end. */
	protected String textAt(int index) {
		// Only indices past the end are guarded; a negative index throws.
		if (index >= tokens.size()) {
			return "";
		}
		return tokens.get(index).getText();
	}

	/** Consumes the token at the position if it is of the type and returns whether it was. */
	protected boolean consume(ETokenType type) {
		if (is(type)) {
			position++;
			return true;
		}
		return false;
	}

	/** Creates an entity from the start index to the current position. */
	protected ShallowEntity entity(EShallowEntityType type, String subtype, String name, int start,
			List<ShallowEntity> children, boolean completed, boolean continued) {
		// The entity ends before the position, so its tokens must be consumed before this is
		// called.
		return new ShallowEntity(type, subtype, name, tokens, start, position, children, completed, continued);
	}

	/** Creates an entity that is not continued from the start index to the current position. */
	protected ShallowEntity entity(EShallowEntityType type, String subtype, String name, int start,
			List<ShallowEntity> children, boolean completed) {
		return entity(type, subtype, name, start, children, completed, false);
	}
}
