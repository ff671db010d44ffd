package eu.galriro.check.framework.shallowparser.languages.python;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for Python. It works on the tokens without comments (including docstrings, which the scanner makes
 * comments) and derives the blocks from the indentation of the lines. It creates:
 * <ul>
 * <li>META entities for imports ("import", "from"), named by the (first) dotted module name, and decorators
 * ("decorator", named by the decorator name; they precede the decorated entity as siblings);</li>
 * <li>TYPE entities ("class") named by the class name;</li>
 * <li>METHOD entities ("method" within a class, "function" elsewhere) named by the function name;</li>
 * <li>ATTRIBUTE entities ("attribute") for assignments to a name directly in a class body, named by the name;</li>
 * <li>STATEMENT entities: the compound statements "if", "elif", "else", "for", "while", "try", "except", "finally"
 * and "with" (named by their keyword; a statement followed by its elif, else, except or finally is continued),
 * "local variable" for assignments to a name in a function (named by the name) and "simple statement" for the other
 * simple statements (named by their first token).</li>
 * </ul>
 * The body of a compound statement, class or function (on the header line or the indented lines after it) forms its
 * children. Simple statements end before the line break or with their semicolon. The EOL tokens between entities
 * belong to no entity but the enclosing one.
 */
public class PythonShallowParser {

	/** The keywords that start compound statements. */
	private static final Set<ETokenType> COMPOUND_KEYWORDS = EnumSet.of(ETokenType.IF, ETokenType.ELIF,
			ETokenType.ELSE, ETokenType.FOR, ETokenType.WHILE, ETokenType.TRY, ETokenType.EXCEPT, ETokenType.FINALLY,
			ETokenType.WITH);

	/** The keywords that continue a preceding compound statement. */
	private static final Set<ETokenType> CONTINUATION_KEYWORDS = EnumSet.of(ETokenType.ELIF, ETokenType.ELSE,
			ETokenType.EXCEPT, ETokenType.FINALLY);

	/** The kinds of blocks, which decide the entities of assignments and functions. */
	private enum EBlock {
		/** The module level and the bodies of compound statements there. */
		MODULE,
		/** A class body. */
		CLASS,
		/** A function body and the bodies of compound statements there. */
		FUNCTION
	}

	/** The tokens without comments; the entities refer to these. */
	private final UnmodifiableList<IToken> tokens;

	/** The column of each token (meaningful for the first token of a line). */
	private final int[] columns;

	/** The index of the next token to parse. */
	private int position;

