package eu.galriro.check.framework.shallowparser.languages.swift;

import static eu.galriro.check.framework.scanner.ETokenType.AND;
import static eu.galriro.check.framework.scanner.ETokenType.ANDAND;
import static eu.galriro.check.framework.scanner.ETokenType.ARROW;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.DIV;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.EQEQ;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.MINUS;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.NOTEQ;
import static eu.galriro.check.framework.scanner.ETokenType.OR;
import static eu.galriro.check.framework.scanner.ETokenType.OROR;
import static eu.galriro.check.framework.scanner.ETokenType.PLUS;
import static eu.galriro.check.framework.scanner.ETokenType.QUESTION;
import static eu.galriro.check.framework.scanner.ETokenType.XOR;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for Swift. Swift ends a simple statement at a line break unless the next line goes on with the
 * expression, as it does when it starts with a member access or a binary operator (or the line ends with one). It
 * works on the tokens without comments (keeping the EOL tokens) and creates:
 * <ul>
 * <li>META entities for imports ("import", named by the module), type aliases ("type alias"), associated types
 * ("associated type"), switch labels ("case", "default") and conditional compilation ("preprocessor directive");</li>
 * <li>TYPE entities ("class", "struct", "enum", "protocol", "extension", "actor") named by the type name;</li>
 * <li>METHOD entities ("method" in a type, "function" elsewhere, "initializer", "deinitializer", "subscript", and
 * "accessor" for get, set, willSet and didSet, named by the accessor word) named by the function name;</li>
 * <li>ATTRIBUTE entities outside functions: "attribute" (var), "constant" (let) and "enum literal" (case), named by
 * the (first) declared name;</li>
 * <li>STATEMENT entities: "local variable" (var or let in a function body, named by the name), "if", "else if",
 * "else", "guard", "for", "while", "repeat", "switch", "do", "catch", "defer" (named by their keyword; an if or do
 * followed by its else or catch is continued) and "simple statement" (named by its first token).</li>
 * </ul>
 * Attributes ("@objc") and modifiers belong to the declaration they precede. The braces of a block belong to the
 * entity that owns it; its declarations and statements are the entity's children. Closures stay within their
 * statement. The EOL tokens between entities belong to no entity but the enclosing one.
 */
public class SwiftShallowParser extends ShallowParserBase {

	/** The types of tokens that, at the start of a line, continue the simple statement of the line before. */
	public static final Set<ETokenType> CONTINUES_SIMPLE_STATEMENTS = Collections.unmodifiableSet(EnumSet.of(DOT,
			QUESTION, COLON, ARROW, EQ, EQEQ, NOTEQ, LT, GT, PLUS, MINUS, MULT, DIV, AND, ANDAND, OR, OROR, XOR));

	/** The types of tokens that, at the end of a line, continue the statement on the next line. */
	private static final Set<ETokenType> CONTINUES_NEXT_LINE = EnumSet.of(DOT, ARROW, EQ, EQEQ, NOTEQ, PLUS, MINUS,
			MULT, DIV, AND, ANDAND, OR, OROR, XOR, ETokenType.COMMA, ETokenType.PLUSEQ, ETokenType.MINUSEQ,
			ETokenType.DOUBLE_QUESTION);

	/** The words that may precede a declaration as modifiers. */
	private static final Set<String> MODIFIERS = Set.of("public", "private", "fileprivate", "internal", "open",
			"package", "static", "class", "final", "override", "mutating", "nonmutating", "lazy", "weak", "unowned",
			"dynamic", "optional", "required", "convenience", "indirect", "prefix", "postfix", "infix",
			"nonisolated", "distributed");

	/** The keywords of declarations (after which "class" is a modifier). */
	private static final Set<String> DECLARATION_KEYWORDS = Set.of("func", "var", "let", "init", "deinit",
			"subscript", "typealias");

	/** The keywords of type declarations. */
	private static final Set<String> TYPE_KEYWORDS = Set.of("class", "struct", "enum", "protocol", "extension",
			"actor");

	/** The keywords of statements with a block. */
	private static final Set<String> BLOCK_STATEMENT_KEYWORDS = Set.of("if", "guard", "for", "while", "repeat",
			"switch", "do", "catch", "defer", "else");

	/** The words that start the accessors of a property. */
	private static final Set<String> ACCESSORS = Set.of("get", "set", "willSet", "didSet");

	/** The kinds of blocks, which decide the entities of declarations. */
	private enum EBlock {
		/** The file level. */
		MODULE,
		/** A type body. */
		TYPE,
		/** A function, accessor, closure or statement body. */
		FUNCTION
	}

