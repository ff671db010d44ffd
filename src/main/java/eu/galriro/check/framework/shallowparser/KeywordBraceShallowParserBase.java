package eu.galriro.check.framework.shallowparser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class of the shallow parsers for the brace languages whose statements follow their keywords (JavaScript, PHP,
 * Kotlin and Go). It parses what these languages share, and each language adds its declarations, the entities that
 * start within expressions (lambdas, function literals) and its rule for line breaks. It works on the tokens without
 * comments (an {@link ETokenType#EOL} between statements belongs to no entity but the enclosing one) and creates:
 * <ul>
 * <li>META entities for annotations ("annotation", named by the name without "@"), switch labels ("case", "default")
 * and labels ("label", named by the label);</li>
 * <li>STATEMENT entities for the control statements the language names, with the subtype of their keyword ("if",
 * "for", "while", "switch", "catch", ...) and "else", "else if", "do", "try", "finally", named by their first token
 * (an if or else if followed by its else, and a try or catch followed by its catch or finally, is continued); "block",
 * "empty statement", and "simple statement" (named by its first token) for all others;</li>
 * <li>METHOD entities for lambdas ("lambda", without name), with a "lambda expression" statement as body if it has no
 * braces;</li>
 * <li>and the declarations of the language (types, functions, attributes, imports, local variables).</li>
 * </ul>
 * The braces of a block belong to the entity that owns it; its statements are the entity's children. Case labels and
 * the statements after them are siblings. Lambdas in statements and in the headers of control statements are children
 * of the statement. A statement ends with a semicolon, before a closing brace or an else without open if, or (unless
 * the language requires semicolons) at a line break outside brackets that the language lets end it.
 */
public abstract class KeywordBraceShallowParserBase extends BraceShallowParserBase {

	/** The kinds of blocks, which decide the entities of declarations. */
	protected enum EBlock {
		/** The file level. */
		MODULE,
		/** A type body. */
		TYPE,
		/** A function, lambda or statement body. */
		FUNCTION
	}

	/** The types of the keywords of control statements without header. */
	private static final Set<ETokenType> NO_HEADER_STATEMENTS = EnumSet.of(ETokenType.ELSE, ETokenType.TRY,
			ETokenType.FINALLY);

	/** The token types that, at the end of a line, do not let the statement end there. */
	private static final Set<ETokenType> CONTINUES_NEXT_LINE = EnumSet.of(ETokenType.COMMA, ETokenType.DOT,
			ETokenType.COLON, ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE);

	/** The operators after which a statement may end: postfix ones and the angle bracket closing type arguments. */
	private static final Set<ETokenType> LINE_END_OPERATORS = EnumSet.of(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS,
			ETokenType.DOUBLE_EXCLAMATION, ETokenType.GT);

	/** The keywords of the control statements with a header (in parentheses or up to the body). */
	private final Set<String> headerStatements;

	/** The kind of the block being parsed. */
	protected EBlock block = EBlock.MODULE;

	/** The depth of brackets within the current statement; line breaks end statements only outside them. */
	private int nesting;

	/** Constructor; drops the comments from the tokens. */
	protected KeywordBraceShallowParserBase(List<IToken> tokens, Set<String> headerStatements) {
		super(tokens);
		this.headerStatements = headerStatements;
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			entities.addAll(parseStatements());
			if (position < tokens.size()) {
				// a stray closing brace
				position++;
			}
		}
		return entities;
	}

	/**
	 * Parses the declaration starting at the position (in the current {@link #block}) and returns it, or returns null
	 * if none starts there.
	 */
	protected abstract ShallowEntity parseDeclaration(int start);

	/**
	 * Parses the entity (e.g. a lambda) that starts within an expression at the position and returns it, or returns
	 * null (keeping the position) if none starts there.
	 */
	protected abstract ShallowEntity parseExpressionEntity();

	/**
	 * Returns whether a line break between the tokens at the given indices (outside brackets) ends the statement. By
	 * default it does, unless the line ends with an operator (other than a postfix one or a closing angle bracket), a
	 * separator or an opening bracket, or the next line starts with a token that {@link #continuesPreviousLine(ETokenType) continues it}.
	 */
	protected boolean endsAtLineBreak(int previous, int next) {
		ETokenType before = typeAt(previous);
		boolean lineEndContinues = CONTINUES_NEXT_LINE.contains(before)
				|| (before.isOperator() && !LINE_END_OPERATORS.contains(before));
		return !lineEndContinues && !continuesPreviousLine(typeAt(next));
	}

	/** Returns whether a token of the type at the start of a line continues the statement of the line before. */
	protected abstract boolean continuesPreviousLine(ETokenType type);

	/** Returns whether statements must end with a semicolon (otherwise a line break may end them). */
	protected boolean requiresSemicolons() {
		return false;
	}

	/** Returns whether the body of an enum starts with a list of its literals, separated by commas. */
	protected boolean hasEnumLiteralList() {
		return true;
	}

	/** Returns whether "@" before a name starts an annotation (otherwise it is an operator of the statement). */
	protected boolean hasAnnotations() {
		return true;
	}

	/** Returns whether the headers of control statements are in parentheses (otherwise they run up to the body). */
	protected boolean hasParenthesizedHeaders() {
		return true;
	}

	/**
	 * Returns the text of the word (identifier or keyword) at the index, as the parser compares it with keywords, or ""
	 * for other tokens.
	 */
	protected String keyword(int index) {
		ETokenType type = typeAt(index);
		if (type != null && (type.isIdentifier() || type.isKeyword())) {
			return tokens.get(index).getText();
		}
		return "";
	}

	@Override
	protected List<ShallowEntity> parseStatements() {
		List<ShallowEntity> statements = new ArrayList<>();
		while (true) {
			position = skipLineBreaks(position);
			if (position >= tokens.size() || is(ETokenType.RBRACE)) {
				return statements;
			}
			parseStatement(statements);
		}
	}

	/**
	 * Parses the statement or declaration after the line breaks at the position and adds its entities; adds none if a
	 * closing brace or the end of the tokens follows the line breaks.
	 */
	@Override
	protected void parseStatement(List<ShallowEntity> statements) {
		position = skipLineBreaks(position);
		if (position >= tokens.size() || is(ETokenType.RBRACE)) {
			return;
		}
		int start = position;
		String word = keyword(position);
		if (hasAnnotations() && is(ETokenType.AT_OPERATOR) && isAt(position + 1, ETokenType.IDENTIFIER)) {
			statements.add(parseAnnotation());
		} else if (is(ETokenType.SEMICOLON)) {
			position++;
			statements.add(entity(EShallowEntityType.STATEMENT, "empty statement", ";", start, List.of(), true));
		} else if (is(ETokenType.LBRACE)) {
			Body body = parseBlock();
			statements.add(entity(EShallowEntityType.STATEMENT, "block", "{", start, body.children(),
					body.completed()));
		} else if (is(ETokenType.DO)) {
			statements.add(parseDoWhile(start));
		} else if (headerStatements.contains(word) || isIn(position, NO_HEADER_STATEMENTS)) {
			statements.add(parseControlStatement(start, word));
		} else if (block != EBlock.TYPE && (is(ETokenType.CASE) || is(ETokenType.DEFAULT))) {
			statements.add(parseSwitchLabel());
		} else if (block != EBlock.TYPE && is(ETokenType.IDENTIFIER) && isAt(position + 1, ETokenType.COLON)) {
			position += 2;
			statements.add(entity(EShallowEntityType.META, "label", word, start, List.of(), true));
		} else {
			ShallowEntity declaration = parseDeclaration(start);
			if (declaration == null) {
				position = start;
				declaration = parseFallback(start);
			}
			statements.add(declaration);
		}
	}

	/** Parses what is no declaration: an attribute in a type (named by its first identifier), else a simple statement. */
	private ShallowEntity parseFallback(int start) {
		if (block != EBlock.TYPE) {
			return parseSimpleStatement(start, EShallowEntityType.STATEMENT, "simple statement", textAt(start));
		}
		int nameIndex = start;
		while (nameIndex < tokens.size() - 1 && !isAt(nameIndex, ETokenType.IDENTIFIER, ETokenType.SEMICOLON,
				ETokenType.RBRACE, ETokenType.EOL)) {
			nameIndex++;
		}
		return parseSimpleStatement(start, EShallowEntityType.ATTRIBUTE, "attribute", textAt(nameIndex));
	}

	/**
	 * Parses an annotation ("@name", dotted, with arguments, possibly after a use-site target as in "@file:name") as
	 * META entity named by the name.
	 */
	private ShallowEntity parseAnnotation() {
		int start = position;
		position++;
		int nameStart = position;
		position++;
		while ((is(ETokenType.DOT) || is(ETokenType.COLON)) && isAt(position + 1, ETokenType.IDENTIFIER)) {
			position += 2;
		}
		String name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(nameStart, position));
		if (is(ETokenType.LPAREN)) {
			position = afterMatchingClose(position);
		}
		return entity(EShallowEntityType.META, "annotation", name, start, List.of(), true);
	}

	/** Parses a switch label ("case ...:" or "default:"; PHP also allows a semicolon) as META entity. */
	private ShallowEntity parseSwitchLabel() {
		int start = position;
		position++;
		while (position < tokens.size() && !isAt(position, ETokenType.COLON, ETokenType.SEMICOLON, ETokenType.LBRACE,
				ETokenType.RBRACE)) {
			advance();
		}
		boolean completed = consume(ETokenType.COLON) || consume(ETokenType.SEMICOLON);
		String subtype = tokens.get(start).getText();
		return entity(EShallowEntityType.META, subtype, subtype, start, List.of(), completed);
	}

	/**
	 * Parses a control statement from its keyword: the header (if the statement has one, with the lambdas in it as
	 * children) and the body.
	 */
	protected ShallowEntity parseControlStatement(int start, String keyword) {
		String subtype = keyword;
		position++;
		if (typeAt(start) == ETokenType.ELSE && is(ETokenType.IF)) {
			subtype = "else if";
			position++;
		}
		List<ShallowEntity> children = new ArrayList<>();
		if (!isIn(start, NO_HEADER_STATEMENTS) || subtype.equals("else if")) {
			children.addAll(parseHeader());
		}
		Body body = parseControlBody(subtype);
		children.addAll(body.children());
		ETokenType next = typeAt(skipLineBreaks(position));
		boolean continued = switch (subtype) {
		case "if", "else if", "elseif" -> next == ETokenType.ELSE || next == ETokenType.ELSEIF;
		case "try", "catch" -> next == ETokenType.CATCH || next == ETokenType.FINALLY;
		default -> false;
		};
		return entity(EShallowEntityType.STATEMENT, subtype, textAt(start), start, children, body.completed(),
				continued);
	}

	/**
	 * Parses the header of a control statement: the tokens in parentheses (if the language puts headers in
	 * parentheses) or up to the opening brace of the body, and returns the entities in it.
	 */
	private List<ShallowEntity> parseHeader() {
		List<ShallowEntity> children = new ArrayList<>();
		if (!hasParenthesizedHeaders()) {
			while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.RBRACE)) {
				advance();
			}
		} else if (is(ETokenType.LPAREN)) {
			int headerEnd = afterMatchingClose(position);
			position++;
			nesting++;
			while (position < headerEnd - 1) {
				children.addAll(scanExpression(false));
				position++;
			}
			nesting--;
			position = headerEnd;
		}
		return children;
	}

	/** Parses the body of the control statement with the given subtype; the language may parse some specially. */
	protected Body parseControlBody(String subtype) {
		return parseBody();
	}

	@Override
	protected Body parseBody() {
		position = skipLineBreaks(position);
		return super.parseBody();
	}

	/** Parses a do-while loop; the while part ends it. */
	@Override
	protected ShallowEntity parseDoWhile(int start) {
		position++;
		Body body = parseBody();
		position = skipLineBreaks(position);
		boolean completed = consume(ETokenType.WHILE) && body.completed();
		if (is(ETokenType.LPAREN)) {
			position = afterMatchingClose(position);
		}
		completed = endStatement() && completed;
		return entity(EShallowEntityType.STATEMENT, "do", "do", start, body.children(), completed);
	}

	/**
	 * Parses a statement or declaration from the start up to its end as an entity of the given type, with the
	 * entities in its expression as children.
	 */
	protected ShallowEntity parseSimpleStatement(int start, EShallowEntityType type, String subtype, String name) {
		position = start;
		List<ShallowEntity> children = scanToSemicolon();
		boolean completed = endStatement();
		if (position == start) {
			position++;
		}
		return entity(type, subtype, name, start, children, completed);
	}

	/**
	 * Parses a type from the start; the position is after its keyword. A braced body holds the members (those of an
	 * "enum" start with its {@link #hasEnumLiteralList() list of literals}), which the language may precede by the
	 * given children (e.g. attributes of a constructor); without body, the type ends like a statement.
	 */
	protected ShallowEntity parseType(int start, String subtype, List<ShallowEntity> headerChildren) {
		String name = null;
		if (is(ETokenType.IDENTIFIER)) {
			name = textAt(position);
		}
		int headerStart = position;
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !isHeaderEnd(headerStart)) {
			advance();
		}
		List<ShallowEntity> children = new ArrayList<>(headerChildren);
		if (!is(ETokenType.LBRACE)) {
			return entity(EShallowEntityType.TYPE, subtype, name, start, children, endStatement());
		}
		position++;
		if (subtype.equals("enum") && hasEnumLiteralList()) {
			children.addAll(parseEnumLiterals());
		}
		Body body = parseStatementsIn(EBlock.TYPE);
		children.addAll(body.children());
		return entity(EShallowEntityType.TYPE, subtype, name, start, children, body.completed());
	}

	/**
	 * Parses the literals at the start of an enum body ("enum literal" attributes named by their name, each with its
	 * arguments, body and comma) up to a semicolon (which is consumed) or the closing brace.
	 */
	private List<ShallowEntity> parseEnumLiterals() {
		List<ShallowEntity> literals = new ArrayList<>();
		while (true) {
			position = skipLineBreaks(position);
			if (position >= tokens.size() || is(ETokenType.RBRACE) || consume(ETokenType.SEMICOLON)) {
				return literals;
			}
			int start = position;
			while (position < tokens.size() && !isAt(position, ETokenType.COMMA, ETokenType.SEMICOLON,
					ETokenType.RBRACE)) {
				advance();
			}
			consume(ETokenType.COMMA);
			literals.add(entity(EShallowEntityType.ATTRIBUTE, "enum literal", textAt(start), start, List.of(), true));
		}
	}

	/**
	 * Parses a function, method or constructor from the start; the position is after its name. Its header runs up to
	 * its body: a block, or an expression after "=" (whose entities become children); without body, the function ends
	 * like a statement.
	 */
	protected ShallowEntity parseFunction(int start, String subtype, String name) {
		int headerStart = position;
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.EQ)
				&& !isHeaderEnd(headerStart)) {
			advance();
		}
		if (is(ETokenType.LBRACE)) {
			Body body = parseBlockIn(EBlock.FUNCTION);
			return entity(EShallowEntityType.METHOD, subtype, name, start, body.children(), body.completed());
		}
		List<ShallowEntity> children = new ArrayList<>();
		if (consume(ETokenType.EQ)) {
			children.addAll(scanToSemicolon());
		}
		return entity(EShallowEntityType.METHOD, subtype, name, start, children, endStatement());
	}

	/**
	 * Parses a lambda from the start; the position is at its body: a block, or an expression that becomes a "lambda
	 * expression" statement.
	 */
	protected ShallowEntity parseLambdaBody(int start) {
		if (is(ETokenType.LBRACE)) {
			Body body = parseBlockIn(EBlock.FUNCTION);
			return entity(EShallowEntityType.METHOD, "lambda", null, start, body.children(), body.completed());
		}
		int bodyStart = position;
		List<ShallowEntity> bodyChildren = scanExpression(true);
		List<ShallowEntity> children = new ArrayList<>();
		if (position > bodyStart) {
			children.add(entity(EShallowEntityType.STATEMENT, "lambda expression", textAt(bodyStart), bodyStart,
					bodyChildren, true));
		}
		return entity(EShallowEntityType.METHOD, "lambda", null, start, children, position > bodyStart);
	}

	/** Parses the braced block at the position as a block of the given kind. */
	protected Body parseBlockIn(EBlock kind) {
		position++;
		return parseStatementsIn(kind);
	}

	/** Parses statements of a block of the given kind up to its closing brace, which is consumed. */
	protected Body parseStatementsIn(EBlock kind) {
		EBlock outerBlock = block;
		int outerNesting = nesting;
		block = kind;
		nesting = 0;
		List<ShallowEntity> statements = parseStatements();
		block = outerBlock;
		nesting = outerNesting;
		return new Body(statements, consume(ETokenType.RBRACE));
	}

	/**
	 * Scans an expression up to a semicolon, an unbalanced closing bracket, an else without open if, a line break that
	 * ends the statement or (if requested) a comma, and returns the entities in it. The end token is not consumed.
	 */
	@Override
	protected List<ShallowEntity> scanExpression(boolean stopAtComma) {
		List<ShallowEntity> children = new ArrayList<>();
		int begin = position;
		int openIfs = 0;
		while (position < tokens.size() && !isAt(position, ETokenType.RPAREN, ETokenType.RBRACK)
				&& !(stopAtComma && is(ETokenType.COMMA)) && !isStatementEnd(begin)) {
			if (is(ETokenType.IF)) {
				openIfs++;
			} else if (is(ETokenType.ELSE) && openIfs-- == 0) {
				break;
			}
			ShallowEntity entity = parseExpressionEntity();
			if (entity != null) {
				children.add(entity);
			} else if (is(ETokenType.LPAREN) || is(ETokenType.LBRACK)) {
				ETokenType closing = is(ETokenType.LPAREN) ? ETokenType.RPAREN : ETokenType.RBRACK;
				position++;
				nesting++;
				children.addAll(scanNested(closing));
				nesting--;
			} else if (is(ETokenType.LBRACE)) {
				nesting++;
				children.addAll(scanBraces());
				nesting--;
			} else {
				position++;
			}
		}
		return children;
	}

	/**
	 * Returns whether the header that began at the given index ends at the position, which it does not before a brace
	 * on the next line.
	 */
	private boolean isHeaderEnd(int begin) {
		return isStatementEnd(begin) && !(is(ETokenType.EOL) && typeAt(skipLineBreaks(position)) == ETokenType.LBRACE);
	}

	/**
	 * Returns whether the statement that began at the given index ends at the position: at a semicolon, a closing
	 * brace, the end of the tokens, or a line break after the beginning that ends it.
	 */
	protected boolean isStatementEnd(int begin) {
		if (position >= tokens.size() || is(ETokenType.SEMICOLON) || is(ETokenType.RBRACE)) {
			return true;
		}
		if (nesting > 0 || requiresSemicolons() || position <= begin) {
			return false;
		}
		int next = skipLineBreaks(position);
		int previous = position - 1;
		while (previous > begin && typeAt(previous) == ETokenType.EOL) {
			previous--;
		}
		return next < tokens.size() && typeAt(previous) != ETokenType.EOL
				&& tokens.get(next).getLineNumber() > tokens.get(previous).getLineNumber()
				&& endsAtLineBreak(previous, next);
	}

	/**
	 * Consumes the end of a statement and returns whether it ended regularly: with a semicolon, or (unless semicolons
	 * are required) before a line break, a closing brace, an else or the end of the tokens.
	 */
	protected boolean endStatement() {
		if (consume(ETokenType.SEMICOLON)) {
			return true;
		}
		return !requiresSemicolons() && (position >= tokens.size() || is(ETokenType.EOL) || is(ETokenType.RBRACE)
				|| is(ETokenType.ELSE) || (position > 0
						&& tokens.get(position).getLineNumber() > tokens.get(position - 1).getLineNumber()));
	}

	/** Moves past the token at the position, or past the bracketed tokens it opens. */
	protected void advance() {
		if (isAt(position, ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE)) {
			position = afterMatchingClose(position);
		} else {
			position++;
		}
	}

	/** Returns the index of the first token from the given index that is no EOL. */
	protected int skipLineBreaks(int index) {
		int i = index;
		while (typeAt(i) == ETokenType.EOL) {
			i++;
		}
		return i;
	}

	/** Returns the index after the words of the given set (e.g. modifiers) from the index that precede another word. */
	protected int skipWords(int index, Set<String> words) {
		int i = index;
		while (words.contains(keyword(i)) && !keyword(i + 1).isEmpty()) {
			i++;
		}
		return i;
	}
}