	/** Constructor. */
	public PythonShallowParser(List<IToken> allTokens) {
		List<IToken> kept = new ArrayList<>();
		List<Integer> keptColumns = new ArrayList<>();
		int lineStart = 0;
		for (IToken token : allTokens) {
			if (token.getType() == ETokenType.EOL) {
				// The EOL token moves the line start past its own text, so its own column is
				// negative; this never matters, because every column check first skips EOL tokens.
				lineStart = token.getOffset() + token.getText().length();
			}
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				kept.add(token);
				keptColumns.add(token.getOffset() - lineStart);
			}
		}
		tokens = CollectionUtils.asUnmodifiable(kept);
		columns = keptColumns.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		// An indentation of -1 accepts every line, so the module block runs to the last token.
		return parseBlock(-1, EBlock.MODULE);
	}

	/** Parses the lines from the position whose indentation is at least the given one. */
	private List<ShallowEntity> parseBlock(int indentation, EBlock block) {
		List<ShallowEntity> entities = new ArrayList<>();
		skipLineBreaks();
		// A line indented less than the block ends it and is left to the enclosing block. A deeper
		// line that does not follow a header still belongs to this block.
		while (position < tokens.size() && columns[position] >= indentation) {
			parseLine(entities, block);
			skipLineBreaks();
		}
		return entities;
	}

	/** Parses a decorator, class, function, compound statement or the simple statements of a line. */
	private void parseLine(List<ShallowEntity> entities, EBlock block) {
		int start = position;
		// Only the name is kept, e.g. "functools.wraps" for @functools.wraps(f). The arguments are
		// skipped to the line end, so the decorated definition becomes the next sibling.
		if (is(ETokenType.AT_OPERATOR)) {
			position++;
			String name = dottedName();
			skipToLineEnd();
			entities.add(entity(EShallowEntityType.META, "decorator", name, start, List.of(), true, false));
			return;
		}
		// The entity starts at "async", while the keyword and the name are read after it.
		int keyword = position;
		if (is(ETokenType.ASYNC)) {
			keyword++;
		}
		ETokenType type = typeAt(keyword);
		if (type == ETokenType.CLASS) {
			entities.add(parseCompound(EShallowEntityType.TYPE, "class", nameAfter(keyword), keyword, EBlock.CLASS));
		} else if (type == ETokenType.DEF) {
			// Only a def directly in a class body is a method; a def in an if or try within a
			// class is a function.
			String subtype = block == EBlock.CLASS ? "method" : "function";
			entities.add(parseCompound(EShallowEntityType.METHOD, subtype, nameAfter(keyword), keyword,
					EBlock.FUNCTION));
		} else if (COMPOUND_KEYWORDS.contains(type)) {
			String subtype = tokens.get(keyword).getText();
			// In a class, compound bodies are MODULE blocks, so assignments there are simple
			// statements, not attributes. In a function they stay FUNCTION blocks, so locals are
			// still found.
			entities.add(parseCompound(EShallowEntityType.STATEMENT, subtype, subtype, keyword,
					block == EBlock.CLASS ? EBlock.MODULE : block));
		} else {
			parseSimpleStatements(entities, block);
		}
	}

	/**
	 * Parses a class, function or compound statement from the position: the header up to its colon and the body.
	 * The body of a class or function is of the given kind of block.
	 */
	private ShallowEntity parseCompound(EShallowEntityType type, String subtype, String name, int keyword,
			EBlock bodyBlock) {
		int start = position;
		position = keyword;
		int depth = 0;
		// Colons in brackets (slices, annotations, dict literals) do not end the header. An EOL
		// ends it at any bracket depth.
		while (position < tokens.size() && !is(ETokenType.EOL) && !(depth == 0 && is(ETokenType.COLON))) {
			depth += bracketDelta(tokens.get(position).getType());
			position++;
		}
		// Without a colon the entity is incomplete and has no children, so indented lines after it
		// stay in the enclosing block.
		boolean completed = position < tokens.size() && is(ETokenType.COLON);
		List<ShallowEntity> children = new ArrayList<>();
		if (completed) {
			position++;
			// A body on the header line, as in "if x: return 1", holds only simple statements.
			if (position < tokens.size() && !is(ETokenType.EOL)) {
				parseSimpleStatements(children, bodyBlock);
			} else {
				skipLineBreaks();
				// The body must be indented deeper than the header's first token, and its first
				// line fixes the block indentation. Otherwise the body is empty, but the entity
				// still counts as completed.
				if (position < tokens.size() && columns[position] > columns[start]) {
					children = parseBlock(columns[position], bodyBlock);
				}
			}
		}
		int end = position;
		// Ending at the last child keeps out of the entity the EOL tokens that parseBlock skipped
		// after the body. Without children the entity ends at the position.
		if (!children.isEmpty()) {
			end = children.getLast().getEndTokenIndex();
		}
		return new ShallowEntity(type, subtype, name, tokens, start, end, children, completed,
				isContinuation(columns[start]));
	}

	/** Returns whether the next line starts at the given column with elif, else, except or finally. */
	private boolean isContinuation(int column) {
		int i = position;
		while (i < tokens.size() && tokens.get(i).getType() == ETokenType.EOL) {
			i++;
		}
		// Requiring the same column keeps an else of an outer statement from continuing an inner
		// one.
		return i < tokens.size() && columns[i] == column && CONTINUATION_KEYWORDS.contains(typeAt(i));
	}

	/** Parses the simple statements up to the end of the line. */
	private void parseSimpleStatements(List<ShallowEntity> entities, EBlock block) {
		while (position < tokens.size() && !is(ETokenType.EOL)) {
			int start = position;
			int depth = 0;
			while (position < tokens.size() && !is(ETokenType.EOL) && !(depth == 0 && is(ETokenType.SEMICOLON))) {
				depth += bracketDelta(tokens.get(position).getType());
				position++;
			}
			if (position < tokens.size() && is(ETokenType.SEMICOLON)) {
				position++;
			}
			entities.add(simpleStatement(start, block));
		}
	}

	/** Creates the entity of the simple statement from the given index to the position. */
	private ShallowEntity simpleStatement(int start, EBlock block) {
		IToken first = tokens.get(start);
		if (first.getType() == ETokenType.IMPORT || first.getType() == ETokenType.FROM) {
			int end = start + 1;
			// The name is the first dotted module: "from os.path import join" gives subtype "from"
			// and name "os.path", and "import a.b, c" gives "a.b".
			while (end < position && (typeAt(end) == ETokenType.IDENTIFIER || typeAt(end) == ETokenType.DOT)) {
				end++;
			}
			String name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(start + 1, end));
			return entity(EShallowEntityType.META, first.getText(), name, start, List.of(), true, false);
		}
		// Only a single name followed by "=" or ":" counts, so "x = 1" and "x: int" are
		// assignments but "self.x = 1" and "a, b = t" are not. The bound keeps the lookahead
		// inside the statement.
		boolean assignment = first.getType() == ETokenType.IDENTIFIER && start + 1 < position
				&& (typeAt(start + 1) == ETokenType.EQ || typeAt(start + 1) == ETokenType.COLON);
		if (assignment && block == EBlock.CLASS) {
			return entity(EShallowEntityType.ATTRIBUTE, "attribute", first.getText(), start, List.of(), true, false);
		}
		if (assignment && block == EBlock.FUNCTION) {
			return entity(EShallowEntityType.STATEMENT, "local variable", first.getText(), start, List.of(), true,
					false);
		}
		return entity(EShallowEntityType.STATEMENT, "simple statement", first.getText(), start, List.of(), true,
				false);
	}

	/** Returns +1 for an opening, -1 for a closing bracket, 0 otherwise. */
	private static int bracketDelta(ETokenType type) {
		return switch (type) {
		case LPAREN, LBRACK, LBRACE -> 1;
		case RPAREN, RBRACK, RBRACE -> -1;
		default -> 0;
		};
	}

	/** Returns the text of the identifier after the keyword at the given index, or null. */
	private String nameAfter(int keyword) {
		if (typeAt(keyword + 1) == ETokenType.IDENTIFIER) {
			return tokens.get(keyword + 1).getText();
		}
		return null;
	}

	/** Reads a dotted name from the position. */
	private String dottedName() {
		int start = position;
		while (position < tokens.size() && (is(ETokenType.IDENTIFIER) || is(ETokenType.DOT))) {
			position++;
		}
		return TokenStreamTextUtils.concatTokenTexts(tokens.subList(start, position));
	}

	/** Moves the position to the next EOL token (or the end). */
	private void skipToLineEnd() {
		while (position < tokens.size() && !is(ETokenType.EOL)) {
			position++;
		}
	}

	/** Moves the position past EOL tokens. */
	private void skipLineBreaks() {
		while (position < tokens.size() && is(ETokenType.EOL)) {
			position++;
		}
	}

	/** Returns whether the token at the position has the given type. */
	private boolean is(ETokenType type) {
		// No bounds check here; callers test position < tokens.size() first.
		return tokens.get(position).getType() == type;
	}

	/** Returns the type of the token at the index, or null beyond the tokens. */
	private ETokenType typeAt(int index) {
		if (index < tokens.size()) {
			return tokens.get(index).getType();
		}
		return null;
	}

	/** Creates an entity from the given index to the position. */
	private ShallowEntity entity(EShallowEntityType type, String subtype, String name, int start,
			List<ShallowEntity> children, boolean completed, boolean continued) {
		return new ShallowEntity(type, subtype, name, tokens, start, position, children, completed, continued);
	}
}
