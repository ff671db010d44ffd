package eu.galriro.check.framework.shallowparser.languages.java;

import java.util.ArrayList;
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
 * Shallow parser for Java. It works on the tokens without comments and creates:
 * <ul>
 * <li>a MODULE entity ("module", named by the module) for a module declaration, with META entities for its directives
 * ("requires", "exports", ...);</li>
 * <li>META entities for the package ("package", named by the package), imports ("import", "static import", named by
 * the imported name), annotations ("annotation", named by the annotation name without "@"; they precede the annotated
 * entity as siblings), switch labels ("case", "default") and labels ("label");</li>
 * <li>TYPE entities ("class", "interface", "enum", "annotation", "record", "anonymous class") named by the type name
 * (anonymous classes have none and start at "new");</li>
 * <li>METHOD entities ("method", "constructor", "static initializer", "instance initializer", "lambda") named by the
 * method or type name (lambdas have none and start at their parameters);</li>
 * <li>ATTRIBUTE entities ("attribute", "enum literal") named by the (first) declared name;</li>
 * <li>STATEMENT entities ("local variable" named by the variable, "if", "else if", "else", "for", "while", "do",
 * "try", "catch", "finally", "switch", "synchronized", "block", "empty statement", "simple statement",
 * "switch expression", and "lambda expression" for the body of a lambda without braces), named by their first token
 * unless said otherwise.</li>
 * </ul>
 * The braces of a block belong to the entity that owns the block; its statements are the entity's children. Else,
 * catch and finally follow their if or try as siblings; switch labels and the statements after them are siblings.
 * Lambdas, anonymous classes and switch expressions in statements, initializers and the headers of control statements
 * are children of the statement or attribute.
 */
public class JavaShallowParser extends BraceShallowParserBase {

	/** Keywords that may precede a declaration. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE, ETokenType.STATIC, ETokenType.FINAL, ETokenType.ABSTRACT, ETokenType.NATIVE,
			ETokenType.SYNCHRONIZED, ETokenType.TRANSIENT, ETokenType.VOLATILE, ETokenType.STRICTFP,
			ETokenType.DEFAULT);

	/** Keywords that are types on their own. */
	private static final Set<ETokenType> PRIMITIVE_TYPES = EnumSet.of(ETokenType.BOOLEAN, ETokenType.BYTE,
			ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE,
			ETokenType.VOID, ETokenType.VAR);

