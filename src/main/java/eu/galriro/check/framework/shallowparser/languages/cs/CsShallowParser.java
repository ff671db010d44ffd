package eu.galriro.check.framework.shallowparser.languages.cs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.BraceShallowParserBase;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for C#. It works on the tokens without comments and preprocessor directives and creates:
 * <ul>
 * <li>MODULE entities ("namespace", named by the namespace); a file-scoped namespace holds the rest of the file;</li>
 * <li>META entities for using directives ("using", named by the namespace or alias declaration without "global" and
 * "static"), attributes ("attribute annotation", one per attribute of a bracketed list, named by the attribute as
 * written; they precede the attributed entity as siblings), switch labels ("case", "default") and labels
 * ("label");</li>
 * <li>TYPE entities ("class", "interface", "struct", "enum", "record", "delegate") named by the type name;</li>
 * <li>METHOD entities ("method", also for local functions, "constructor", "destructor", "operator", "lambda" for
 * lambdas and anonymous methods, and the accessor keyword, e.g. "get", for property accessors) named by the method or
 * type name (operators by "operator" and their symbol, accessors by their keyword, lambdas by none);</li>
 * <li>ATTRIBUTE entities ("attribute" for fields and field-like events, "property" for properties, indexers (named
 * "this") and events with accessors, "enum literal") named by the (first) declared name;</li>
 * <li>STATEMENT entities ("local variable" named by the variable, "if", "else if", "else", "for", "foreach", "while",
 * "do", "try", "catch", "finally", "switch", "using" (using statements and declarations), "lock", "fixed", "checked",
 * "unchecked", "unsafe", "block", "empty statement", "simple statement", "switch expression", and "lambda expression"
 * for the expression body of a lambda or member), named by their first token unless said otherwise.</li>
 * </ul>
 * As in the Java parser, braces belong to the entity owning the block, else/catch/finally follow their if or try as
 * siblings, and lambdas and switch expressions in statements and initializers are their children.
 */
public class CsShallowParser extends BraceShallowParserBase {

	/** Token types that can be names: identifiers and the contextual keywords that the scanner makes keywords. */
	public static final Set<ETokenType> VALID_IDENTIFIERS = Collections.unmodifiableSet(EnumSet.of(
			ETokenType.IDENTIFIER, ETokenType.VAR, ETokenType.DYNAMIC, ETokenType.PARTIAL, ETokenType.WHEN,
			ETokenType.WHERE, ETokenType.ASYNC, ETokenType.AWAIT));

	/** Keywords that may precede a member declaration. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE, ETokenType.INTERNAL, ETokenType.STATIC, ETokenType.ABSTRACT, ETokenType.OVERRIDE,
			ETokenType.PARTIAL, ETokenType.EXTERN, ETokenType.CONST, ETokenType.VOLATILE, ETokenType.NEW,
			ETokenType.ASYNC);

	/** Modifiers that are identifiers for the scanner. */
	private static final Set<String> WORD_MODIFIERS = Set.of("sealed", "readonly", "virtual", "unsafe", "required",
			"file", "ref", "scoped", "fixed", "event");

	/** Keywords that are types on their own. */
	private static final Set<ETokenType> PRIMITIVE_TYPES = EnumSet.of(ETokenType.BOOL, ETokenType.BYTE,
			ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE,
			ETokenType.STRING, ETokenType.VOID, ETokenType.VAR, ETokenType.DYNAMIC);

	/** Tokens that may appear within the angle brackets of type arguments or parameters. */
	private static final Set<ETokenType> TYPE_ARGUMENT_TOKENS = EnumSet.of(ETokenType.DOT, ETokenType.COMMA,
			ETokenType.QUESTION, ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.LPAREN, ETokenType.RPAREN,
			ETokenType.LT, ETokenType.GT, ETokenType.MULT, ETokenType.DOUBLE_COLON, ETokenType.IN, ETokenType.OUT);

	/** Tokens that may follow the name in a variable declaration. */
	private static final Set<ETokenType> DECLARATOR_FOLLOWERS = EnumSet.of(ETokenType.EQ, ETokenType.SEMICOLON,
			ETokenType.COMMA);

	/** Statements with a parenthesized header and a body, by their keyword text. */
	private static final Set<String> HEADER_STATEMENTS = Set.of("for", "foreach", "while", "switch", "lock", "fixed",
			"using");

	/** Statements with a block and no header, by their keyword text. */
	private static final Set<String> BLOCK_STATEMENTS = Set.of("try", "finally", "checked", "unchecked", "unsafe");

	/** Keywords of property and event accessors. */
	private static final Set<String> ACCESSORS = Set.of("get", "set", "init", "add", "remove");

	/** Constructor; the entities refer to the tokens without comments and preprocessor directives. */
	public CsShallowParser(List<IToken> tokens) {
		// Directive tokens are dropped before the base class stores the list, so all positions
		// refer to the filtered tokens.
		super(tokens.stream().filter(token -> token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE
				&& token.getType() != ETokenType.PRAGMA_DIRECTIVE).toList());
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		// Each parseMember call has to consume at least one token, or this loop would not end.
		while (position < tokens.size()) {
			parseMember(entities, null);
		}
		return entities;
	}

