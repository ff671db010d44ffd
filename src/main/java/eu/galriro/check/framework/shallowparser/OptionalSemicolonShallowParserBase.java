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
 * Base class of the shallow parsers for Java-like languages with braced blocks whose semicolons are optional (Groovy,
 * Xtend): a statement ends at a semicolon or at a line break outside brackets, unless the line ends with, or the next
 * line starts with, a token that goes on with the expression (a dot or a binary operator). It creates:
 * <ul>
 * <li>META entities for the package ("package") and imports ("import", "static import") named by the imported name,
 * annotations ("annotation", named without "@", preceding the annotated entity as siblings), switch labels ("case",
 * "default") and labels (subtype of the language);</li>
 * <li>TYPE entities (subtype of the language, e.g. "class", "interface", "enum", "annotation") named by the type
 * name;</li>
 * <li>METHOD entities ("method", "constructor", "static initializer", "instance initializer", and "lambda" for the
 * closures or lambdas in expressions) named by the method name;</li>
 * <li>ATTRIBUTE entities ("attribute", "enum literal") named by the declared name;</li>
 * <li>STATEMENT entities ("local variable" named by the variable, "if", "else if", "else", "for", "while", "do",
 * "switch", "try", "catch", "finally", "synchronized", "block", "empty statement" and "simple statement"), named by
 * their first token unless said otherwise.</li>
 * </ul>
 * Declarations outside types are parsed as in a type body where the language allows them (methods and types), else as
 * statements (scripts). The braces of a block belong to the entity that owns it; its statements are the entity's
 * children. Else, catch and finally follow their if or try as siblings; switch labels and the statements after them
 * are siblings. Lambdas and switch expressions within statements are their children; an if expression stays within
 * its statement.
 */
public abstract class OptionalSemicolonShallowParserBase extends BraceShallowParserBase {

	/** The operators that, at the end of a line, do not go on with the statement on the next line. */
	private static final Set<ETokenType> INCREMENTS = EnumSet.of(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS);

	/** The operators that, at the start of a line, start a new statement. */
	private static final Set<ETokenType> STATEMENT_START_OPERATORS = EnumSet.of(ETokenType.PLUSPLUS,
			ETokenType.MINUSMINUS, ETokenType.NOT, ETokenType.AT_OPERATOR);

	/** The control statements with a parenthesized header followed by a body. */
	private static final Set<ETokenType> HEADER_STATEMENTS = EnumSet.of(ETokenType.FOR, ETokenType.WHILE,
			ETokenType.SYNCHRONIZED, ETokenType.CATCH);

	/** The tokens that end the tokens in which a declared name is looked for. */
	private static final Set<ETokenType> DECLARATOR_ENDS = EnumSet.of(ETokenType.EQ, ETokenType.COMMA,
			ETokenType.SEMICOLON, ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.RBRACE);

	/** The depth of brackets around the position in the current statement; line breaks within them do not end it. */
	private int nesting;

	/** Constructor; drops the comments from the tokens. */
	protected OptionalSemicolonShallowParserBase(List<IToken> tokens) {
		super(tokens);
	}

	/** Returns the keywords that may precede a declaration (modifiers and declaring keywords such as "def"). */
	protected abstract Set<ETokenType> getModifiers();

	/** Returns the subtype of the type declared at the index, or null if no type declaration starts there. */
	protected abstract String typeDeclarationSubtype(int index);

	/** Returns the subtype of an identifier followed by a colon at the start of a statement. */
	protected abstract String labelSubtype();

	/**
	 * Returns the name of the local variable declared by the statement starting at the index, or null if the
	 * statement declares none.
	 */
	protected abstract String localVariableName(int index);

