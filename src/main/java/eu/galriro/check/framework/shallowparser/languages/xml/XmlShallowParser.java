package eu.galriro.check.framework.shallowparser.languages.xml;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for XML (and SAP HANA views). It works on the tokens without comments and creates a STATEMENT
 * "element" for each element, named by its tag name, from its start tag to its end tag with its child elements as
 * children (an empty-element tag is complete in itself, an element without end tag is incomplete), and a META
 * "processing instruction" for each processing instruction and declaration (e.g. DOCTYPE). Text belongs to the
 * element around it.
 */
public class XmlShallowParser {

	/** The tokens without comments; the entities refer to these. */
	private final UnmodifiableList<IToken> tokens;

	/** The index of the next token to parse. */
	private int position;

	/** Constructor. */
	public XmlShallowParser(List<IToken> allTokens) {
		tokens = CollectionUtils.asUnmodifiable(allTokens.stream()
				.filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList());
	}

	/** Parses the tokens and returns the top-level entities; end tags without start tag are skipped. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			entities.addAll(parseContent());
			skipTagEnd();
		}
		return entities;
	}

	/** Parses elements and processing instructions up to an end tag (at its "&lt;") or the end. */
	private List<ShallowEntity> parseContent() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			if (is(position, ETokenType.LEFT_ANGLE_BRACKET) && is(position + 1, ETokenType.SLASH)) {
				return entities;
			}
			if (is(position, ETokenType.LEFT_ANGLE_BRACKET)) {
				entities.add(parseElement());
			} else if (is(position, ETokenType.PREPROCESSOR_DIRECTIVE)) {
				position++;
				entities.add(new ShallowEntity(EShallowEntityType.META, "processing instruction", null, tokens,
						position - 1, position, List.of(), true, false));
			} else {
				position++;
			}
		}
		return entities;
	}

	/** Parses an element from its start tag at the position, with its content and end tag. */
	private ShallowEntity parseElement() {
		int start = position;
		String name = is(start + 1, ETokenType.IDENTIFIER) ? tokens.get(start + 1).getText() : null;
		boolean startTagClosed = skipTagEnd();
		boolean completed = startTagClosed && is(position - 2, ETokenType.SLASH);
		List<ShallowEntity> children = new ArrayList<>();
		if (startTagClosed && !completed) {
			children = parseContent();
			completed = position < tokens.size() && skipTagEnd();
		}
		return new ShallowEntity(EShallowEntityType.STATEMENT, "element", name, tokens, start, position, children,
				completed, false);
	}

	/**
	 * Moves past the tag that starts at the position, up to and including its "&gt;". Returns false if another tag or
	 * the end comes first.
	 */
	private boolean skipTagEnd() {
		position++;
		while (position < tokens.size() && !is(position, ETokenType.LEFT_ANGLE_BRACKET)) {
			position++;
			if (is(position - 1, ETokenType.RIGHT_ANGLE_BRACKET)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the token at the index has the given type. */
	private boolean is(int index, ETokenType type) {
		return index >= 0 && index < tokens.size() && tokens.get(index).getType() == type;
	}
}
