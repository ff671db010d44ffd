package eu.galriro.check.framework.shallowparser.languages.xml;

import java.util.ArrayList;
import java.util.List;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for XML (and SAP HANA views). It works on the tokens without comments and creates a STATEMENT
 * "element" for each element, named by its tag name, from its start tag to its end tag with its child elements as
 * children (an empty-element tag is complete in itself, an element without end tag is incomplete), and a META
 * "processing instruction" for each processing instruction and declaration (e.g. DOCTYPE). Text belongs to the
 * element around it.
 */
public class XmlShallowParser extends ShallowParserBase {

	/** Constructor; drops the comments from the tokens. */
	public XmlShallowParser(List<IToken> allTokens) {
		super(allTokens);
	}

	/** Parses the tokens and returns the top-level entities; end tags without start tag are skipped. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			entities.addAll(parseContent());
			// parseContent stops early only at an end tag that no open element claims. Skipping
			// that tag moves on; without it the loop would stop at the same "<" forever.
			skipTagEnd();
		}
		return entities;
	}

	/** Parses elements and processing instructions up to an end tag (at its "&lt;") or the end. */
	private List<ShallowEntity> parseContent() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			// The end tag is left unconsumed at its "<" so the element being parsed can close on
			// it.
			if (is(ETokenType.LEFT_ANGLE_BRACKET) && isAt(position + 1, ETokenType.SLASH)) {
				return entities;
			}
			if (is(ETokenType.LEFT_ANGLE_BRACKET)) {
				entities.add(parseElement());
			} else if (is(ETokenType.PREPROCESSOR_DIRECTIVE)) {
				position++;
				// The position was advanced first, so the instruction's own token is at position -
				// 1.
				entities.add(entity(EShallowEntityType.META, "processing instruction", null, position - 1, List.of(),
						true));
			} else {
				position++;
			}
		}
		return entities;
	}

	/** Parses an element from its start tag at the position, with its content and end tag. */
	private ShallowEntity parseElement() {
		int start = position;
		// The name is null when no identifier follows "<" directly.
		String name = isAt(start + 1, ETokenType.IDENTIFIER) ? tokens.get(start + 1).getText() : null;
		boolean startTagClosed = skipTagEnd();
		// skipTagEnd leaves the position just past ">", so position - 2 is the token before it.
		// For "<", "br", "/", ">" at 0 to 3, the position becomes 4 and token 2 is the "/" of an
		// empty-element tag.
		boolean completed = startTagClosed && isAt(position - 2, ETokenType.SLASH);
		List<ShallowEntity> children = new ArrayList<>();
		if (startTagClosed && !completed) {
			children = parseContent();
			// Content stopped either at an end tag's "<" or at the end, where no end tag follows.
			// The end tag's name is not compared with the start tag's.
			completed = position < tokens.size() && skipTagEnd();
		}
		return entity(EShallowEntityType.STATEMENT, "element", name, start, children, completed);
	}

	/**
	 * Moves past the tag that starts at the position, up to and including its "&gt;". Returns false if another tag or
	 * the end comes first.
	 */
	private boolean skipTagEnd() {
		position++;
		// Stopping at a "<" leaves the position on it, so an unclosed tag does not swallow the
		// next tag.
		while (position < tokens.size() && !is(ETokenType.LEFT_ANGLE_BRACKET)) {
			position++;
			if (isAt(position - 1, ETokenType.RIGHT_ANGLE_BRACKET)) {
				return true;
			}
		}
		return false;
	}
}