	/** Tokens that may appear within the angle brackets of type arguments. */
	private static final Set<ETokenType> TYPE_ARGUMENT_TOKENS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.DOT,
			ETokenType.COMMA, ETokenType.QUESTION, ETokenType.EXTENDS, ETokenType.SUPER, ETokenType.AND,
			ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.AT_OPERATOR, ETokenType.LT, ETokenType.GT,
			ETokenType.BOOLEAN, ETokenType.BYTE, ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG,
			ETokenType.FLOAT, ETokenType.DOUBLE);

	/** Tokens that may follow the name in a local variable declaration. */
	private static final Set<ETokenType> DECLARATOR_FOLLOWERS = EnumSet.of(ETokenType.EQ, ETokenType.SEMICOLON,
			ETokenType.COMMA, ETokenType.LBRACK);

	/** The control statements with a parenthesized header followed by a body. */
	private static final Set<ETokenType> HEADER_STATEMENTS = EnumSet.of(ETokenType.FOR, ETokenType.WHILE,
			ETokenType.SWITCH, ETokenType.SYNCHRONIZED, ETokenType.CATCH);

	/** Constructor. */
	public JavaShallowParser(List<IToken> tokens) {
		super(tokens);
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		// Every branch consumes tokens, and parseMember skips what starts no member, so the loop
		// ends.
		while (position < tokens.size()) {
			if (is(ETokenType.PACKAGE) || is(ETokenType.IMPORT)) {
				entities.add(parsePackageOrImport());
			} else if (isModuleStart()) {
				entities.add(parseModule());
			} else {
				parseMember(entities, null);
			}
		}
		return entities;
	}

	/** Parses a package or import declaration. */
	private ShallowEntity parsePackageOrImport() {
		int start = position;
		String subtype = tokens.get(position).getText();
		position++;
		// "import static" becomes one entity with the subtype "static import".
		if (subtype.equals("import") && is(ETokenType.STATIC)) {
			subtype = "static import";
			position++;
		}
		String name = qualifiedName();
		boolean completed = consume(ETokenType.SEMICOLON);
		return entity(EShallowEntityType.META, subtype, name, start, List.of(), completed, false);
	}

	/** Returns whether a module declaration ("module name {" or "open module name {") starts at the position. */
	private boolean isModuleStart() {
		int keywordIndex = position;
		// "open" and "module" are matched by text and need a name after "module", so they remain
		// usable as ordinary identifiers.
		if (hasText(keywordIndex, "open")) {
			keywordIndex++;
		}
		return hasText(keywordIndex, "module") && isAt(keywordIndex + 1, ETokenType.IDENTIFIER);
	}

	/**
	 * Parses a module declaration with its directives (META entities with the directive keyword as subtype, e.g.
	 * "requires", named by the text up to the semicolon without the keyword).
	 */
	private ShallowEntity parseModule() {
		int start = position;
		position += hasText(position, "open") ? 2 : 1;
		String name = qualifiedName();
		List<ShallowEntity> directives = new ArrayList<>();
		if (consume(ETokenType.LBRACE)) {
			while (position < tokens.size() && !is(ETokenType.RBRACE)) {
				int directiveStart = position;
				// Only the first token is the keyword. In "requires transitive a.b", "transitive"
				// is part of the name.
				position++;
				int nameStart = position;
				// Stopping at "}" keeps a directive without semicolon from swallowing the end of
				// the module.
				while (position < tokens.size() && !is(ETokenType.SEMICOLON) && !is(ETokenType.RBRACE)) {
					position++;
				}
				String text = TokenStreamTextUtils.concatTokenTexts(tokens.subList(nameStart, position));
				boolean completed = consume(ETokenType.SEMICOLON);
				directives.add(entity(EShallowEntityType.META, tokens.get(directiveStart).getText(), text,
						directiveStart, List.of(), completed, false));
			}
		}
		boolean completed = consume(ETokenType.RBRACE);
		return entity(EShallowEntityType.MODULE, "module", name, start, directives, completed, false);
	}

	/** Reads a qualified name (identifiers separated by dots, possibly ending with "*") at the position. */
	private String qualifiedName() {
		int nameStart = position;
		// A trailing "*" covers on-demand imports. If no name follows, the name is empty.
		while (is(ETokenType.IDENTIFIER) || is(ETokenType.DOT) || is(ETokenType.MULT)) {
			position++;
		}
		return TokenStreamTextUtils.concatTokenTexts(tokens.subList(nameStart, position));
	}

	/**
	 * Parses a member of a type body (or a top-level declaration) and adds its entities. Tokens that start no member
	 * are skipped.
	 *
	 * @param typeSubtype
	 *            the subtype of the enclosing type, or null at top level.
	 */
	private void parseMember(List<ShallowEntity> members, String typeSubtype) {
		int start = position;
		if (isAnnotationStart(position)) {
			members.add(parseAnnotation());
			return;
		}
		// Both "{" and "static {" are initializers; the static form consumes "static" first.
		if (is(ETokenType.LBRACE) || (is(ETokenType.STATIC) && isAt(position + 1, ETokenType.LBRACE))) {
			String subtype = "instance initializer";
			if (consume(ETokenType.STATIC)) {
				subtype = "static initializer";
			}
			Body body = parseBlock();
			members.add(entity(EShallowEntityType.METHOD, subtype, null, start, body.children(), body.completed(),
					false));
			return;
		}
		// start stays before the modifiers and annotations, so the entity includes them.
		position = skipModifiers(position);
		String declaredTypeSubtype = typeDeclarationSubtype(position);
		if (declaredTypeSubtype != null) {
			members.add(parseTypeDeclaration(start, declaredTypeSubtype));
			return;
		}
		if (is(ETokenType.LT)) {
			// skipAngleBrackets returns -1 when the "<" opens no type arguments. Math.max then
			// still moves one token past the "<".
			position = Math.max(position + 1, skipAngleBrackets(position));
		}
		// No return type between the modifiers and "(" means a constructor. A compact constructor
		// "Point {" is accepted only inside a record.
		if (is(ETokenType.IDENTIFIER) && (isAt(position + 1, ETokenType.LPAREN)
				|| ("record".equals(typeSubtype) && isAt(position + 1, ETokenType.LBRACE)))) {
			members.add(parseMethod(start, "constructor"));
			return;
		}
		int afterType = skipType(position);
		if (afterType > position && isAt(afterType, ETokenType.IDENTIFIER)) {
			position = afterType;
			if (isAt(position + 1, ETokenType.LPAREN)) {
				members.add(parseMethod(start, "method"));
			} else {
				String name = tokens.get(position).getText();
				// The initializer is scanned so that lambdas and anonymous classes in it become
				// children of the attribute, which is named by its first declarator.
				List<ShallowEntity> children = scanToSemicolon();
				boolean completed = consume(ETokenType.SEMICOLON);
				members.add(entity(EShallowEntityType.ATTRIBUTE, "attribute", name, start, children, completed,
						false));
			}
			return;
		}
		skipUnknown(start);
	}

	/** Parses a method or constructor; the position is at its name. */
	private ShallowEntity parseMethod(int start, String subtype) {
		String name = tokens.get(position).getText();
		position++;
		if (is(ETokenType.LPAREN)) {
			position = afterMatchingClose(position);
		}
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.SEMICOLON)
				&& !is(ETokenType.RBRACE)) {
			// An annotation element's "default" value can contain braces, as in "default {1, 2}".
			// Scanning to the semicolon keeps them from being taken as a method body.
			if (is(ETokenType.DEFAULT)) {
				scanToSemicolon();
			} else {
				position++;
			}
		}
		if (is(ETokenType.LBRACE)) {
			Body body = parseBlock();
			return entity(EShallowEntityType.METHOD, subtype, name, start, body.children(), body.completed(), false);
		}
		boolean completed = consume(ETokenType.SEMICOLON);
		return entity(EShallowEntityType.METHOD, subtype, name, start, List.of(), completed, false);
	}

	/** Parses a type declaration; the position is at its keyword. */
	private ShallowEntity parseTypeDeclaration(int start, String subtype) {
		// "@interface" is two tokens.
		position += subtype.equals("annotation") ? 2 : 1;
		String name = null;
		if (is(ETokenType.IDENTIFIER)) {
			name = tokens.get(position).getText();
		}
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.SEMICOLON)
				&& !is(ETokenType.RBRACE)) {
			if (is(ETokenType.LPAREN)) {
				position = afterMatchingClose(position);
			} else {
				position++;
			}
		}
		// A declaration that reaches ";", "}" or the end without a body is incomplete.
		if (!consume(ETokenType.LBRACE)) {
			return entity(EShallowEntityType.TYPE, subtype, name, start, List.of(), false, false);
		}
		List<ShallowEntity> members = new ArrayList<>();
		// Enum literals always come before the other members of an enum body.
		if (subtype.equals("enum")) {
			parseEnumLiterals(members);
		}
		parseTypeBody(members, subtype);
		boolean completed = consume(ETokenType.RBRACE);
		return entity(EShallowEntityType.TYPE, subtype, name, start, members, completed, false);
	}

	/** Parses members up to the closing brace of the type body (which is not consumed). */
	private void parseTypeBody(List<ShallowEntity> members, String typeSubtype) {
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			parseMember(members, typeSubtype);
		}
	}

	/** Parses the literals at the beginning of an enum body, including the semicolon after them. */
	private void parseEnumLiterals(List<ShallowEntity> members) {
		while (position < tokens.size()) {
			if (isAnnotationStart(position)) {
				members.add(parseAnnotation());
			} else if (is(ETokenType.IDENTIFIER)) {
				int start = position;
				String name = tokens.get(position).getText();
				position++;
				List<ShallowEntity> children = new ArrayList<>();
				if (consume(ETokenType.LPAREN)) {
					children.addAll(scanNested(ETokenType.RPAREN));
				}
				if (consume(ETokenType.LBRACE)) {
					// A literal's class body is parsed like a type body, with the members as
					// children of the literal.
					parseTypeBody(children, "enum literal");
					consume(ETokenType.RBRACE);
				}
				consume(ETokenType.COMMA);
				members.add(entity(EShallowEntityType.ATTRIBUTE, "enum literal", name, start, children, true, false));
			} else {
				// The semicolon is optional. A "}", as in "enum E {}", is left for
				// parseTypeDeclaration to consume.
				consume(ETokenType.SEMICOLON);
				return;
			}
		}
	}

	/** Parses an annotation (not an annotation type declaration). */
	private ShallowEntity parseAnnotation() {
		int start = position;
		position++;
		StringBuilder name = new StringBuilder();
		while (is(ETokenType.IDENTIFIER)) {
			name.append(tokens.get(position).getText());
			position++;
			// Dots are taken only when an identifier follows: "@a.b.C(x)" is named "a.b.C".
			if (!is(ETokenType.DOT) || !isAt(position + 1, ETokenType.IDENTIFIER)) {
				break;
			}
			name.append('.');
			position++;
		}
		if (is(ETokenType.LPAREN)) {
			position = afterMatchingClose(position);
		}
		return entity(EShallowEntityType.META, "annotation", name.toString(), start, List.of(), true, false);
	}

	/** Parses a statement (or an annotation or label before one) and adds its entity. */
	@Override
	protected void parseStatement(List<ShallowEntity> statements) {
		int start = position;
		ETokenType type = tokens.get(position).getType();
		if (isAnnotationStart(position)) {
			statements.add(parseAnnotation());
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
			// "else" is consumed here, so parseControlStatement skips only the "if" of an "else
			// if".
			position++;
			String subtype = is(ETokenType.IF) ? "else if" : "else";
			statements.add(parseControlStatement(start, subtype));
		} else if (type == ETokenType.DO) {
			statements.add(parseDoWhile(start));
		} else if (type == ETokenType.TRY || type == ETokenType.FINALLY
				|| (HEADER_STATEMENTS.contains(type) && isAt(position + 1, ETokenType.LPAREN))) {
			statements.add(parseControlStatement(start, tokens.get(position).getText()));
		} else if (type == ETokenType.CASE
				|| (type == ETokenType.DEFAULT && isAt(position + 1, ETokenType.COLON, ETokenType.ARROW))) {
			parseSwitchLabel(statements);
		} else if (type == ETokenType.IDENTIFIER && isAt(position + 1, ETokenType.COLON)) {
			position += 2;
			statements.add(entity(EShallowEntityType.META, "label", tokens.get(start).getText(), start, List.of(),
					true, false));
		} else if (typeDeclarationSubtype(skipModifiers(position)) != null) {
			position = skipModifiers(position);
			statements.add(parseTypeDeclaration(start, typeDeclarationSubtype(position)));
		} else {
			statements.add(parseSimpleStatement(start));
		}
	}

	/** Parses a local variable declaration or another statement ending with a semicolon. */
	private ShallowEntity parseSimpleStatement(int start) {
		String subtype = "simple statement";
		String name = tokens.get(start).getText();
		int nameIndex = skipType(skipModifiers(start));
		if (nameIndex > start && isAt(nameIndex, ETokenType.IDENTIFIER)
				&& isIn(nameIndex + 1, DECLARATOR_FOLLOWERS) && !name.equals("yield")) {
			subtype = "local variable";
			name = tokens.get(nameIndex).getText();
		}
		List<ShallowEntity> children = scanToSemicolon();
		boolean completed = consume(ETokenType.SEMICOLON);
		// If nothing was consumed, e.g. at a stray ")", one token is skipped so that callers
		// cannot loop forever.
		if (position == start) {
			position++;
		}
		return entity(EShallowEntityType.STATEMENT, subtype, name, start, children, completed, false);
	}

	/**
	 * Parses a switch label up to its colon or arrow. After an arrow, the statement that forms the body of the rule
	 * is parsed as well.
	 */
	private void parseSwitchLabel(List<ShallowEntity> statements) {
		int start = position;
		position++;
		// Parentheses are counted so that a ":" or "->" inside them does not end the label. ";",
		// "{" and "}" stop a malformed label before it runs into the body.
		int nesting = 0;
		while (position < tokens.size() && (nesting > 0 || !isAt(position, ETokenType.COLON, ETokenType.ARROW))) {
			if (is(ETokenType.LPAREN)) {
				nesting++;
			} else if (is(ETokenType.RPAREN)) {
				nesting--;
			} else if (is(ETokenType.SEMICOLON) || is(ETokenType.LBRACE) || is(ETokenType.RBRACE)) {
				break;
			}
			position++;
		}
		// This is recorded before the arrow is consumed below.
		boolean isRule = is(ETokenType.ARROW);
		boolean completed = consume(ETokenType.COLON) || consume(ETokenType.ARROW);
		String subtype = tokens.get(start).getText();
		statements.add(entity(EShallowEntityType.META, subtype, subtype, start, List.of(), completed, false));
		// The body of a rule follows its label as a sibling.
		if (isRule && position < tokens.size() && !is(ETokenType.RBRACE)) {
			parseStatement(statements);
		}
	}

	/**
	 * Parses if, else if, else, for, while, switch, synchronized, try, catch and finally: the keywords, the
	 * parenthesized header (if any, with the lambdas, anonymous classes and switch expressions in it as children) and
	 * the body.
	 */
	private ShallowEntity parseControlStatement(int start, String subtype) {
		// For "else" the keyword is already consumed by parseStatement. Every other subtype, "else
		// if" included, advances past its keyword here.
		if (!subtype.equals("else")) {
			position++;
		}
		List<ShallowEntity> children = new ArrayList<>();
		if (is(ETokenType.LPAREN)) {
			int headerEnd = afterMatchingClose(position);
			position++;
			// Each scan stops at ";", "," or ")". The position++ steps over that separator, so
			// "for (int i = 0; i < n; i++)" is scanned in three parts.
			while (position < headerEnd - 1) {
				children.addAll(scanExpression(false));
				position++;
			}
			position = headerEnd;
		}
		Body body = parseBody();
		children.addAll(body.children());
		// continued is true when an else, catch or finally follows, which links the sibling
		// entities.
		boolean continued = switch (subtype) {
		case "if", "else if" -> is(ETokenType.ELSE);
		case "try", "catch" -> is(ETokenType.CATCH) || is(ETokenType.FINALLY);
		default -> false;
		};
		return entity(EShallowEntityType.STATEMENT, subtype, tokens.get(start).getText(), start, children,
				body.completed(), continued);
	}

	/**
	 * Scans an expression up to a semicolon, an unbalanced closing bracket or (if requested) a comma, and returns the
	 * lambdas, anonymous classes and switch expressions in it. The end token is not consumed.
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
			// This finds both "x -> ..." and "(a, b) -> ...".
			if ((type == ETokenType.IDENTIFIER && isAt(position + 1, ETokenType.ARROW))
					|| (type == ETokenType.LPAREN && isAt(afterMatchingClose(position), ETokenType.ARROW))) {
				children.add(parseLambda());
			} else if (type == ETokenType.LPAREN) {
				position++;
				children.addAll(scanNested(ETokenType.RPAREN));
			} else if (type == ETokenType.LBRACK) {
				position++;
				children.addAll(scanNested(ETokenType.RBRACK));
			} else if (type == ETokenType.LBRACE) {
				children.addAll(scanBraces());
			} else if (type == ETokenType.SWITCH && isAt(position + 1, ETokenType.LPAREN)) {
				children.add(parseSwitchExpression());
			} else if (type == ETokenType.NEW && isAnonymousClassStart(position)) {
				children.add(parseAnonymousClass());
			} else {
				position++;
			}
		}
		return children;
	}

	/** Parses a lambda; the position is at its parameters. */
	private ShallowEntity parseLambda() {
		int start = position;
		if (is(ETokenType.IDENTIFIER)) {
			position++;
		} else {
			position = afterMatchingClose(position);
		}
		// Steps over the "->".
		position++;
		if (is(ETokenType.LBRACE)) {
			Body body = parseBlock();
			return entity(EShallowEntityType.METHOD, "lambda", null, start, body.children(), body.completed(), false);
		}
		int bodyStart = position;
		// Stopping at a comma ends a lambda argument before the next one, as in "f(x -> x, y)".
		List<ShallowEntity> bodyChildren = scanExpression(true);
		List<ShallowEntity> children = new ArrayList<>();
		if (position > bodyStart) {
			children.add(new ShallowEntity(EShallowEntityType.STATEMENT, "lambda expression",
					tokens.get(bodyStart).getText(), tokens, bodyStart, position, bodyChildren, true, false));
		}
		// A lambda with an empty expression body is incomplete.
		return entity(EShallowEntityType.METHOD, "lambda", null, start, children, position > bodyStart, false);
	}

	/** Parses a switch expression; the position is at "switch". */
	private ShallowEntity parseSwitchExpression() {
		int start = position;
		position = afterMatchingClose(position + 1);
		if (!is(ETokenType.LBRACE)) {
			return entity(EShallowEntityType.STATEMENT, "switch expression", "switch", start, List.of(), false, false);
		}
		Body body = parseBlock();
		return entity(EShallowEntityType.STATEMENT, "switch expression", "switch", start, body.children(),
				body.completed(), false);
	}

	/** Returns whether an instance creation with a class body starts at the given "new". */
	private boolean isAnonymousClassStart(int newIndex) {
		int typeStart = skipAnnotations(newIndex + 1);
		// Array creation such as "new int[] {1}" is excluded because "(" must follow the type.
		int afterType = skipType(typeStart);
		if (afterType == typeStart || !isAt(afterType, ETokenType.LPAREN)) {
			return false;
		}
		return isAt(afterMatchingClose(afterType), ETokenType.LBRACE);
	}

	/** Parses an anonymous class from "new" to the end of its body. */
	private ShallowEntity parseAnonymousClass() {
		int start = position;
		int argumentsStart = skipType(skipAnnotations(position + 1));
		int bodyStart = afterMatchingClose(argumentsStart);
		// The constructor arguments are scanned for lambdas and anonymous classes, which become
		// members of the class. The body then starts after its "{".
		position = argumentsStart + 1;
		List<ShallowEntity> members = new ArrayList<>(scanExpression(false));
		position = bodyStart + 1;
		parseTypeBody(members, "anonymous class");
		boolean completed = consume(ETokenType.RBRACE);
		return entity(EShallowEntityType.TYPE, "anonymous class", null, start, members, completed, false);
	}

	/**
	 * Returns the subtype of the type declared at the given index ("class", "interface", "enum", "annotation",
	 * "record"), or null if no type declaration starts there.
	 */
	private String typeDeclarationSubtype(int index) {
		if (isAt(index, ETokenType.CLASS, ETokenType.INTERFACE, ETokenType.ENUM)) {
			return tokens.get(index).getText();
		}
		if (isAt(index, ETokenType.AT_OPERATOR) && isAt(index + 1, ETokenType.INTERFACE)) {
			return "annotation";
		}
		// "record" is only a contextual keyword, so a name must follow it, then "(" or "<".
		if (hasText(index, "record") && isAt(index + 1, ETokenType.IDENTIFIER)
				&& isAt(index + 2, ETokenType.LPAREN, ETokenType.LT)) {
			return "record";
		}
		return null;
	}

	/** Returns the index after the modifiers and annotations starting at the given index. */
	private int skipModifiers(int index) {
		int current = index;
		while (current < tokens.size()) {
			// A modifier followed by ":" or "->" is a switch label such as "default:", not a
			// modifier.
			if (MODIFIERS.contains(tokens.get(current).getType())
					&& !isAt(current + 1, ETokenType.COLON, ETokenType.ARROW)) {
				current++;
			} else if (isAnnotationStart(current)) {
				current = afterAnnotation(current);
			} else if (hasText(current, "sealed") && isAt(current + 1, ETokenType.IDENTIFIER, ETokenType.CLASS,
					ETokenType.INTERFACE, ETokenType.ABSTRACT, ETokenType.STATIC, ETokenType.PUBLIC)) {
				current++;
			} else if (hasText(current, "non") && isAt(current + 1, ETokenType.MINUS)
					&& hasText(current + 2, "sealed")) {
				current += 3;
			} else {
				return current;
			}
		}
		return current;
	}

	/** Returns the index after the annotation starting at the given index. */
	private int afterAnnotation(int index) {
		// Steps over "@" and the first name part.
		int current = index + 2;
		while (isAt(current, ETokenType.DOT) && isAt(current + 1, ETokenType.IDENTIFIER)) {
			current += 2;
		}
		if (isAt(current, ETokenType.LPAREN)) {
			return afterMatchingClose(current);
		}
		return current;
	}

	/** Returns the index after the annotations starting at the given index. */
	private int skipAnnotations(int index) {
		int current = index;
		while (isAnnotationStart(current)) {
			current = afterAnnotation(current);
		}
		return current;
	}

	/**
	 * Returns the index after the type (primitive or qualified name with type arguments and array dimensions)
	 * starting at the given index, or the index itself if no type starts there.
	 */
	private int skipType(int index) {
		int current = index;
		if (isIn(current, PRIMITIVE_TYPES)) {
			current++;
		} else if (isAt(current, ETokenType.IDENTIFIER)) {
			current++;
			while (true) {
				if (isAt(current, ETokenType.LT)) {
					current = skipAngleBrackets(current);
					// In "i < n;", the ";" is no type argument token, so the "<" is a comparison
					// and no type starts here.
					if (current == -1) {
						return index;
					}
				}
				// This covers qualified and nested generic types such as "Map.Entry<K, V>".
				if (!isAt(current, ETokenType.DOT) || !isAt(current + 1, ETokenType.IDENTIFIER)) {
					break;
				}
				current += 2;
			}
		} else {
			return index;
		}
		while (isAt(current, ETokenType.LBRACK) && isAt(current + 1, ETokenType.RBRACK)) {
			current += 2;
		}
		return current;
	}

	/** Returns the index after the type arguments starting at the given index, or -1 if there are none. */
	private int skipAngleBrackets(int index) {
		int nesting = 0;
		for (int current = index; current < tokens.size(); current++) {
			ETokenType type = tokens.get(current).getType();
			if (!TYPE_ARGUMENT_TOKENS.contains(type)) {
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

	/** Returns whether an annotation (not an annotation type declaration) starts at the index. */
	private boolean isAnnotationStart(int index) {
		// "@interface" starts an annotation type declaration, not an annotation.
		return isAt(index, ETokenType.AT_OPERATOR) && !isAt(index + 1, ETokenType.INTERFACE);
	}
}
