package eu.galriro.check.framework.shallowparser.languages.gosu;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for Gosu. It works on the tokens without comments. Since semicolons are optional, a statement also
 * ends at a line break outside brackets, unless the line ends with, or the next line starts with, a token that
 * continues the expression (such as a dot or a binary operator). It creates:
 * <ul>
 * <li>META entities for the package ("package") and uses statements ("uses"), named by the dotted name, annotations
 * ("annotation", preceding the annotated entity as siblings) and switch labels ("case", "default");</li>
 * <li>TYPE entities ("class", "interface", "enum", "structure", "enhancement") named by the type name;</li>
 * <li>METHOD entities ("method" in a type, "function" elsewhere, "constructor", "property" named by the property)
 * named by the function name;</li>
 * <li>ATTRIBUTE entities in a type: "attribute" (var, named by the variable) and "enum literal";</li>
 * <li>STATEMENT entities: "local variable" (var outside a type), "if", "else if", "else", "for", "while", "do",
 * "switch", "try", "catch", "finally", "using" (named by their keyword; an if or try followed by its else, catch or
 * finally is continued) and "simple statement" (named by its first token).</li>
 * </ul>
 * The braces of a block belong to the entity that owns it; its members and statements are its children. Blocks
 * (closures) and anonymous classes stay within their statement.
 */
public class GosuShallowParser extends ShallowParserBase {

	/** The words that may precede a declaration as modifiers. */
	private static final Set<String> MODIFIERS = Set.of("public", "private", "protected", "internal", "static",
			"final", "abstract", "override", "transient", "readonly");

	/** The keywords of type declarations. */
	private static final Set<String> TYPE_KEYWORDS = Set.of("class", "interface", "enum", "structure",
			"enhancement");

	/** The keywords of statements with a body. */
	private static final Set<String> BLOCK_STATEMENT_KEYWORDS = Set.of("if", "else", "for", "while", "do", "switch",
			"try", "catch", "finally", "using");

	/** The types of tokens that, at the end of a line, continue the statement on the next line. */
	private static final Set<ETokenType> CONTINUES_NEXT_LINE = EnumSet.of(ETokenType.DOT,
			ETokenType.SAFECALL_OPERATOR, ETokenType.COMMA, ETokenType.EQ, ETokenType.ARROW, ETokenType.LAMBDA,
			ETokenType.COLON, ETokenType.QUESTION, ETokenType.ELVIS, ETokenType.AS, ETokenType.NEW, ETokenType.NOT,
			ETokenType.RETURN, ETokenType.THROW);

	/** The types of tokens that, at the start of a line, continue the statement of the line before. */
	private static final Set<ETokenType> CONTINUES_PREVIOUS_LINE = EnumSet.of(ETokenType.DOT,
			ETokenType.SAFECALL_OPERATOR, ETokenType.COMMA, ETokenType.EQ, ETokenType.ARROW, ETokenType.COLON,
			ETokenType.QUESTION, ETokenType.ELVIS, ETokenType.AS, ETokenType.LBRACE);

	/** The increment and decrement operators, which do not continue a statement at the end or start of a line. */
	private static final Set<ETokenType> INCREMENTS = EnumSet.of(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS);

	/** The kinds of blocks, which decide the entities of declarations. */
	private enum EBlock {
		/** The file level. */
		MODULE,
		/** A type body. */
		TYPE,
		/** A function or statement body. */
		FUNCTION
	}