	/** Constructor. */
	public SwiftShallowParser(List<IToken> tokens) {
		super(tokens);
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			entities.addAll(parseBlock(EBlock.MODULE));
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
			// The token at start is never an EOL, semicolon or closing brace, so every parseEntity
			// call consumes at least one token and this loop ends.
			while (position < tokens.size() && (is(ETokenType.EOL) || is(ETokenType.SEMICOLON))) {
				position++;
			}
			if (position >= tokens.size() || is(ETokenType.RBRACE)) {
				return entities;
			}
			entities.add(parseEntity(block));
		}
	}

	/** Parses the declaration or statement at the position. */
	private ShallowEntity parseEntity(EBlock block) {
		int start = position;
		if (is(ETokenType.PREPROCESSOR_DIRECTIVE)) {
			position++;
			return entity(EShallowEntityType.META, "preprocessor directive", textAt(start), start, List.of(), true);
		}
		// The entity starts at its first attribute or modifier; the keyword after them picks the
		// kind.
		int keyword = skipModifiers(start);
		String word = textAt(keyword);
		position = Math.min(keyword + 1, tokens.size());
		if (TYPE_KEYWORDS.contains(word)) {
			return parseWithBody(EShallowEntityType.TYPE, word, textAt(keyword + 1), start, EBlock.TYPE, false);
		}
		switch (word) {
		case "func":
			String subtype = block == EBlock.TYPE ? "method" : "function";
			return parseWithBody(EShallowEntityType.METHOD, subtype, textAt(keyword + 1), start, EBlock.FUNCTION, true);
		case "init", "deinit", "subscript":
			String methodSubtype = Map.of("init", "initializer", "deinit", "deinitializer").getOrDefault(word, word);
			return parseWithBody(EShallowEntityType.METHOD, methodSubtype, word, start, EBlock.FUNCTION, true);
		case "var", "let":
			return parseVariable(block, word, start);
		case "typealias", "associatedtype", "import":
			skipToStatementEnd();
			String metaSubtype = Map.of("typealias", "type alias", "associatedtype", "associated type").getOrDefault(word,
					word);
			return entity(EShallowEntityType.META, metaSubtype, textAt(keyword + 1), start, List.of(), true);
		case "case", "default":
			// In a type body CASE declares enum literals, and "case a, b" is one entity named "a".
			// Elsewhere it is a switch label up to its colon, a sibling of the statements after
			// it. The colon search passes bracketed groups, and the label is complete only if the
			// colon comes before a closing brace.
			if (block == EBlock.TYPE) {
				skipToStatementEnd();
				return entity(EShallowEntityType.ATTRIBUTE, "enum literal", textAt(keyword + 1), start, List.of(),
						true);
			}
			while (position < tokens.size() && !is(ETokenType.COLON) && !is(ETokenType.RBRACE)) {
				advance();
			}
			boolean completed = consume(ETokenType.COLON);
			return entity(EShallowEntityType.META, word, word, start, List.of(), completed);
		default:
			// Only a keyword at the very start makes a block statement; after attributes or
			// modifiers the tokens are a simple statement. ELSE and CATCH arrive here as entities
			// of their own, after the IF or DO marked continued.
			if (BLOCK_STATEMENT_KEYWORDS.contains(word) && keyword == start) {
				return parseBlockStatement(word, start);
			}
			// Rescans from start, so the statement includes the words skipModifiers passed.
			position = start;
			skipToStatementEnd();
			return entity(EShallowEntityType.STATEMENT, "simple statement", textAt(start), start, List.of(), true);
		}
	}

	/**
	 * Returns the index after the attributes and modifiers from the given index. A modifier word counts only if a
	 * word follows it (after its parenthesized argument, as in "private(set)"); "class" only if a declaration or
	 * another modifier follows.
	 */
	private int skipModifiers(int index) {
		int i = index;
		while (i < tokens.size()) {
			// Passes "@" and the attribute name, its arguments as in "@available(...)", and the
			// line breaks after an attribute on its own line.
			if (typeAt(i) == ETokenType.AT_OPERATOR) {
				i = skipParentheses(i + 2);
				while (typeAt(i) == ETokenType.EOL) {
					i++;
				}
			} else if (MODIFIERS.contains(textAt(i)) && isWord(skipParentheses(i + 1)) && (!"class".equals(
					textAt(i)) || isModifierOrDeclaration(textAt(skipParentheses(i + 1))))) {
				// "class" is a modifier only before a modifier or declaration keyword, as in
				// "class func", so "class Foo" stays a type declaration.
				i = skipParentheses(i + 1);
			} else {
				return i;
			}
		}
		return i;
	}

	/** Returns whether the word is a modifier or a declaration keyword. */
	private static boolean isModifierOrDeclaration(String word) {
		return MODIFIERS.contains(word) || DECLARATION_KEYWORDS.contains(word);
	}

	/** Returns the index after the parenthesized tokens at the index, or the index if there is no parenthesis. */
	private int skipParentheses(int index) {
		if (typeAt(index) != ETokenType.LPAREN) {
			return index;
		}
		// Borrows skipToMatchingClose, which moves the position, and restores it. An unbalanced
		// parenthesis gives the token count.
		int saved = position;
		position = index;
		skipToMatchingClose();
		int end = position;
		position = saved;
		return end;
	}

	/**
	 * Parses a type or function from its keyword (after the position) up to the end of its braced body, whose
	 * entities are of the given block kind. A function without body (a protocol requirement) ends with its statement.
	 */
	private ShallowEntity parseWithBody(EShallowEntityType type, String subtype, String name, int start,
			EBlock bodyBlock, boolean mayLackBody) {
		// The header ends at the body's "{", at a closing brace of the enclosing block, or for a
		// function that may lack a body at a statement end. It does not end there if the next line
		// starts with "{" or "where". advance passes bracketed groups, so parameter lists never
		// stop it.
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.RBRACE)
				&& !(mayLackBody && isStatementEnd() && typeAt(skipLineBreaks(position)) != ETokenType.LBRACE
						&& !"where".equals(textAt(skipLineBreaks(position))))) {
			advance();
		}
		if (position < tokens.size() && is(ETokenType.LBRACE)) {
			return parseBody(type, subtype, name, start, bodyBlock, false);
		}
		// Without body, only a function counts as complete.
		return entity(type, subtype, name, start, List.of(), mayLackBody);
	}

	/** Parses the braced body at the position and creates the entity from the given start up to its end. */
	private ShallowEntity parseBody(EShallowEntityType type, String subtype, String name, int start, EBlock bodyBlock,
			boolean continued) {
		position++;
		List<ShallowEntity> children = parseBlock(bodyBlock);
		boolean completed = consume(ETokenType.RBRACE);
		return new ShallowEntity(type, subtype, name, tokens, start, position, children, completed,
				continued && isFollowedByContinuation(subtype));
	}

	/**
	 * Parses a variable or constant: an attribute in a type or at file level, a local variable elsewhere. A braced block
	 * after the type (or one with willSet/didSet after the initializer) holds its accessors or getter body.
	 */
	private ShallowEntity parseVariable(EBlock block, String keyword, int start) {
		EShallowEntityType type = EShallowEntityType.STATEMENT;
		String subtype = "local variable";
		if (block != EBlock.FUNCTION) {
			type = EShallowEntityType.ATTRIBUTE;
			subtype = keyword.equals("let") ? "constant" : "attribute";
		}
		// For a tuple pattern "let (a, b)" the name is the first element.
		String name = textAt(position);
		if (is(ETokenType.LPAREN)) {
			name = textAt(position + 1);
		}
		boolean initialized = false;
		while (position < tokens.size() && !isStatementEnd()) {
			if (is(ETokenType.EQ)) {
				initialized = true;
			}
			// Before "=", a brace opens the getter or accessors ("var x: Int { get }"). After "=",
			// only a block starting with an accessor word counts; a closure value such as "= { ...
			// }()" is passed by advance.
			if (is(ETokenType.LBRACE) && (!initialized || ACCESSORS.contains(textAt(skipLineBreaks(position + 1))))) {
				position++;
				List<ShallowEntity> children = parseAccessors();
				boolean completed = consume(ETokenType.RBRACE);
				return new ShallowEntity(type, subtype, name, tokens, start, position, children, completed, false);
			}
			advance();
		}
		// Only a semicolon is consumed; a line break is left for parseBlock.
		consume(ETokenType.SEMICOLON);
		return entity(type, subtype, name, start, List.of(), true);
	}

	/** Parses the accessors of a property (or the statements of a getter without "get") up to the closing brace. */
	private List<ShallowEntity> parseAccessors() {
		position = skipLineBreaks(position);
		// A block without an accessor word is a getter's body, parsed as statements. Modifiers
		// such as "mutating" may precede the accessor word.
		if (!ACCESSORS.contains(textAt(skipModifiers(position)))) {
			return parseBlock(EBlock.FUNCTION);
		}
		List<ShallowEntity> accessors = new ArrayList<>();
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			int start = position;
			int keyword = skipModifiers(position);
			String name = textAt(keyword);
			position = skipParentheses(keyword + 1);
			while (typeAt(position) == ETokenType.IDENTIFIER) {
				// effects such as "async" or "throws"
				position++;
			}
			if (is(ETokenType.LBRACE)) {
				accessors.add(parseBody(EShallowEntityType.METHOD, "accessor", name, start, EBlock.FUNCTION, false));
			} else {
				position = Math.max(position, keyword + 1);
				// An accessor without body, as in a protocol's "{ get set }", covers its modifiers
				// and word.
				accessors.add(entity(EShallowEntityType.METHOD, "accessor", name, start, List.of(), true));
			}
			position = skipLineBreaks(position);
		}
		return accessors;
	}

	/**
	 * Parses a statement with block from its keyword at the position: its header up to the opening brace, the body,
	 * and for "repeat" the "while" condition after it.
	 */
	private ShallowEntity parseBlockStatement(String keyword, int start) {
		String subtype = keyword;
		// The position is after the keyword; "else if" is one entity whose header scan passes the
		// IF.
		if (keyword.equals("else") && typeAt(position) == ETokenType.IF) {
			subtype = "else if";
		}
		// The header runs to the first "{" outside brackets, so a guard's ELSE is part of it.
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.RBRACE)) {
			advance();
		}
		if (position >= tokens.size() || is(ETokenType.RBRACE)) {
			return entity(EShallowEntityType.STATEMENT, subtype, keyword, start, List.of(), false);
		}
		ShallowEntity statement = parseBody(EShallowEntityType.STATEMENT, subtype, keyword, start, EBlock.FUNCTION,
				true);
		// Only a WHILE directly after the repeat's closing brace, with no line break between them,
		// is its condition. The entity is then rebuilt to end after that condition.
		if (!keyword.equals("repeat") || typeAt(position) != ETokenType.WHILE) {
			return statement;
		}
		skipToStatementEnd();
		return new ShallowEntity(EShallowEntityType.STATEMENT, subtype, keyword, tokens, start, position,
				statement.getChildren(), true, false);
	}

	/** Returns whether the next token after line breaks continues the statement (else after if, catch after do). */
	private boolean isFollowedByContinuation(String subtype) {
		ETokenType next = typeAt(skipLineBreaks(position));
		// Looks past line breaks, so "}" followed by "else {" on the next line still continues the
		// IF. Catches chain after DO and after each other.
		return (next == ETokenType.ELSE && (subtype.equals("if") || subtype.equals("else if")))
				|| (next == ETokenType.CATCH && (subtype.equals("do") || subtype.equals("catch")));
	}

	/** Moves the position to the end of the statement, including a terminating semicolon. */
	private void skipToStatementEnd() {
		while (position < tokens.size() && !isStatementEnd()) {
			advance();
		}
		consume(ETokenType.SEMICOLON);
	}

	/**
	 * Returns whether the token at the position ends a statement: a semicolon, a closing brace, a directive, or a line
	 * break after which the statement does not go on (see {@link #CONTINUES_SIMPLE_STATEMENTS}).
	 */
	private boolean isStatementEnd() {
		ETokenType type = typeAt(position);
		if (type == ETokenType.EOL) {
			// A line break ends the statement unless the line ends with a continuing token (e.g.
			// "+" or ",") or the next line starts with one (e.g. ".map"). Scans start after a
			// non-EOL token, so position - 1 is in range.
			ETokenType next = typeAt(skipLineBreaks(position));
			return !CONTINUES_NEXT_LINE.contains(typeAt(position - 1)) && !CONTINUES_SIMPLE_STATEMENTS.contains(next);
		}
		// A closing brace ends the statement without being consumed. A directive ends it, so
		// directives become entities of their own.
		return type == ETokenType.SEMICOLON || type == ETokenType.RBRACE
				|| type == ETokenType.PREPROCESSOR_DIRECTIVE;
	}

	/** Moves past the token at the position, or past the bracketed tokens it opens. */
	private void advance() {
		// Brackets are passed whole, so line breaks, semicolons and braces inside argument lists
		// and closures neither end a statement nor open a body.
		if (is(ETokenType.LPAREN) || is(ETokenType.LBRACK) || is(ETokenType.LBRACE)) {
			skipToMatchingClose();
		} else {
			position++;
		}
	}

	/** Moves from the opening bracket at the position past its matching closing bracket (or to the end). */
	private void skipToMatchingClose() {
		int depth = 0;
		do {
			// All bracket kinds share one depth. The opener at the position is counted first, and
			// an unbalanced one runs to the end.
			switch (tokens.get(position).getType()) {
			case LPAREN, LBRACK, LBRACE -> depth++;
			case RPAREN, RBRACK, RBRACE -> depth--;
			default -> {
				// other tokens keep the depth
			}
			}
			position++;
		} while (position < tokens.size() && depth > 0);
	}

	/** Returns the index of the first token from the given index that is no EOL. */
	private int skipLineBreaks(int index) {
		int i = index;
		while (typeAt(i) == ETokenType.EOL) {
			i++;
		}
		return i;
	}

	/** Returns whether the token at the index is a word (identifier or keyword). */
	private boolean isWord(int index) {
		return index < tokens.size() && (tokens.get(index).getType().isIdentifier() || typeAt(index).isKeyword());
	}
}