	/**
	 * Parses a member of a type body, a namespace or the compilation unit and adds its entities. Outside types,
	 * what starts no declaration is parsed as (top-level) statement.
	 *
	 * @param typeSubtype
	 *            the subtype of the enclosing type, or null outside types.
	 */
	private void parseMember(List<ShallowEntity> members, String typeSubtype) {
		int start = position;
		// Attribute sections become separate entities placed before the attributed member as
		// siblings.
		if (is(ETokenType.LBRACK)) {
			parseAttributes(members);
			return;
		}
		if (typeSubtype == null && isUsingDirective()) {
			members.add(parseUsingDirective());
			return;
		}
		if (typeSubtype == null && hasText(position, "namespace")) {
			members.add(parseNamespace());
			return;
		}
		// The start index is kept so that entities include their modifiers.
		position = skipModifiers(position);
		String declaredTypeSubtype = typeDeclarationSubtype(position);
		if (declaredTypeSubtype != null) {
			members.add(parseTypeDeclaration(start, declaredTypeSubtype));
			return;
		}
		// "~" followed by a name is a destructor; the position moves to the name, as parseMethod
		// expects.
		if (typeSubtype != null && is(ETokenType.COMP) && isAt(position + 1, ETokenType.IDENTIFIER)) {
			position++;
			members.add(parseMethod(start, "destructor"));
			return;
		}
		// Within types, an identifier directly followed by "(" is taken as a constructor.
		if (typeSubtype != null && is(ETokenType.IDENTIFIER) && isAt(position + 1, ETokenType.LPAREN)) {
			members.add(parseMethod(start, "constructor"));
			return;
		}
		if (typeSubtype != null && isOperatorStart(position)) {
			members.add(parseOperator(start));
			return;
		}
		int afterType = skipType(position);
		if (afterType > position && typeSubtype != null && isAt(afterType, ETokenType.THIS)
				&& isAt(afterType + 1, ETokenType.LBRACK)) {
			// Indexer: the bracketed parameter list is skipped so that parseProperty sees the
			// brace or arrow.
			position = afterMatchingClose(afterType + 1);
			members.add(parseProperty(start, "this"));
			return;
		}
		if (afterType > position && isIn(afterType, VALID_IDENTIFIERS)) {
			int afterName = skipMemberName(afterType);
			// The name is the last identifier of the member name, e.g. "CompareTo" for
			// "IComparable<T>.CompareTo".
			String name = tokens.get(afterName - 1).getText();
			int afterTypeParameters = afterName;
			if (isAt(afterName, ETokenType.LT)) {
				afterTypeParameters = skipAngleBrackets(afterName);
			}
			// Outside types, a type, a name and "(" also match calls such as "await Run(x);",
			// since "await" passes as a type name. Only a following block, arrow or constraint
			// (see isLocalFunction) makes it a local function.
			if (afterTypeParameters != -1 && isAt(afterTypeParameters, ETokenType.LPAREN)
					&& (typeSubtype != null || isLocalFunction(afterType))) {
				// parseMethod expects the position at the name, which for explicit interface
				// implementations is the last identifier.
				position = afterName - 1;
				members.add(parseMethod(start, "method"));
				return;
			}
			if (typeSubtype != null && isAt(afterName, ETokenType.LBRACE, ETokenType.ARROW)) {
				position = afterName;
				members.add(parseProperty(start, name));
				return;
			}
			// A field: only the first declarator names the entity; further declarators stay inside
			// it.
			if (typeSubtype != null && isIn(afterName, DECLARATOR_FOLLOWERS)) {
				position = afterName;
				List<ShallowEntity> children = scanToSemicolon();
				boolean completed = consume(ETokenType.SEMICOLON);
				members.add(entity(EShallowEntityType.ATTRIBUTE, "attribute", name, start, children, completed,
						false));
				return;
			}
		}
		// skipModifiers has moved the position, so statements and unknown members are parsed from
		// the start again. Outside types this covers top-level statements.
		position = start;
		if (typeSubtype == null) {
			parseStatement(members);
		} else {
			skipUnknown(start);
		}
	}

	/** Returns whether a using directive (not a using statement or declaration) starts at the position. */
	private boolean isUsingDirective() {
		int index = position;
		if (hasText(index, "global")) {
			index++;
		}
		// "using (", "using var" and two identifiers in a row ("using Stream s = ...") start using
		// statements or declarations, not directives.
		return isAt(index, ETokenType.USING) && !isAt(index + 1, ETokenType.LPAREN, ETokenType.VAR)
				&& !(isAt(index + 1, ETokenType.IDENTIFIER) && isAt(index + 2, ETokenType.IDENTIFIER));
	}