	/** Constructor. */
	public GosuShallowParser(List<IToken> tokens) {
		super(tokens);
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			entities.addAll(parseBlock(EBlock.MODULE));
			// Skipping the stray brace is needed; otherwise parseBlock would return at once on the
			// same "}" and the loop would never end.
			if (position < tokens.size()) {
				// a stray closing brace
				position++;
			}
		}
		return entities;
	}

	/** Parses the entities from the position up to a closing brace (not consumed) or the end. */
	private List<ShallowEntity> parseBlock(EBlock block) {
		List<ShallowEntity> entities = new ArrayList<>();
		while (true) {
			// Empty statements are dropped and create no entity.
			while (position < tokens.size() && is(ETokenType.SEMICOLON)) {
				position++;
			}
			// The "}" is left for the entity that owns the block, which records whether its body
			// was closed.
			if (position >= tokens.size() || is(ETokenType.RBRACE)) {
				return entities;
			}
			entities.add(parseEntity(block));
		}
	}

	/** Parses the declaration or statement at the position. */
	private ShallowEntity parseEntity(EBlock block) {
		int start = position;
		// The annotation entity covers only the name and its arguments. The annotated declaration
		// is parsed next as a sibling.
		if (is(ETokenType.AT_OPERATOR)) {
			String name = dottedName(start + 1);
			position = skipParentheses(dottedNameEnd(start + 1));
			return entity(EShallowEntityType.META, "annotation", name, start, List.of(), true);
		}
		// A modifier is skipped only when a word follows it, so a modifier word used as an
		// expression, e.g. "readonly = 1", stays part of the statement.
		while (MODIFIERS.contains(textAt(position)) && isWord(position + 1)) {
			position++;
		}
		int keyword = position;
		String word = textAt(keyword);
		// Capped so that a keyword as the last token does not move the position past the end.
		position = Math.min(keyword + 1, tokens.size());
		// The type keyword must be followed by a word, which becomes the name: "class Foo" gives
		// "Foo".
		if (TYPE_KEYWORDS.contains(word) && isWord(position)) {
			return parseWithBody(EShallowEntityType.TYPE, word, textAt(position), start, EBlock.TYPE);
		}
		switch (word) {
		case "package", "uses":
			String name = dottedName(position);
			skipToStatementEnd();
			return entity(EShallowEntityType.META, word, name, start, List.of(), true);
		case "function":
			String subtype = block == EBlock.TYPE ? "method" : "function";
			return parseWithBody(EShallowEntityType.METHOD, subtype, textAt(position), start, EBlock.FUNCTION);
		case "construct":
			return parseWithBody(EShallowEntityType.METHOD, "constructor", word, start, EBlock.FUNCTION);
		case "property":
			// The name is the second token after "property", as in "property get Name()".
			return parseWithBody(EShallowEntityType.METHOD, "property", textAt(position + 1), start, EBlock.FUNCTION);
		case "var":
			String variableName = textAt(position);
			skipToStatementEnd();
			// Outside a type body, which includes file level, a var is a "local variable".
			if (block == EBlock.TYPE) {
				return entity(EShallowEntityType.ATTRIBUTE, "attribute", variableName, start, List.of(), true);
			}
			return entity(EShallowEntityType.STATEMENT, "local variable", variableName, start, List.of(), true);
		case "case", "default":
			// Labels are recognized only in function blocks. They end at the colon, or at "}" with
			// completed false, because the colon is then not consumed.
			if (block == EBlock.FUNCTION) {
				while (position < tokens.size() && !is(ETokenType.COLON) && !is(ETokenType.RBRACE)) {
					advance();
				}
				return entity(EShallowEntityType.META, word, word, start, List.of(), consume(ETokenType.COLON));
			}
			break;
		default:
			// A block statement is taken only when no modifier precedes its keyword.
			if (BLOCK_STATEMENT_KEYWORDS.contains(word) && keyword == start) {
				return parseBlockStatement(word, start);
			}
		}
		position = start;
		// Consuming the first token before scanning guarantees progress even when that token
		// already counts as a statement end, such as the first token of a new line.
		advance();
		// Every member of a type body not recognized above becomes an "enum literal", whatever the
		// kind of the type. It runs to the next comma or statement end, and the comma is consumed.
		if (block == EBlock.TYPE) {
			while (position < tokens.size() && !isStatementEnd() && !is(ETokenType.COMMA)) {
				advance();
			}
			consume(ETokenType.COMMA);
			return entity(EShallowEntityType.ATTRIBUTE, "enum literal", textAt(start), start, List.of(), true);
		}
		skipToStatementEnd();
		return entity(EShallowEntityType.STATEMENT, "simple statement", textAt(start), start, List.of(), true);
	}

	/**
	 * Parses a type or function from after its keyword up to the end of its braced body, whose entities are of the
	 * given block kind. A function without body (in an interface) ends with its statement.
	 */
	private ShallowEntity parseWithBody(EShallowEntityType type, String subtype, String name, int start,
			EBlock bodyBlock) {
		// advance() skips bracket groups whole, so braces inside parentheses of the header are not
		// taken as the body.
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !isStatementEnd()) {
			advance();
		}
		if (position < tokens.size() && is(ETokenType.LBRACE)) {
			return parseBody(type, subtype, name, start, bodyBlock);
		}
		// A declaration without body, e.g. in an interface, still counts as completed.
		consume(ETokenType.SEMICOLON);
		return entity(type, subtype, name, start, List.of(), true);
	}

	/** Parses the braced body at the position and creates the entity from the given start up to its end. */
	private ShallowEntity parseBody(EShallowEntityType type, String subtype, String name, int start,
			EBlock bodyBlock) {
		position++;
		List<ShallowEntity> children = parseBlock(bodyBlock);
		// Completed is false when the tokens end before the closing brace.
		boolean completed = consume(ETokenType.RBRACE);
		return new ShallowEntity(type, subtype, name, tokens, start, position, children, completed,
				isFollowedByContinuation(subtype));
	}

	/**
	 * Parses a statement with body from after its keyword: the parenthesized header (if any), then a braced body or a
	 * single statement as child; for "do" also the "while" condition after the body.
	 */
	private ShallowEntity parseBlockStatement(String keyword, int start) {
		String subtype = keyword;
		// "else if" becomes one entity, named "else", that includes the "if" token.
		if (keyword.equals("else") && typeAt(position) == ETokenType.IF) {
			subtype = "else if";
			position++;
		}
		position = skipParentheses(position);
		ShallowEntity statement;
		if (position < tokens.size() && is(ETokenType.LBRACE)) {
			statement = parseBody(EShallowEntityType.STATEMENT, subtype, keyword, start, EBlock.FUNCTION);
		} else if (position < tokens.size() && !is(ETokenType.RBRACE)) {
			ShallowEntity body = parseEntity(EBlock.FUNCTION);
			statement = new ShallowEntity(EShallowEntityType.STATEMENT, subtype, keyword, tokens, start, position,
					List.of(body), true, isFollowedByContinuation(subtype));
		} else {
			// With no body before "}" or the end, the statement is incomplete.
			return entity(EShallowEntityType.STATEMENT, subtype, keyword, start, List.of(), false);
		}
		// For "do", the trailing "while (...)" is added to the entity. Its end is moved past the
		// condition, and it is never continued.
		if (!keyword.equals("do") || typeAt(position) != ETokenType.WHILE) {
			return statement;
		}
		skipToStatementEnd();
		return new ShallowEntity(EShallowEntityType.STATEMENT, subtype, keyword, tokens, start, position,
				statement.getChildren(), true, false);
	}

	/** Returns whether the next token continues the statement (else after if, catch or finally after try). */
	private boolean isFollowedByContinuation(String subtype) {
		ETokenType next = typeAt(position);
		// "finally" continues a "catch" as well as a "try", so a try, its catches and its finally
		// form one chain.
		return (next == ETokenType.ELSE && (subtype.equals("if") || subtype.equals("else if")))
				|| ((next == ETokenType.CATCH || next == ETokenType.FINALLY)
						&& (subtype.equals("try") || subtype.equals("catch")));
	}

	/** Moves the position to the end of the statement, including a terminating semicolon. */
	private void skipToStatementEnd() {
		// Only one terminating semicolon is consumed. Further ones are skipped by parseBlock.
		while (position < tokens.size() && !isStatementEnd()) {
			advance();
		}
		consume(ETokenType.SEMICOLON);
	}

	/**
	 * Returns whether the token at the position ends the statement before it: a semicolon, a closing brace, or the
	 * first token of a line that does not go on with the statement of the line before.
	 */
	private boolean isStatementEnd() {
		ETokenType type = typeAt(position);
		if (type == ETokenType.SEMICOLON || type == ETokenType.RBRACE) {
			return true;
		}
		// Tokens on one line never split a statement here, and the first token of the file never
		// ends one.
		if (position == 0 || tokens.get(position - 1).getLineNumber() == tokens.get(position).getLineNumber()) {
			return false;
		}
		ETokenType previous = typeAt(position - 1);
		// "a +\n b" continues because "+" is an operator, but "i++\n j" ends after "++". A NOT
		// continues at a line end but not at a line start, so a line beginning with "!" starts a
		// new statement.
		boolean lineEndContinues = CONTINUES_NEXT_LINE.contains(previous)
				|| (previous.isOperator() && !INCREMENTS.contains(previous));
		boolean lineStartContinues = CONTINUES_PREVIOUS_LINE.contains(type)
				|| (type.isOperator() && !INCREMENTS.contains(type) && type != ETokenType.NOT);
		return !lineEndContinues && !lineStartContinues;
	}

	/** Moves past the token at the position, or past the bracketed tokens it opens. */
	private void advance() {
		// Moving over whole bracket groups keeps line breaks and semicolons inside brackets from
		// ending the statement.
		int end = skipParentheses(position);
		position = end == position ? position + 1 : end;
	}

	/**
	 * Returns the index after the bracketed tokens opened at the index (or the end), or the index if no bracket opens
	 * there.
	 */
	private int skipParentheses(int index) {
		ETokenType type = typeAt(index);
		if (type != ETokenType.LPAREN && type != ETokenType.LBRACK && type != ETokenType.LBRACE) {
			return index;
		}
		// All bracket kinds share one depth counter. If the group is never closed, the result is
		// tokens.size().
		int depth = 0;
		int i = index;
		do {
			switch (tokens.get(i).getType()) {
			case LPAREN, LBRACK, LBRACE -> depth++;
			case RPAREN, RBRACK, RBRACE -> depth--;
			default -> {
				// other tokens keep the depth
			}
			}
			i++;
		} while (i < tokens.size() && depth > 0);
		return i;
	}

	/** Returns the dotted name (e.g. of a package or annotation, possibly ending with ".*") from the index. */
	private String dottedName(int index) {
		return TokenStreamTextUtils.concatTokenTexts(tokens.subList(index, dottedNameEnd(index)));
	}

	/** Returns the index after the dotted name from the index. */
	private int dottedNameEnd(int index) {
		int end = index;
		if (isWord(end)) {
			end++;
		}
		// A ".*" is accepted as a step, so "java.util.*" is read in full.
		while (typeAt(end) == ETokenType.DOT && (isWord(end + 1) || typeAt(end + 1) == ETokenType.MULT)) {
			end += 2;
		}
		return end;
	}

	/** Returns whether the token at the index is a word (identifier or keyword). */
	private boolean isWord(int index) {
		// Keywords count as words, so names and modifiers that are also keywords are accepted.
		return index < tokens.size() && (typeAt(index).isIdentifier() || typeAt(index).isKeyword());
	}
}