	/** Parses the braces at the position, which are within an expression, and returns the entities in them. */
	protected abstract List<ShallowEntity> scanBracesInExpression();

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			if (is(ETokenType.PACKAGE) || is(ETokenType.IMPORT)) {
				entities.add(parsePackageOrImport());
			} else if (!consume(ETokenType.RBRACE)) {
				parseMember(entities, null);
			}
		}
		return entities;
	}

	/** Parses a package or import declaration up to the end of its line ("as" with an alias included). */
	private ShallowEntity parsePackageOrImport() {
		int start = position;
		String subtype = textAt(position);
		position++;
		// "import static" gives a "static import"; an "extension" after it is skipped.
		if (subtype.equals("import") && consume(ETokenType.STATIC)) {
			subtype = "static import";
			consume(ETokenType.EXTENSION);
		}
		int nameStart = position;
		// The name ends before a token on a later line, so an import without semicolon does not
		// take the next line's identifiers.
		while ((is(ETokenType.IDENTIFIER) || is(ETokenType.DOT) || is(ETokenType.MULT))
				&& (position == nameStart || !isLineBreakBefore(position))) {
			position++;
		}
		String name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(nameStart, position));
		// The rest of the line, e.g. "as Alias", is skipped.
		while (position < tokens.size() && !is(ETokenType.SEMICOLON) && !isLineBreakBefore(position)) {
			position++;
		}
		consume(ETokenType.SEMICOLON);
		return entity(EShallowEntityType.META, subtype, name, start, List.of(), true);
	}

	/**
	 * Parses a member of a type body, or a declaration or statement outside types, and adds its entities.
	 *
	 * @param typeName
	 *            the name of the enclosing type, or null outside types.
	 */
	private void parseMember(List<ShallowEntity> members, String typeName) {
		int start = position;
		if (isAnnotationStart(position)) {
			members.add(parseAnnotation());
			return;
		}
		// Initializers exist only in types; outside them a brace starts a block statement.
		if (typeName != null
				&& (is(ETokenType.LBRACE) || (is(ETokenType.STATIC) && isAt(position + 1, ETokenType.LBRACE)))) {
			String subtype = consume(ETokenType.STATIC) ? "static initializer" : "instance initializer";
			Body body = parseBlock();
			members.add(entity(EShallowEntityType.METHOD, subtype, null, start, body.children(), body.completed()));
			return;
		}
		int afterModifiers = skipModifiers(position);
		String typeSubtype = typeDeclarationSubtype(afterModifiers);
		if (typeSubtype != null) {
			position = afterModifiers;
			members.add(parseTypeDeclaration(start, typeSubtype));
			return;
		}
		int nameIndex = methodNameIndex(start, afterModifiers, typeName);
		if (nameIndex != -1) {
			members.add(parseMethod(start, nameIndex, typeName));
		} else if (typeName == null) {
			parseStatement(members);
		} else if (is(ETokenType.SEMICOLON)) {
			position++;
		} else {
			String name = declaredName(afterModifiers);
			List<ShallowEntity> children = scanExpression(false);
			// If the expression stops at its first token (e.g. a stray closing bracket), that
			// token is skipped so that each call progresses.
			if (position == start) {
				position++;
			}
			consume(ETokenType.SEMICOLON);
			members.add(entity(EShallowEntityType.ATTRIBUTE, "attribute", name, start, children, true));
		}
	}

	/**
	 * Returns the index of the name of the method (or of "new" of a constructor) declared from the start, or -1 if no
	 * method is declared there. A method has modifiers, a declaring keyword or a return type before its name and a
	 * parameter list after it; outside types, also a body. A constructor is named like its type.
	 */
	private int methodNameIndex(int start, int afterModifiers, String typeName) {
		int index = afterModifiers;
		// Only tokens on the line of the first token after the modifiers are scanned.
		while (index < tokens.size() && !isAt(index, ETokenType.LPAREN, ETokenType.EQ, ETokenType.LBRACE,
				ETokenType.RBRACE, ETokenType.SEMICOLON) && (index == afterModifiers || !isLineBreakBefore(index))) {
			index++;
		}
		int nameIndex = index - 1;
		// The name must stand directly before "(" on the same line; "new Foo(" and "a.b(" are
		// calls, not declarations.
		if (!isAt(index, ETokenType.LPAREN) || nameIndex < afterModifiers
				|| isAt(nameIndex - 1, ETokenType.NEW, ETokenType.DOT)) {
			return -1;
		}
		// A "new" or the name of the type marks a constructor.
		boolean constructor = isAt(nameIndex, ETokenType.NEW) || (typeName != null && hasText(nameIndex, typeName));
		if (!constructor && !isAt(nameIndex, ETokenType.IDENTIFIER)) {
			return -1;
		}
		// A bare identifier before "(" with nothing in front of it is a call such as "foo(x)",
		// unless it names the constructor.
		if (!constructor && nameIndex == afterModifiers && afterModifiers == start) {
			return -1;
		}
		// Outside types a body brace must follow the parameters (after an optional throws clause),
		// so a call such as "println foo(1)" stays a statement.
		if (typeName == null) {
			int afterHeader = afterMatchingClose(index);
			while (afterHeader < tokens.size() && !isAt(afterHeader, ETokenType.LBRACE)
					&& !isStatementEnd(afterHeader) && isAt(afterHeader, ETokenType.THROWS, ETokenType.IDENTIFIER,
							ETokenType.DOT, ETokenType.COMMA)) {
				afterHeader++;
			}
			if (!isAt(afterHeader, ETokenType.LBRACE)) {
				return -1;
			}
		}
		return nameIndex;
	}

	/** Parses a method or constructor from the start; its name (or "new") is at the index. */
	private ShallowEntity parseMethod(int start, int nameIndex, String typeName) {
		boolean constructor = isAt(nameIndex, ETokenType.NEW) || (typeName != null && hasText(nameIndex, typeName));
		String subtype = constructor ? "constructor" : "method";
		String name = textAt(nameIndex);
		position = afterMatchingClose(nameIndex + 1);
		// The tokens up to the body (e.g. a throws clause) are skipped; a line end without a brace
		// ends the declaration.
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.RBRACE)
				&& !is(ETokenType.SEMICOLON) && !isStatementEnd(position)) {
			position++;
		}
		if (is(ETokenType.LBRACE)) {
			Body body = parseBlock();
			return entity(EShallowEntityType.METHOD, subtype, name, start, body.children(), body.completed());
		}
		// A method without body is complete as it stands.
		consume(ETokenType.SEMICOLON);
		return entity(EShallowEntityType.METHOD, subtype, name, start, List.of(), true);
	}

	/** Parses a type declaration from the start; the position is at its keyword. */
	private ShallowEntity parseTypeDeclaration(int start, String subtype) {
		// "@interface" is two tokens.
		position += isAt(position, ETokenType.AT_OPERATOR) ? 2 : 1;
		String name = null;
		if (is(ETokenType.IDENTIFIER)) {
			name = textAt(position);
		}
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.RBRACE)
				&& !is(ETokenType.SEMICOLON)) {
			// Parenthesized parts are skipped whole, so braces or semicolons in them do not end
			// the header.
			position = is(ETokenType.LPAREN) ? afterMatchingClose(position) : position + 1;
		}
		// Without a body the type is incomplete.
		if (!is(ETokenType.LBRACE)) {
			return entity(EShallowEntityType.TYPE, subtype, name, start, List.of(), false);
		}
		position++;
		// Members end at line breaks again even when the type is declared inside brackets.
		int outerNesting = nesting;
		nesting = 0;
		List<ShallowEntity> members = new ArrayList<>();
		if (subtype.equals("enum")) {
			parseEnumLiterals(members, name);
		}
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			parseMember(members, name);
		}
		nesting = outerNesting;
		return entity(EShallowEntityType.TYPE, subtype, name, start, members, consume(ETokenType.RBRACE));
	}

	/** Parses the literals at the beginning of an enum body, including a semicolon after them. */
	private void parseEnumLiterals(List<ShallowEntity> members, String typeName) {
		while (position < tokens.size()) {
			if (isAnnotationStart(position)) {
				members.add(parseAnnotation());
			} else if (is(ETokenType.IDENTIFIER) && (isAt(position + 1, ETokenType.COMMA, ETokenType.SEMICOLON,
					ETokenType.RBRACE, ETokenType.LPAREN, ETokenType.LBRACE) || isLineBreakBefore(position + 1))) {
				int start = position;
				position++;
				List<ShallowEntity> children = new ArrayList<>();
				// Line breaks in the arguments do not end the literal.
				if (consume(ETokenType.LPAREN)) {
					nesting++;
					children.addAll(scanNested(ETokenType.RPAREN));
					nesting--;
				}
				// A constant body holds members of the enum's type, so a constructor there is
				// named like the enum.
				if (consume(ETokenType.LBRACE)) {
					while (position < tokens.size() && !is(ETokenType.RBRACE)) {
						parseMember(children, typeName);
					}
					consume(ETokenType.RBRACE);
				}
				consume(ETokenType.COMMA);
				members.add(entity(EShallowEntityType.ATTRIBUTE, "enum literal", textAt(start), start, children, true));
			} else {
				consume(ETokenType.SEMICOLON);
				return;
			}
		}
	}

	/** Parses an annotation (not an annotation type declaration) named by its (qualified) name. */
	private ShallowEntity parseAnnotation() {
		int start = position;
		// The name starts after "@" and keeps its dots: "@a.b.C(x)" is named "a.b.C".
		int nameEnd = afterQualifiedName(position + 1);
		String name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(position + 1, nameEnd));
		position = isAt(nameEnd, ETokenType.LPAREN) ? afterMatchingClose(nameEnd) : nameEnd;
		return entity(EShallowEntityType.META, "annotation", name, start, List.of(), true);
	}

	/** Returns the index after the dotted name at the index. */
	private int afterQualifiedName(int index) {
		int end = index;
		if (isAt(end, ETokenType.IDENTIFIER)) {
			end++;
		}
		// Each step takes a dot and an identifier: "a.b.c" at index i gives i + 5; a trailing dot
		// is not included.
		while (isAt(end, ETokenType.DOT) && isAt(end + 1, ETokenType.IDENTIFIER)) {
			end += 2;
		}
		return end;
	}

	/** Returns whether an annotation (not an annotation type declaration) starts at the index. */
	private boolean isAnnotationStart(int index) {
		return isAt(index, ETokenType.AT_OPERATOR) && !isAt(index + 1, ETokenType.INTERFACE);
	}

	/** Returns the index after the modifiers (and the annotations among them) starting at the index. */
	protected int skipModifiers(int index) {
		int current = index;
		while (current < tokens.size()) {
			// A modifier followed by a colon is a label or a key, not a modifier.
			if (isIn(current, getModifiers()) && !isAt(current + 1, ETokenType.COLON)) {
				current++;
			} else if (current > index && isAnnotationStart(current)) {
				int nameEnd = afterQualifiedName(current + 1);
				current = isAt(nameEnd, ETokenType.LPAREN) ? afterMatchingClose(nameEnd) : nameEnd;
			} else {
				return current;
			}
		}
		return current;
	}

	/**
	 * Returns the name declared by the tokens from the index: the last identifier before an initializer, a comma or
	 * the end of the statement (the first one in a parenthesized list); the text at the index if there is none.
	 */
	protected String declaredName(int index) {
		String name = textAt(index);
		// In "(a, b) = …" the first name of the list is taken: "a"; "String s = x" gives "s", "int
		// x, y" gives "x".
		int first = isAt(index, ETokenType.LPAREN) ? index + 1 : index;
		// The first token is taken even at a line start; after it a statement end stops the
		// search.
		for (int i = first; i < tokens.size() && !isIn(i, DECLARATOR_ENDS) && (i == first || !isStatementEnd(i));
				i++) {
			if (isAt(i, ETokenType.IDENTIFIER)) {
				name = textAt(i);
			}
		}
		return name;
	}

	/** Parses a statement (or an annotation or label before one) and adds its entity. */
	@Override
	protected void parseStatement(List<ShallowEntity> statements) {
		int start = position;
		ETokenType type = typeAt(position);
		if (isAnnotationStart(position)) {
			statements.add(parseAnnotation());
		} else if (type == ETokenType.LBRACE) {
			Body body = parseBlock();
			statements.add(
					entity(EShallowEntityType.STATEMENT, "block", "{", start, body.children(), body.completed()));
		} else if (type == ETokenType.SEMICOLON) {
			position++;
			statements.add(entity(EShallowEntityType.STATEMENT, "empty statement", ";", start, List.of(), true));
		} else if (type == ETokenType.IF) {
			statements.add(parseControlStatement(start, "if"));
		} else if (type == ETokenType.ELSE) {
			// ELSE is consumed here; for "else if" the IF is skipped by parseControlStatement.
			position++;
			statements.add(parseControlStatement(start, is(ETokenType.IF) ? "else if" : "else"));
		} else if (type == ETokenType.DO) {
			statements.add(parseDoWhile(start));
		} else if (type == ETokenType.SWITCH) {
			statements.add(parseSwitch());
		} else if (type == ETokenType.TRY || type == ETokenType.FINALLY
				|| (HEADER_STATEMENTS.contains(type) && isAt(position + 1, ETokenType.LPAREN))) {
			statements.add(parseControlStatement(start, textAt(position)));
		} else if (type == ETokenType.CASE
				|| (type == ETokenType.DEFAULT && isAt(position + 1, ETokenType.COLON, ETokenType.ARROW))) {
			parseSwitchLabel(statements);
		} else if (type == ETokenType.IDENTIFIER && isAt(position + 1, ETokenType.COLON)) {
			position += 2;
			statements.add(entity(EShallowEntityType.META, labelSubtype(), textAt(start), start, List.of(), true));
		} else if (typeDeclarationSubtype(skipModifiers(position)) != null) {
			position = skipModifiers(position);
			statements.add(parseTypeDeclaration(start, typeDeclarationSubtype(position)));
		} else {
			// The variable name is taken from the statement start before the expression is
			// scanned.
			String name = localVariableName(start);
			String subtype = name == null ? "simple statement" : "local variable";
			List<ShallowEntity> children = scanExpression(false);
			// A token at which the expression stops at once is skipped, so that each call
			// progresses.
			if (position == start) {
				position++;
			}
			consume(ETokenType.SEMICOLON);
			statements.add(entity(EShallowEntityType.STATEMENT, subtype, name == null ? textAt(start) : name, start,
					children, true));
		}
	}

	/**
	 * Parses if, else if, else, for, while, synchronized, try, catch and finally: the keywords, the parenthesized
	 * header (if any, with the lambdas in it as children) and the body.
	 */
	private ShallowEntity parseControlStatement(int start, String subtype) {
		if (!subtype.equals("else")) {
			position++;
		}
		List<ShallowEntity> children = new ArrayList<>();
		if (is(ETokenType.LPAREN)) {
			// The header is scanned expression by expression; each scan stops at a semicolon (as
			// in "for (i = 0; i < n; i++)") that the increment skips, and the position ends after
			// ")" in any case.
			int headerEnd = afterMatchingClose(position);
			position++;
			// Line breaks in the header do not end its expressions.
			nesting++;
			while (position < headerEnd - 1) {
				children.addAll(scanExpression(false));
				position++;
			}
			nesting--;
			position = headerEnd;
		}
		Body body = parseBody();
		children.addAll(body.children());
		// A continued entity marks that the next sibling (else, catch, finally) belongs to the
		// same construct.
		boolean continued = switch (subtype) {
		case "if", "else if" -> is(ETokenType.ELSE);
		case "try", "catch" -> is(ETokenType.CATCH) || is(ETokenType.FINALLY);
		default -> false;
		};
		return entity(EShallowEntityType.STATEMENT, subtype, textAt(start), start, children, body.completed(),
				continued);
	}

	/** Parses a switch (with or without parentheses around its value) and its block; the position is at "switch". */
	private ShallowEntity parseSwitch() {
		int start = position;
		position++;
		// The value may be parenthesized or not; parentheses are skipped whole.
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.RBRACE)
				&& !is(ETokenType.SEMICOLON)) {
			position = is(ETokenType.LPAREN) ? afterMatchingClose(position) : position + 1;
		}
		if (!is(ETokenType.LBRACE)) {
			return entity(EShallowEntityType.STATEMENT, "switch", "switch", start, List.of(), false);
		}
		Body body = parseBlock();
		return entity(EShallowEntityType.STATEMENT, "switch", "switch", start, body.children(), body.completed());
	}

	/** Parses a switch label up to its colon or arrow; after an arrow, the statement of the rule as well. */
	private void parseSwitchLabel(List<ShallowEntity> statements) {
		int start = position;
		position++;
		int depth = 0;
		// A colon or arrow inside parentheses or brackets does not end the label.
		while (position < tokens.size() && (depth > 0 || !isAt(position, ETokenType.COLON, ETokenType.ARROW))) {
			if (is(ETokenType.LPAREN) || is(ETokenType.LBRACK)) {
				depth++;
			} else if (is(ETokenType.RPAREN) || is(ETokenType.RBRACK)) {
				depth--;
			} else if (is(ETokenType.SEMICOLON) || is(ETokenType.LBRACE) || is(ETokenType.RBRACE)) {
				break;
			}
			position++;
		}
		boolean isRule = is(ETokenType.ARROW);
		boolean completed = consume(ETokenType.COLON) || consume(ETokenType.ARROW);
		String subtype = textAt(start);
		statements.add(entity(EShallowEntityType.META, subtype, subtype, start, List.of(), completed));
		// After an arrow the rule's statement follows the label as a sibling.
		if (isRule && position < tokens.size() && !is(ETokenType.RBRACE)) {
			parseStatement(statements);
		}
	}

	/** Parses a block with line breaks ending its statements again, also within brackets. */
	@Override
	protected Body parseBlock() {
		int outerNesting = nesting;
		// A block inside brackets (e.g. a closure argument) ends its statements at line breaks
		// again; the outer nesting is restored afterwards.
		nesting = 0;
		Body body = super.parseBlock();
		nesting = outerNesting;
		return body;
	}

	/**
	 * Parses statements up to the closing token (which is consumed), e.g. the body of a lambda. Returns them with
	 * whether the closing token was found.
	 */
	private Body parseStatementsUpTo(ETokenType closingType) {
		int outerNesting = nesting;
		nesting = 0;
		List<ShallowEntity> statements = new ArrayList<>();
		// A closing brace also ends the statements, so an unclosed lambda does not run past its
		// enclosing block; the body is then incomplete.
		while (position < tokens.size() && !is(closingType) && !is(ETokenType.RBRACE)) {
			parseStatement(statements);
		}
		nesting = outerNesting;
		return new Body(statements, consume(closingType));
	}

	/**
	 * Parses a lambda from its opening bracket to the closing token: parameters (if the separator follows them) and
	 * statements.
	 */
	protected ShallowEntity parseLambda(ETokenType closingType, ETokenType parameterSeparator) {
		int start = position;
		position++;
		int separator = position;
		// Parameters are identifiers, commas, dots, generics, array brackets, def, final, or a
		// keyword (e.g. a primitive type) before an identifier.
		while (isAt(separator, ETokenType.IDENTIFIER, ETokenType.COMMA, ETokenType.DOT, ETokenType.LT, ETokenType.GT,
				ETokenType.QUESTION, ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.DEF, ETokenType.FINAL)
				|| (separator < tokens.size() && typeAt(separator).isKeyword()
						&& isAt(separator + 1, ETokenType.IDENTIFIER))) {
			separator++;
		}
		// Only if the separator follows are these parameters: with "->", "{ a, b -> a + b }" has
		// its statements start at "a + b"; otherwise they start the first statement.
		if (isAt(separator, parameterSeparator)) {
			position = separator + 1;
		}
		Body body = parseStatementsUpTo(closingType);
		return entity(EShallowEntityType.METHOD, "lambda", null, start, body.children(), body.completed());
	}

	/** Consumes a semicolon; a statement also ends at the end of its line or before a closing brace. */
	@Override
	protected boolean consumeStatementEnd() {
		// At a line end or before "}" nothing is consumed; the next token starts the next
		// statement.
		return consume(ETokenType.SEMICOLON) || isStatementEnd(position);
	}

	/**
	 * Scans an expression up to a semicolon, an unbalanced closing bracket, (if requested) a comma, and outside
	 * brackets up to the end of the statement's line or an else, catch, finally or switch label that follows a
	 * statement body. The branches of an if expression may start on the next line. Returns the lambdas and switch
	 * expressions in it; the end token is not consumed.
	 */
	@Override
	protected List<ShallowEntity> scanExpression(boolean stopAtComma) {
		List<ShallowEntity> children = new ArrayList<>();
		int start = position;
		int openIfs = 0;
		int branchStart = -1;
		while (position < tokens.size()) {
			ETokenType type = typeAt(position);
			// Nested brackets are consumed by scanBrackets, so a closing bracket met here is
			// unbalanced and belongs to the caller; like a semicolon it is not consumed.
			if (type == ETokenType.SEMICOLON || type == ETokenType.RPAREN || type == ETokenType.RBRACK
					|| type == ETokenType.RBRACE || (stopAtComma && type == ETokenType.COMMA)) {
				break;
			}
			// Outside brackets, ELSE ends the expression only when no if expression is open, so "x
			// = if (c) 1 else 2" stays one statement; a line break before ELSE, or before the
			// branch right after an if condition or ELSE, does not end it either.
			if (nesting == 0 && position > start && ((type == ETokenType.ELSE && openIfs == 0)
					|| type == ETokenType.CATCH || type == ETokenType.FINALLY || type == ETokenType.CASE
					|| type == ETokenType.DEFAULT
					|| (isStatementEnd(position) && type != ETokenType.ELSE && position != branchStart))) {
				break;
			}
			if (type == ETokenType.IF) {
				openIfs++;
				position++;
				if (is(ETokenType.LPAREN)) {
					children.addAll(scanBrackets());
					// The branch after the condition may start on the next line.
					branchStart = position;
				}
			} else if (type == ETokenType.ELSE) {
				openIfs--;
				position++;
				branchStart = position;
			} else if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				children.addAll(scanBrackets());
			} else if (type == ETokenType.LBRACE) {
				// Braces in an expression are closures or literals, which the language tells
				// apart.
				children.addAll(scanBracesInExpression());
			} else if (type == ETokenType.SWITCH) {
				children.add(parseSwitch());
			} else {
				position++;
			}
		}
		return children;
	}

	/** Scans the parenthesized or bracketed tokens at the position and returns the entities in them. */
	protected List<ShallowEntity> scanBrackets() {
		ETokenType closingType = is(ETokenType.LPAREN) ? ETokenType.RPAREN : ETokenType.RBRACK;
		position++;
		// Line breaks inside the brackets do not end the statement.
		nesting++;
		List<ShallowEntity> children = scanNested(closingType);
		nesting--;
		return children;
	}

	/** Scans the braced tokens at the position (e.g. of a literal) and returns the entities in them. */
	protected List<ShallowEntity> scanLiteralBraces() {
		// Line breaks inside literal braces do not end the statement.
		nesting++;
		List<ShallowEntity> children = scanBraces();
		nesting--;
		return children;
	}

	/**
	 * Returns whether the token at the index ends the statement before it: the end of the tokens, a semicolon, a
	 * closing brace, or the first token of a line that does not go on with the line before.
	 */
	protected boolean isStatementEnd(int index) {
		// The end of the tokens, a semicolon or a closing brace always end the statement, whatever
		// the nesting.
		if (index >= tokens.size() || isAt(index, ETokenType.SEMICOLON, ETokenType.RBRACE)) {
			return true;
		}
		// Tokens on the same line never end a statement here; brackets around them are judged by
		// the callers through the nesting.
		if (!isLineBreakBefore(index)) {
			return false;
		}
		ETokenType previous = typeAt(index - 1);
		ETokenType type = typeAt(index);
		// A line that ends with an operator, a dot or a comma goes on with the next line, except
		// after ++ or --: "a = b +\nc" is one statement, "i++\nj = 1" two.
		boolean lineEndContinues = (previous.isOperator() && !INCREMENTS.contains(previous))
				|| previous == ETokenType.DOT || previous == ETokenType.COMMA;
		// A line that starts with an operator or a dot goes on with the line before ("\n.trim()",
		// "\n+ c"), except ++, --, ! and @, which start a new statement.
		boolean lineStartContinues = (type.isOperator() && !STATEMENT_START_OPERATORS.contains(type))
				|| type == ETokenType.DOT;
		return !lineEndContinues && !lineStartContinues;
	}

	/** Returns whether the token at the index starts a later line than the token before it. */
	private boolean isLineBreakBefore(int index) {
		// The first token has no line break before it, and neither has an index past the tokens.
		return index > 0 && index < tokens.size()
				&& tokens.get(index - 1).getLineNumber() != tokens.get(index).getLineNumber();
	}
}