	/** Parses a using directive. */
	private ShallowEntity parseUsingDirective() {
		int start = position;
		position += hasText(position, "global") ? 2 : 1;
		if (is(ETokenType.STATIC)) {
			position++;
		}
		int nameStart = position;
		// Stopping at braces keeps a directive without a semicolon from consuming the following
		// namespace or type body.
		while (position < tokens.size() && !is(ETokenType.SEMICOLON) && !is(ETokenType.RBRACE)
				&& !is(ETokenType.LBRACE)) {
			position++;
		}
		String name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(nameStart, position));
		boolean completed = consume(ETokenType.SEMICOLON);
		return entity(EShallowEntityType.META, "using", name, start, List.of(), completed, false);
	}

	/** Parses a namespace declaration with a block or, file-scoped, with the rest of the file. */
	private ShallowEntity parseNamespace() {
		int start = position;
		position++;
		int nameStart = position;
		while (isIn(position, VALID_IDENTIFIERS) || is(ETokenType.DOT)) {
			position++;
		}
		String name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(nameStart, position));
		List<ShallowEntity> members = new ArrayList<>();
		// File-scoped namespace: all remaining members of the file become its children and it
		// counts as completed.
		if (consume(ETokenType.SEMICOLON)) {
			while (position < tokens.size()) {
				parseMember(members, null);
			}
			return entity(EShallowEntityType.MODULE, "namespace", name, start, members, true, false);
		}
		if (!consume(ETokenType.LBRACE)) {
			return entity(EShallowEntityType.MODULE, "namespace", name, start, members, false, false);
		}
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			parseMember(members, null);
		}
		boolean completed = consume(ETokenType.RBRACE);
		return entity(EShallowEntityType.MODULE, "namespace", name, start, members, completed, false);
	}

	/**
	 * Parses an attribute section ("[...]") into one entity per attribute; the first one starts at the opening
	 * bracket, the last one ends at the closing bracket.
	 */
	private void parseAttributes(List<ShallowEntity> entities) {
		int start = position;
		position++;
		// An attribute target such as "return:" is skipped and is not part of the names.
		if (isAt(position, ETokenType.IDENTIFIER, ETokenType.RETURN) && isAt(position + 1, ETokenType.COLON)) {
			position += 2;
		}
		while (position < tokens.size()) {
			int nameStart = position;
			while (isIn(position, VALID_IDENTIFIERS) || is(ETokenType.DOT) || is(ETokenType.DOUBLE_COLON)) {
				position++;
			}
			String name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(nameStart, position));
			if (is(ETokenType.LT)) {
				// skipAngleBrackets returns -1 on failure; the maximum still moves past the "<" so
				// the loop advances.
				position = Math.max(position + 1, skipAngleBrackets(position));
			}
			if (is(ETokenType.LPAREN)) {
				position = afterMatchingClose(position);
			}
			// Stopping at ";", "{" and "}" keeps an unclosed section from swallowing the following
			// declaration.
			while (position < tokens.size() && !is(ETokenType.COMMA) && !is(ETokenType.RBRACK)
					&& !is(ETokenType.SEMICOLON) && !is(ETokenType.LBRACE) && !is(ETokenType.RBRACE)) {
				position++;
			}
			// A comma directly before "]" also ends the section, so "[A, B,]" gives two entities.
			boolean last = !consume(ETokenType.COMMA) || is(ETokenType.RBRACK);
			boolean completed = true;
			if (last) {
				completed = consume(ETokenType.RBRACK);
			}
			entities.add(entity(EShallowEntityType.META, "attribute annotation", name, start, List.of(), completed,
					false));
			if (last) {
				return;
			}
			start = position;
		}
	}

	/** Parses a method, constructor or destructor; the position is at its name. */
	private ShallowEntity parseMethod(int start, String subtype) {
		String name = tokens.get(position).getText();
		position++;
		if (is(ETokenType.LT)) {
			position = Math.max(position + 1, skipAngleBrackets(position));
		}
		return parseMethodRest(start, subtype, name);
	}

	/** Parses an operator declaration; the position is after its modifiers. */
	private ShallowEntity parseOperator(int start) {
		// isOperatorStart has found an "operator" token ahead, so this loop ends within the
		// tokens.
		while (!hasText(position, "operator")) {
			position++;
		}
		position++;
		int symbolStart = position;
		while (position < tokens.size() && !is(ETokenType.LPAREN) && !is(ETokenType.LBRACE)
				&& !is(ETokenType.SEMICOLON)) {
			position++;
		}
		// For conversion operators the symbol is the target type, e.g. "implicit operator int("
		// gives "operator" followed by the text of "int".
		String name = "operator" + TokenStreamTextUtils.concatTokenTexts(tokens.subList(symbolStart, position));
		return parseMethodRest(start, "operator", name);
	}

	/**
	 * Parses the rest of a method from its parameter list: constraints or constructor initializer, and the block,
	 * expression body or semicolon.
	 */
	private ShallowEntity parseMethodRest(int start, String subtype, String name) {
		if (is(ETokenType.LPAREN)) {
			position = afterMatchingClose(position);
		}
		// Skips constraints and a constructor initializer such as ": base(x)". Parenthesized
		// groups are skipped whole so their contents cannot end the scan.
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.SEMICOLON)
				&& !is(ETokenType.RBRACE) && !is(ETokenType.ARROW)) {
			if (is(ETokenType.LPAREN)) {
				position = afterMatchingClose(position);
			} else {
				position++;
			}
		}
		Body body = parseMemberBody();
		return entity(EShallowEntityType.METHOD, subtype, name, start, body.children(), body.completed(), false);
	}

	/**
	 * Parses the body of a method or accessor at the position: a block, an expression body ("=>", as "lambda
	 * expression" statement, up to the semicolon) or a semicolon.
	 */
	private Body parseMemberBody() {
		if (is(ETokenType.LBRACE)) {
			return parseBlock();
		}
		if (consume(ETokenType.ARROW)) {
			int bodyStart = position;
			List<ShallowEntity> bodyChildren = scanToSemicolon();
			List<ShallowEntity> children = new ArrayList<>();
			// An empty expression body adds no "lambda expression" child. The statement covers the
			// expression without the semicolon.
			if (position > bodyStart) {
				children.add(new ShallowEntity(EShallowEntityType.STATEMENT, "lambda expression",
						tokens.get(bodyStart).getText(), tokens, bodyStart, position, bodyChildren, true, false));
			}
			return new Body(children, consume(ETokenType.SEMICOLON));
		}
		return new Body(List.of(), consume(ETokenType.SEMICOLON));
	}

	/**
	 * Parses a property, indexer or event with accessors, or an expression-bodied property; the position is at the
	 * opening brace or arrow. An initializer after the accessors belongs to the property.
	 */
	private ShallowEntity parseProperty(int start, String name) {
		if (is(ETokenType.ARROW)) {
			Body body = parseMemberBody();
			return entity(EShallowEntityType.ATTRIBUTE, "property", name, start, body.children(), body.completed(),
					false);
		}
		List<ShallowEntity> children = new ArrayList<>();
		boolean completed = false;
		if (consume(ETokenType.LBRACE)) {
			while (position < tokens.size() && !is(ETokenType.RBRACE)) {
				parseAccessor(children);
			}
			completed = consume(ETokenType.RBRACE);
		}
		// An initializer after the accessors, as in "{ get; set; } = 5;", makes its semicolon
		// decide the completed flag.
		if (consume(ETokenType.EQ)) {
			children.addAll(scanToSemicolon());
			completed = consume(ETokenType.SEMICOLON);
		}
		return entity(EShallowEntityType.ATTRIBUTE, "property", name, start, children, completed, false);
	}

	/** Parses an accessor (or the attributes before one) of a property and adds its entities. */
	private void parseAccessor(List<ShallowEntity> accessors) {
		int start = position;
		if (is(ETokenType.LBRACK)) {
			parseAttributes(accessors);
			return;
		}
		position = skipModifiers(position);
		if (!is(ETokenType.IDENTIFIER) || !ACCESSORS.contains(tokens.get(position).getText())) {
			skipUnknown(start);
			return;
		}
		String name = tokens.get(position).getText();
		position++;
		Body body = parseMemberBody();
		accessors.add(entity(EShallowEntityType.METHOD, name, name, start, body.children(), body.completed(), false));
	}

	/** Parses a type declaration; the position is at its keyword. */
	private ShallowEntity parseTypeDeclaration(int start, String subtype) {
		position++;
		if (subtype.equals("record") && isAt(position, ETokenType.CLASS, ETokenType.STRUCT)) {
			position++;
		}
		if (subtype.equals("delegate")) {
			// A delegate's return type precedes its name, so "delegate void Handler(...)" is named
			// "Handler".
			position = skipType(position);
		}
		String name = null;
		if (isIn(position, VALID_IDENTIFIERS)) {
			name = tokens.get(position).getText();
		}
		// Skips type parameters, base list, constraints and positional record parameters;
		// parenthesized groups are skipped whole.
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.SEMICOLON)
				&& !is(ETokenType.RBRACE)) {
			if (is(ETokenType.LPAREN)) {
				position = afterMatchingClose(position);
			} else {
				position++;
			}
		}
		// Without a body, e.g. for a delegate or "record R(int X);", the type ends at its
		// semicolon.
		if (!consume(ETokenType.LBRACE)) {
			boolean completed = consume(ETokenType.SEMICOLON);
			return entity(EShallowEntityType.TYPE, subtype, name, start, List.of(), completed, false);
		}
		List<ShallowEntity> members = new ArrayList<>();
		if (subtype.equals("enum")) {
			parseEnumLiterals(members);
		} else {
			while (position < tokens.size() && !is(ETokenType.RBRACE)) {
				parseMember(members, subtype);
			}
		}
		boolean completed = consume(ETokenType.RBRACE);
		// An optional semicolon after the type body is consumed so it is not parsed as a separate
		// member.
		consume(ETokenType.SEMICOLON);
		return entity(EShallowEntityType.TYPE, subtype, name, start, members, completed, false);
	}

	/** Parses the literals of an enum body up to its closing brace (which is not consumed). */
	private void parseEnumLiterals(List<ShallowEntity> members) {
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			if (is(ETokenType.LBRACK)) {
				parseAttributes(members);
			} else if (isIn(position, VALID_IDENTIFIERS)) {
				int start = position;
				String name = tokens.get(position).getText();
				position++;
				List<ShallowEntity> children = new ArrayList<>();
				if (consume(ETokenType.EQ)) {
					// Stopping at the comma keeps the value expression from running into the next
					// literal.
					children.addAll(scanExpression(true));
				}
				consume(ETokenType.COMMA);
				members.add(entity(EShallowEntityType.ATTRIBUTE, "enum literal", name, start, children, true, false));
			} else {
				// Tokens that start no literal are skipped one by one so the loop always advances.
				position++;
			}
		}
	}

	/** Parses a statement (or an attribute, label or switch label before one) and adds its entity. */
	@Override
	protected void parseStatement(List<ShallowEntity> statements) {
		int start = position;
		ETokenType type = tokens.get(position).getType();
		String text = tokens.get(position).getText();
		if (type == ETokenType.LBRACK) {
			parseAttributes(statements);
		} else if (type == ETokenType.LBRACE) {
			Body body = parseBlock();
			statements.add(entity(EShallowEntityType.STATEMENT, "block", "{", start, body.children(),
					body.completed(), false));
		} else if (type == ETokenType.SEMICOLON) {
			position++;
			statements.add(entity(EShallowEntityType.STATEMENT, "empty statement", ";", start, List.of(), true,
					false));
		} else if (type == ETokenType.IF) {
			statements.add(parseControlStatement(start, "if"));
		} else if (type == ETokenType.ELSE) {
			position++;
			String subtype = is(ETokenType.IF) ? "else if" : "else";
			statements.add(parseControlStatement(start, subtype));
		} else if (type == ETokenType.DO) {
			statements.add(parseDoWhile(start));
		} else if (type == ETokenType.CATCH) {
			statements.add(parseControlStatement(start, "catch"));
		} else if (type == ETokenType.AWAIT && isAt(position + 1, ETokenType.USING, ETokenType.IDENTIFIER)
				&& HEADER_STATEMENTS.contains(tokens.get(position + 1).getText())) {
			position++;
			statements.add(parseUsingOrHeaderStatement(start, tokens.get(position).getText()));
		} else if (HEADER_STATEMENTS.contains(text) && (type != ETokenType.IDENTIFIER || isAt(position + 1,
				ETokenType.LPAREN))) {
			statements.add(parseUsingOrHeaderStatement(start, text));
		} else if (BLOCK_STATEMENTS.contains(text) && (type != ETokenType.IDENTIFIER || isAt(position + 1,
				ETokenType.LBRACE))) {
			statements.add(parseControlStatement(start, text));
		} else if (type == ETokenType.CASE || (type == ETokenType.DEFAULT && isAt(position + 1, ETokenType.COLON))) {
			parseSwitchLabel(statements);
		} else if (type == ETokenType.IDENTIFIER && isAt(position + 1, ETokenType.COLON)) {
			position += 2;
			statements.add(entity(EShallowEntityType.META, "label", text, start, List.of(), true, false));
		} else if (isLocalFunctionStart(position)) {
			position = skipType(skipModifiers(position));
			statements.add(parseMethod(start, "method"));
		} else {
			statements.add(parseSimpleStatement(start));
		}
	}

	/** Parses a statement starting with a keyword that has a parenthesized header, or a using declaration. */
	private ShallowEntity parseUsingOrHeaderStatement(int start, String keyword) {
		// "using" without "(" is a using declaration ("using var x = ...;") that ends at the
		// semicolon. The position is at "using", also after "await".
		if (keyword.equals("using") && !isAt(position + 1, ETokenType.LPAREN)) {
			List<ShallowEntity> children = scanToSemicolon();
			boolean completed = consume(ETokenType.SEMICOLON);
			return entity(EShallowEntityType.STATEMENT, "using", "using", start, children, completed, false);
		}
		return parseControlStatement(start, keyword);
	}

	/** Parses a local variable declaration or another statement ending with a semicolon. */
	private ShallowEntity parseSimpleStatement(int start) {
		String subtype = "simple statement";
		String name = tokens.get(start).getText();
		int nameIndex = skipType(skipModifiers(start));
		if (nameIndex > start && isIn(nameIndex, VALID_IDENTIFIERS) && isIn(nameIndex + 1, DECLARATOR_FOLLOWERS)
				&& tokens.get(start).getType() != ETokenType.AWAIT) {
			subtype = "local variable";
			name = tokens.get(nameIndex).getText();
		}
		List<ShallowEntity> children = scanToSemicolon();
		boolean completed = consume(ETokenType.SEMICOLON);
		// If nothing was consumed, e.g. at a stray ")" that ends the expression at once, one token
		// is skipped so that the loops calling this always advance.
		if (position == start) {
			position++;
		}
		return entity(EShallowEntityType.STATEMENT, subtype, name, start, children, completed, false);
	}

	/** Parses a switch label up to its colon; patterns may contain nested brackets and "when" clauses. */
	private void parseSwitchLabel(List<ShallowEntity> statements) {
		int start = position;
		position++;
		int nesting = 0;
		// Nesting keeps colons inside patterns, e.g. "case { X: 1 }:", from ending the label. An
		// unbalanced closing bracket or a semicolon ends the label as incomplete.
		while (position < tokens.size() && (nesting > 0 || !is(ETokenType.COLON))) {
			if (is(ETokenType.LPAREN) || is(ETokenType.LBRACE) || is(ETokenType.LBRACK)) {
				nesting++;
			} else if (is(ETokenType.RPAREN) || is(ETokenType.RBRACE) || is(ETokenType.RBRACK)) {
				if (nesting == 0) {
					break;
				}
				nesting--;
			} else if (is(ETokenType.SEMICOLON)) {
				break;
			}
			position++;
		}
		boolean completed = consume(ETokenType.COLON);
		String subtype = tokens.get(start).getText();
		statements.add(entity(EShallowEntityType.META, subtype, subtype, start, List.of(), completed, false));
	}

	/**
	 * Parses if, else if, else, loops, switch, using, lock, fixed, try, catch (with exception filter), finally and the
	 * checked, unchecked and unsafe blocks: the keywords, the parenthesized header (if any) and the body.
	 */
	private ShallowEntity parseControlStatement(int start, String subtype) {
		if (!subtype.equals("else")) {
			// For "else" the position is already past the keyword; for "else if" this skips the
			// "if".
			position++;
		}
		if (is(ETokenType.LPAREN)) {
			position = afterMatchingClose(position);
		}
		// Exception filter, as in "catch (E e) when (cond)".
		if (subtype.equals("catch") && is(ETokenType.WHEN)) {
			position++;
			if (is(ETokenType.LPAREN)) {
				position = afterMatchingClose(position);
			}
		}
		Body body = parseBody();
		// The continued flag marks that an else, catch or finally follows as a sibling.
		boolean continued = switch (subtype) {
		case "if", "else if" -> is(ETokenType.ELSE);
		case "try", "catch" -> is(ETokenType.CATCH) || is(ETokenType.FINALLY);
		default -> false;
		};
		return entity(EShallowEntityType.STATEMENT, subtype, tokens.get(start).getText(), start, body.children(),
				body.completed(), continued);
	}

	/**
	 * Scans an expression up to a semicolon, an unbalanced closing bracket or (if requested) a comma, and returns the
	 * lambdas, anonymous methods and switch expressions in it. The end token is not consumed.
	 */
	@Override
	protected List<ShallowEntity> scanExpression(boolean stopAtComma) {
		List<ShallowEntity> children = new ArrayList<>();
		while (position < tokens.size()) {
			ETokenType type = tokens.get(position).getType();
			if (type == ETokenType.SEMICOLON || type == ETokenType.RPAREN || type == ETokenType.RBRACK
					|| type == ETokenType.RBRACE || (stopAtComma && type == ETokenType.COMMA)) {
				break;
			}
			int lambdaStart = position;
			if (type == ETokenType.ASYNC) {
				// "async" is left out of the lambda check, but the lambda entity still starts at
				// it.
				lambdaStart++;
			}
			if ((isIn(lambdaStart, VALID_IDENTIFIERS) && isAt(lambdaStart + 1, ETokenType.ARROW))
					|| (isAt(lambdaStart, ETokenType.LPAREN)
							&& isAt(afterMatchingClose(lambdaStart), ETokenType.ARROW))) {
				children.add(parseLambda(lambdaStart));
			} else if (hasText(position, "delegate") && isAt(position + 1, ETokenType.LPAREN, ETokenType.LBRACE)) {
				children.add(parseAnonymousMethod());
			} else if (type == ETokenType.LPAREN) {
				position++;
				children.addAll(scanNested(ETokenType.RPAREN));
			} else if (type == ETokenType.LBRACK) {
				position++;
				children.addAll(scanNested(ETokenType.RBRACK));
			} else if (type == ETokenType.SWITCH && isAt(position + 1, ETokenType.LBRACE)) {
				children.add(parseSwitchExpression());
			} else if (type == ETokenType.LBRACE) {
				children.addAll(scanBraces());
			} else {
				position++;
			}
		}
		return children;
	}

	/** Parses a lambda from the position (which may be at "async") whose parameters start at the given index. */
	private ShallowEntity parseLambda(int parametersStart) {
		int start = position;
		if (isAt(parametersStart, ETokenType.LPAREN)) {
			position = afterMatchingClose(parametersStart);
		} else {
			position = parametersStart + 1;
		}
		position++;
		if (is(ETokenType.LBRACE)) {
			Body body = parseBlock();
			return entity(EShallowEntityType.METHOD, "lambda", null, start, body.children(), body.completed(), false);
		}
		int bodyStart = position;
		// A comma ends the body, so a lambda passed as an argument stops before the next argument.
		List<ShallowEntity> bodyChildren = scanExpression(true);
		List<ShallowEntity> children = new ArrayList<>();
		if (position > bodyStart) {
			children.add(new ShallowEntity(EShallowEntityType.STATEMENT, "lambda expression",
					tokens.get(bodyStart).getText(), tokens, bodyStart, position, bodyChildren, true, false));
		}
		// Completed only if the expression body is not empty.
		return entity(EShallowEntityType.METHOD, "lambda", null, start, children, position > bodyStart, false);
	}

	/** Parses an anonymous method ("delegate", optional parameters, block). */
	private ShallowEntity parseAnonymousMethod() {
		int start = position;
		position++;
		if (is(ETokenType.LPAREN)) {
			position = afterMatchingClose(position);
		}
		if (!is(ETokenType.LBRACE)) {
			return entity(EShallowEntityType.METHOD, "lambda", null, start, List.of(), false, false);
		}
		Body body = parseBlock();
		return entity(EShallowEntityType.METHOD, "lambda", null, start, body.children(), body.completed(), false);
	}

	/**
	 * Parses a switch expression from "switch" to its closing brace. Its children are the entities in the patterns
	 * and results of its arms.
	 */
	private ShallowEntity parseSwitchExpression() {
		int start = position;
		// Skips "switch" and "{".
		position += 2;
		List<ShallowEntity> children = new ArrayList<>();
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			int armStart = position;
			int nesting = 0;
			// The pattern of an arm reaches the "=>" at nesting zero. A comma or semicolon there
			// ends an arm that has no result.
			while (position < tokens.size() && (nesting > 0 || !is(ETokenType.ARROW))) {
				if (is(ETokenType.LPAREN) || is(ETokenType.LBRACE) || is(ETokenType.LBRACK)) {
					nesting++;
				} else if (is(ETokenType.RPAREN) || is(ETokenType.RBRACE) || is(ETokenType.RBRACK)) {
					if (nesting == 0) {
						break;
					}
					nesting--;
				} else if (nesting == 0 && (is(ETokenType.COMMA) || is(ETokenType.SEMICOLON))) {
					break;
				}
				position++;
			}
			if (consume(ETokenType.ARROW)) {
				children.addAll(scanExpression(true));
			}
			// Without a comma and without progress, e.g. at a stray ";", the loop ends so it
			// cannot run forever.
			if (!consume(ETokenType.COMMA) && position == armStart) {
				break;
			}
		}
		boolean completed = consume(ETokenType.RBRACE);
		return entity(EShallowEntityType.STATEMENT, "switch expression", "switch", start, children, completed,
				false);
	}

	/**
	 * Returns the subtype of the type declared at the given index ("class", "interface", "struct", "enum", "record",
	 * "delegate"), or null if no type declaration starts there.
	 */
	private String typeDeclarationSubtype(int index) {
		if (isAt(index, ETokenType.CLASS, ETokenType.INTERFACE, ETokenType.STRUCT, ETokenType.ENUM)) {
			return tokens.get(index).getText();
		}
		// "record" is an identifier, so it starts a record only before "class", "struct", or a
		// name followed by a token that can follow a record name.
		if (hasText(index, "record") && (isAt(index + 1, ETokenType.CLASS, ETokenType.STRUCT)
				|| (isAt(index + 1, ETokenType.IDENTIFIER) && isAt(index + 2, ETokenType.LPAREN, ETokenType.LT,
						ETokenType.LBRACE, ETokenType.COLON, ETokenType.SEMICOLON)))) {
			return "record";
		}
		// "delegate" followed by "(" or "{" is an anonymous method; scanExpression handles the
		// same forms.
		if (hasText(index, "delegate") && !isAt(index + 1, ETokenType.LPAREN, ETokenType.LBRACE)) {
			return "delegate";
		}
		return null;
	}

	/** Returns whether an operator declaration (user-defined or conversion operator) follows the modifiers. */
	private boolean isOperatorStart(int index) {
		// Conversion operators, e.g. "implicit operator int", have no return type before
		// "operator".
		if (isAt(index, ETokenType.EXPLICIT) || hasText(index, "implicit")) {
			return hasText(index + 1, "operator");
		}
		int afterType = skipType(index);
		return afterType > index && hasText(afterType, "operator");
	}

	/**
	 * Returns whether the declaration with the given name index (after the return type) in statement context is a
	 * local function: its parameter list is followed by a block, an arrow or a constraint.
	 */
	private boolean isLocalFunction(int nameIndex) {
		int parametersStart = nameIndex + 1;
		if (isAt(parametersStart, ETokenType.LT)) {
			parametersStart = skipAngleBrackets(parametersStart);
		}
		if (parametersStart == -1 || !isAt(parametersStart, ETokenType.LPAREN)) {
			return false;
		}
		// A block, arrow or "where" after the parameters separates a local function from a call
		// such as "await Run(x);".
		return isAt(afterMatchingClose(parametersStart), ETokenType.LBRACE, ETokenType.ARROW, ETokenType.WHERE);
	}

	/** Returns whether a local function declaration starts at the index. */
	private boolean isLocalFunctionStart(int index) {
		int typeStart = skipModifiers(index);
		int afterType = skipType(typeStart);
		return afterType > typeStart && isIn(afterType, VALID_IDENTIFIERS) && isLocalFunction(afterType);
	}

	/**
	 * Returns the index after a member name at the index, which is qualified for explicit interface implementations
	 * (e.g. "IComparable&lt;T&gt;.CompareTo").
	 */
	private int skipMemberName(int index) {
		int current = index + 1;
		while (true) {
			int afterArguments = current;
			if (isAt(current, ETokenType.LT)) {
				afterArguments = skipAngleBrackets(current);
			}
			// Ends unless "." and a name follow, after optional type arguments.
			if (afterArguments == -1 || !isAt(afterArguments, ETokenType.DOT)
					|| !isIn(afterArguments + 1, VALID_IDENTIFIERS)) {
				return current;
			}
			current = afterArguments + 2;
		}
	}

	/** Returns the index after the modifiers starting at the given index. */
	private int skipModifiers(int index) {
		int current = index;
		// A word modifier followed by "(" is not a modifier, so "fixed (...)" stays a statement.
		while (isIn(current, MODIFIERS) || (isAt(current, ETokenType.IDENTIFIER)
				&& WORD_MODIFIERS.contains(tokens.get(current).getText()) && !isAt(current + 1, ETokenType.LPAREN))) {
			// "new" followed by "(", "{" or "[" starts an object, anonymous object or array
			// creation, not a modifier, so the scan stops at it.
			if (isAt(current, ETokenType.NEW) && isAt(current + 1, ETokenType.LPAREN, ETokenType.LBRACE,
					ETokenType.LBRACK)) {
				return current;
			}
			current++;
		}
		return current;
	}

	/**
	 * Returns the index after the type (keyword type, possibly qualified name with type arguments, tuple type, and
	 * nullable, pointer and array suffixes) starting at the given index, or the index itself if no type starts
	 * there.
	 */
	private int skipType(int index) {
		int current = index;
		if (isIn(current, PRIMITIVE_TYPES)) {
			current++;
		} else if (isAt(current, ETokenType.LPAREN)) {
			// A parenthesized group counts as a tuple type only if a name, "?" or "[" follows.
			// Otherwise, e.g. for "(a + b) * c", no type starts here and the index itself is
			// returned.
			current = afterMatchingClose(current);
			if (!isIn(current, VALID_IDENTIFIERS) && !isAt(current, ETokenType.QUESTION, ETokenType.LBRACK)) {
				return index;
			}
		} else if (isIn(current, VALID_IDENTIFIERS)) {
			current++;
			while (true) {
				if (isAt(current, ETokenType.LT)) {
					current = skipAngleBrackets(current);
					if (current == -1) {
						return index;
					}
				}
				// Qualified parts joined by "." or "::" are taken only while a name follows.
				if (!isAt(current, ETokenType.DOT, ETokenType.DOUBLE_COLON) || !isIn(current + 1, VALID_IDENTIFIERS)) {
					break;
				}
				current += 2;
			}
		} else {
			return index;
		}
		while (true) {
			if (isAt(current, ETokenType.QUESTION, ETokenType.MULT)) {
				current++;
			} else if (isAt(current, ETokenType.LBRACK)
					&& isAt(skipCommas(current + 1), ETokenType.RBRACK)) {
				current = skipCommas(current + 1) + 1;
			} else {
				return current;
			}
		}
	}

	/** Returns the index of the first token at or after the index that is no comma. */
	private int skipCommas(int index) {
		int current = index;
		while (isAt(current, ETokenType.COMMA)) {
			current++;
		}
		return current;
	}

	/** Returns the index after the type arguments starting at the given index, or -1 if there are none. */
	private int skipAngleBrackets(int index) {
		// Counts nesting per "<" and returns the index after the ">" that closes the first one.
		// Any token that cannot occur in type arguments gives -1, so a comparison such as "a < b +
		// 1" is not taken for type arguments. Example: "<int, T>" at indices 5 to 9 returns 10.
		int nesting = 0;
		for (int current = index; current < tokens.size(); current++) {
			ETokenType type = tokens.get(current).getType();
			if (!TYPE_ARGUMENT_TOKENS.contains(type) && !VALID_IDENTIFIERS.contains(type)
					&& !PRIMITIVE_TYPES.contains(type)) {
				return -1;
			}
			if (type == ETokenType.LT) {
				nesting++;
			} else if (type == ETokenType.GT && --nesting == 0) {
				return current + 1;
			}
		}
		return -1;
	}
}
