package eu.galriro.check.framework.shallowparser.languages.cpp;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.BraceShallowParserBase;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for the C family (C, C++, C++/CLI, Objective-C and Objective-C++). It works on the tokens without
 * comments and creates:
 * <ul>
 * <li>MODULE entities ("namespace", named by the namespace or unnamed; "extern" for a linkage block such as
 * {@code extern "C" { ... }}, named by the linkage);</li>
 * <li>META entities for directives ("preprocessor directive", "pragma directive", named by the directive name),
 * access labels ("public", "protected", "private"), "using" and "typedef" declarations, forward
 * declarations ("forward declaration", named by the type), switch labels ("case", "default") and labels
 * ("label");</li>
 * <li>TYPE entities ("class", "struct", "union", "enum", "interface" for C++/CLI interface classes and Objective-C
 * interfaces, "implementation", "protocol") named by the type (for an unnamed type of a typedef, by the typedef
 * name); declarators after the closing brace belong to the type;</li>
 * <li>METHOD entities ("function" and "method" with body, "function declaration" and "method declaration" without;
 * "method" for members of classes and Objective-C types and for qualified names such as {@code A::f};
 * "constructor" and "destructor", with or without " declaration", for those of classes, also as {@code A::A})
 * named by the function name (operators as e.g. "operator==", destructors as "~A", Objective-C methods by their
 * selector), and "lambda expression" and "block expression" (Objective-C blocks) without name for the bodies of
 * lambdas and blocks in statements and initializers;</li>
 * <li>ATTRIBUTE entities ("attribute" for variables and fields, "enum literal", "property" for Objective-C
 * properties and C++/CLI properties with accessors, which are their children) named by the (first) declared
 * name;</li>
 * <li>STATEMENT entities ("local variable" named by the variable, "if", "else if", "else", "for", "while", "do",
 * "switch", "try", "catch", "finally", "autoreleasepool", "synchronized", "block", "empty statement", "simple
 * statement"), named by their first token unless said otherwise.</li>
 * </ul>
 * As in the Java parser, the braces of a block belong to the entity owning the block; else, catch and finally follow
 * their if or try as siblings, and switch labels and the statements after them are siblings. Template prefixes,
 * modifiers and attributes belong to the declaration they precede. Unknown tokens (e.g. of macros) are skipped.
 */
public class CppShallowParser extends BraceShallowParserBase {

	/** Keywords that are types on their own. */
	private static final Set<ETokenType> PRIMITIVE_TYPES = EnumSet.of(ETokenType.CHAR, ETokenType.INT,
			ETokenType.LONG, ETokenType.SHORT, ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.VOID, ETokenType.BOOL,
			ETokenType.AUTO);

	/** Keywords that may precede a declaration. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.STATIC, ETokenType.EXTERN,
			ETokenType.INLINE, ETokenType.CONST, ETokenType.VOLATILE, ETokenType.EXPLICIT);

	/** Identifiers that may precede a declaration. */
	private static final Set<String> MODIFIER_WORDS = Set.of("virtual", "constexpr", "consteval", "constinit",
			"mutable", "register", "thread_local", "_Thread_local", "_Noreturn", "__inline", "__inline__",
			"__forceinline", "friend");

	/** Identifiers that start an attribute with a parenthesized argument. */
	private static final Set<String> ATTRIBUTE_WORDS = Set.of("__attribute__", "__attribute", "__declspec", "alignas",
			"_Alignas");

	/** Tokens that may be part of the type and name of a declaration (besides identifiers and primitive types). */
	private static final Set<ETokenType> HEAD_TOKENS = EnumSet.of(ETokenType.CONST, ETokenType.VOLATILE,
			ETokenType.SCOPE, ETokenType.MULT, ETokenType.AND, ETokenType.ANDAND, ETokenType.STRUCT, ETokenType.ENUM,
			ETokenType.CLASS, ETokenType.STATIC, ETokenType.EXTERN, ETokenType.INLINE, ETokenType.EXPLICIT);

	/** Tokens that may appear within the angle brackets of template parameters and arguments. */
	private static final Set<ETokenType> TEMPLATE_ARGUMENT_TOKENS = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.SCOPE, ETokenType.COMMA, ETokenType.CONST, ETokenType.MULT, ETokenType.AND, ETokenType.ANDAND,
			ETokenType.LT, ETokenType.GT, ETokenType.INTEGER_LITERAL, ETokenType.BOOLEAN_LITERAL, ETokenType.LPAREN,
			ETokenType.RPAREN, ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.ELLIPSIS, ETokenType.STRUCT,
			ETokenType.CLASS, ETokenType.EQ, ETokenType.CHAR, ETokenType.INT, ETokenType.LONG, ETokenType.SHORT,
			ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.VOID, ETokenType.BOOL, ETokenType.AUTO);

	/** Tokens that may follow the name of a variable declared at declaration level. */
	private static final Set<ETokenType> DECLARATOR_FOLLOWERS = EnumSet.of(ETokenType.EQ, ETokenType.SEMICOLON,
			ETokenType.COMMA, ETokenType.LBRACK, ETokenType.LBRACE, ETokenType.COLON);

	/** Tokens that may follow the name in a local variable declaration. */
	private static final Set<ETokenType> LOCAL_DECLARATOR_FOLLOWERS = EnumSet.of(ETokenType.EQ, ETokenType.SEMICOLON,
			ETokenType.COMMA, ETokenType.LBRACK, ETokenType.LPAREN, ETokenType.LBRACE);

	/** Tokens after which a bracket or caret continues an expression (and thus starts no lambda or block). */
	private static final Set<ETokenType> OPERAND_ENDS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.RPAREN,
			ETokenType.RBRACK, ETokenType.STRING_LITERAL, ETokenType.INTEGER_LITERAL,
			ETokenType.FLOATING_POINT_LITERAL, ETokenType.CHARACTER_LITERAL, ETokenType.THIS, ETokenType.LBRACK);

	/** The Objective-C statements that start with "@" and are followed by a block (or a header and a block). */
	private static final Set<String> OBJECTIVE_C_BLOCK_STATEMENTS = Set.of("try", "catch", "finally",
			"autoreleasepool", "synchronized");

	/** Objective-C declarations that start with "@" and end with a semicolon without creating an entity. */
	private static final Set<String> OBJECTIVE_C_SKIPPED_DECLARATIONS = Set.of("class", "synthesize", "dynamic",
			"protocol", "compatibility_alias");

	/** Matches the name of a directive (group 1). */
	private static final Pattern DIRECTIVE_NAME_PATTERN = Pattern.compile("#\\s*(\\w+)");

	/** The container kind of class, struct and union bodies (and Objective-C instance variable blocks). */
	private static final String CLASS_BODY = "class";

	/** The container kind of Objective-C interfaces, implementations and protocols. */
	private static final String OBJECTIVE_C_BODY = "objc";

	/** The name of the class, struct or union whose body is parsed (null outside bodies or if unnamed). */
	private String typeName;

	/** Constructor. */
	public CppShallowParser(List<IToken> tokens) {
		super(tokens);
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			// A stray closing brace, e.g. one left by a macro, is dropped without creating an
			// entity.
			if (!consume(ETokenType.RBRACE)) {
				parseDeclaration(entities, null);
			}
		}
		return entities;
	}

	/**
	 * Parses a declaration (or a directive or label) at top level, in a namespace or in a type body and adds its
	 * entities. Tokens that start no declaration are skipped.
	 *
	 * @param container
	 *            {@link #CLASS_BODY}, {@link #OBJECTIVE_C_BODY} or null for top level and namespaces.
	 */
	private void parseDeclaration(List<ShallowEntity> entities, String container) {
		int start = position;
		if (isDirective(position)) {
			entities.add(parseDirective());
			return;
		}
		// An empty declaration creates no entity.
		if (consume(ETokenType.SEMICOLON)) {
			return;
		}
		// A brace block where a declaration is expected, e.g. after an unknown macro, is skipped
		// whole.
		if (is(ETokenType.LBRACE)) {
			position = afterMatchingClose(position);
			return;
		}
		if (CLASS_BODY.equals(container) && isAt(position, ETokenType.PUBLIC, ETokenType.PROTECTED,
				ETokenType.PRIVATE)) {
			// One identifier may stand between the access keyword and the colon. Without a colon
			// the keyword is a modifier, which skipModifiers handles.
			int colonIndex = isAt(position + 1, ETokenType.IDENTIFIER) ? position + 2 : position + 1;
			if (isAt(colonIndex, ETokenType.COLON)) {
				position = colonIndex + 1;
				String label = tokens.get(start).getText();
				entities.add(entity(EShallowEntityType.META, label, label, start, List.of(), true, false));
				return;
			}
		}
		// Any other "name:" in a class body is dropped without an entity.
		if (CLASS_BODY.equals(container) && is(ETokenType.IDENTIFIER) && isAt(position + 1, ETokenType.COLON)) {
			position += 2;
			return;
		}
		if (OBJECTIVE_C_BODY.equals(container) && isAt(position, ETokenType.MINUS, ETokenType.PLUS)) {
			entities.add(parseObjectiveCMethod());
			return;
		}
		// An "@" with a word after it, or a single "@interface" or "@implementation" token.
		if (isAt(position, ETokenType.AT_OPERATOR, ETokenType.INTERFACE, ETokenType.IMPLEMENTATION)) {
			parseObjectiveCDeclaration(entities);
			return;
		}
		// Only extern "C" followed by a brace opens a linkage block; before a single declaration,
		// skipModifiers passes over extern "C".
		if (is(ETokenType.EXTERN) && isAt(position + 1, ETokenType.STRING_LITERAL)
				&& isAt(position + 2, ETokenType.LBRACE)) {
			String linkage = tokens.get(position + 1).getText().replace("\"", "");
			// Leaves the position at the brace, where parseModuleBody expects it.
			position += 2;
			entities.add(parseModuleBody(start, "extern", linkage));
			return;
		}
		// Several prefixes may follow each other, as for a member template of a class template. If
		// the angle brackets do not close, only the "<" is skipped.
		while (hasText(position, "template")) {
			position++;
			if (is(ETokenType.LT)) {
				position = Math.max(position + 1, afterAngleBrackets(position));
			}
		}
		// start stays before template prefixes and modifiers, so the entity covers them.
		position = skipModifiers(position);
		if (hasText(position, "namespace")) {
			parseNamespace(entities, start);
			return;
		}
		boolean typedef = hasText(position, "typedef");
		if (typedef) {
			position = skipModifiers(position + 1);
		}
		// Type keywords alone are not enough: "struct A *p;" and "class A;" have no body, and
		// typeBodyStart gives -1 for them.
		int keywordEnd = typeKeywordEnd(position);
		int bodyStart = -1;
		if (keywordEnd != -1) {
			bodyStart = typeBodyStart(keywordEnd);
		}
		if (bodyStart != -1) {
			entities.add(parseType(start, keywordEnd, bodyStart, typedef));
		} else if (typedef || is(ETokenType.USING)) {
			String subtype = typedef ? "typedef" : "using";
			entities.add(parseToSemicolon(start, EShallowEntityType.META, subtype, subtype));
		} else if (keywordEnd != -1 && isAt(keywordEnd, ETokenType.IDENTIFIER)
				&& isAt(keywordEnd + 1, ETokenType.SEMICOLON)) {
			position = keywordEnd + 2;
			entities.add(entity(EShallowEntityType.META, "forward declaration", tokens.get(keywordEnd).getText(),
					start, List.of(), true, false));
		} else {
			parseVariableOrFunction(entities, start, container);
		}
	}

	/** Parses a directive token. */
	private ShallowEntity parseDirective() {
		IToken token = tokens.get(position);
		position++;
		String subtype = "preprocessor directive";
		if (token.getType() == ETokenType.PRAGMA_DIRECTIVE) {
			subtype = "pragma directive";
		}
		Matcher matcher = DIRECTIVE_NAME_PATTERN.matcher(token.getText());
		String name = null;
		// lookingAt needs "#" at the start of the text; "#  define X" gives "define". Without a
		// match the name is null.
		if (matcher.lookingAt()) {
			name = matcher.group(1);
		}
		return entity(EShallowEntityType.META, subtype, name, position - 1, List.of(), true, false);
	}

	/**
	 * Parses a namespace definition or alias; the position is at "namespace". Attributes and macros between the name
	 * and the opening brace are skipped.
	 */
	private void parseNamespace(List<ShallowEntity> entities, int start) {
		position++;
		int nameStart = position;
		// Accepts "a::b::c" and a leading "::". "inline" counts only at the start or after "::",
		// as in "a::inline b".
		while (is(ETokenType.SCOPE) || (isAt(position, ETokenType.IDENTIFIER, ETokenType.INLINE)
				&& (position == nameStart || isAt(position - 1, ETokenType.SCOPE)))) {
			position++;
		}
		String name = null;
		if (position > nameStart) {
			name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(nameStart, position));
		}
		// Parenthesized groups are skipped whole, so a brace or semicolon inside a macro argument
		// does not end the header.
		while (position < tokens.size() && !isAt(position, ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.EQ,
				ETokenType.RBRACE)) {
			position = is(ETokenType.LPAREN) ? afterMatchingClose(position) : position + 1;
		}
		// An unnamed namespace gets a null name; an "=" instead makes an alias such as "namespace
		// fs = std::filesystem;", named by the alias.
		if (is(ETokenType.LBRACE)) {
			entities.add(parseModuleBody(start, "namespace", name));
		} else {
			entities.add(parseToSemicolon(start, EShallowEntityType.META, "namespace alias", name));
		}
	}

	/** Parses the declarations within braces as MODULE; the position is at the opening brace. */
	private ShallowEntity parseModuleBody(int start, String subtype, String name) {
		position++;
		List<ShallowEntity> members = new ArrayList<>();
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			// Namespace members use the top-level container, so access labels are not recognized
			// in them.
			parseDeclaration(members, null);
		}
		boolean completed = consume(ETokenType.RBRACE);
		return entity(EShallowEntityType.MODULE, subtype, name, start, members, completed, false);
	}

	/**
	 * Returns the index after the keywords that start a type at the index ("class", "struct", "union", "enum",
	 * "enum class", C++/CLI "ref class", "value struct", "interface class", ...), or -1 if there are none.
	 */
	private int typeKeywordEnd(int index) {
		if (isAt(index, ETokenType.ENUM)) {
			return isAt(index + 1, ETokenType.CLASS, ETokenType.STRUCT) ? index + 2 : index + 1;
		}
		if (isAt(index, ETokenType.CLASS, ETokenType.STRUCT) || hasText(index, "union")) {
			return index + 1;
		}
		// C++/CLI "ref class", "value struct" and "interface class".
		if ((hasText(index, "ref") || hasText(index, "value") || hasText(index, "interface"))
				&& isAt(index + 1, ETokenType.CLASS, ETokenType.STRUCT)) {
			return index + 2;
		}
		return -1;
	}

	/**
	 * Returns the index of the opening brace of the type body if the tokens from the index (after the type keywords)
	 * are a type header (name, template arguments, base clause, attributes), or -1.
	 */
	private int typeBodyStart(int index) {
		// A type header may hold names, template arguments, a base clause with access keywords,
		// "final", attributes and a primitive underlying type as in "enum E : int {". Any other
		// token, such as "(", "*", "=" or ";", means a declaration that merely uses the type:
		// "struct A f() {" gives -1.
		int current = index;
		while (current < tokens.size()) {
			if (isAt(current, ETokenType.LBRACE)) {
				return current;
			}
			if (isAt(current, ETokenType.LT)) {
				current = afterAngleBrackets(current);
				if (current == -1) {
					return -1;
				}
			} else if (isAttributeStart(current)) {
				current = afterAttribute(current);
			} else if (isAt(current, ETokenType.IDENTIFIER, ETokenType.SCOPE, ETokenType.COLON, ETokenType.COMMA,
					ETokenType.FINAL, ETokenType.PUBLIC, ETokenType.PROTECTED, ETokenType.PRIVATE)
					|| isIn(current, PRIMITIVE_TYPES)) {
				current++;
			} else {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Parses a type definition with its body and the declarators after it; the position is at the type keyword.
	 *
	 * @param typedef
	 *            whether the definition is part of a typedef, whose name then names an unnamed type.
	 */
	private ShallowEntity parseType(int start, int keywordEnd, int bodyStart, boolean typedef) {
		// The subtype is the last type keyword ("class" for "ref class"), except that "enum class"
		// stays "enum" and "interface class" becomes "interface".
		String subtype = tokens.get(keywordEnd - 1).getText();
		if (is(ETokenType.ENUM) || hasText(position, "interface")) {
			subtype = tokens.get(position).getText();
		}
		String name = null;
		// The last identifier before the base clause names the type, so macros and attributes
		// before it are passed over: "class EXPORT Foo final : Bar {" gives "Foo".
		for (int current = keywordEnd; current < bodyStart && !isAt(current, ETokenType.COLON); current++) {
			if (isAt(current, ETokenType.LT)) {
				// If the brackets do not close, Math.max keeps current, and only the "<" is
				// skipped.
				current = Math.max(current, afterAngleBrackets(current) - 1);
			} else if (isAttributeStart(current)) {
				current = afterAttribute(current) - 1;
			} else if (isAt(current, ETokenType.IDENTIFIER)) {
				name = tokens.get(current).getText();
			}
		}
		position = bodyStart + 1;
		List<ShallowEntity> members = new ArrayList<>();
		if (subtype.equals("enum")) {
			parseEnumLiterals(members);
		} else {
			// typeName is restored afterwards so that, after a nested type, the outer type's
			// constructors are still recognized.
			String outerTypeName = typeName;
			typeName = name;
			while (position < tokens.size() && !is(ETokenType.RBRACE)) {
				parseDeclaration(members, CLASS_BODY);
			}
			typeName = outerTypeName;
		}
		boolean completed = consume(ETokenType.RBRACE);
		// Declarators after a closed body, as in "} a, *b;", belong to the type. For "typedef
		// struct { ... } Name;" the unnamed type takes the typedef name.
		if (completed && !is(ETokenType.SEMICOLON)) {
			if (name == null && typedef && is(ETokenType.IDENTIFIER)) {
				name = tokens.get(position).getText();
			}
			members.addAll(scanToSemicolon());
		}
		// The type is complete only with both its closing brace and its semicolon.
		completed = consume(ETokenType.SEMICOLON) && completed;
		return entity(EShallowEntityType.TYPE, subtype, name, start, members, completed, false);
	}

	/** Parses the literals of an enum body up to its closing brace (which is not consumed). */
	private void parseEnumLiterals(List<ShallowEntity> members) {
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			int start = position;
			if (isDirective(position)) {
				members.add(parseDirective());
			} else if (is(ETokenType.IDENTIFIER)) {
				String name = tokens.get(position).getText();
				position++;
				// The initializer runs to the next comma or the closing brace, e.g. "A = 1 << 2,",
				// and any lambdas in it become children.
				List<ShallowEntity> children = scanExpression(true);
				consume(ETokenType.COMMA);
				members.add(entity(EShallowEntityType.ATTRIBUTE, "enum literal", name, start, children, true, false));
			} else {
				position++;
			}
		}
	}

	/**
	 * Parses the declaration of a variable or function starting with its type (after modifiers and template
	 * prefixes). Tokens that form neither are skipped.
	 */
	private void parseVariableOrFunction(List<ShallowEntity> entities, int start, String container) {
		int headStart = position;
		Head head = scanHead(position);
		position = head.end();
		// named means the head ends right at its name; "A<int>" or "f [" would not.
		boolean named = head.name() != null && head.nameEnd() == position;
		// A "(" after the name, or after template arguments as in "f<int>(", makes a function.
		if (is(ETokenType.LPAREN) && head.name() != null && (named || isAt(position - 1, ETokenType.GT))) {
			ShallowEntity function = parseFunction(start, head, container);
			if (function != null) {
				entities.add(function);
			}
		} else if ((is(ETokenType.LPAREN) && position > start)
				|| (named && head.nameIndex() > headStart && isIn(position, DECLARATOR_FOLLOWERS))) {
			String name = head.name();
			if (!named) {
				int nameIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, position, ETokenType.IDENTIFIER);
				name = nameIndex == -1 ? null : tokens.get(nameIndex).getText();
			}
			// "Name { ... }" whose closing brace is not followed by ";" or "," is a C++/CLI
			// property with accessors; "int x{1};" stays an attribute.
			if (named && is(ETokenType.LBRACE) && !isAt(afterMatchingClose(position), ETokenType.SEMICOLON,
					ETokenType.COMMA)) {
				entities.add(parsePropertyBlock(start, name));
			} else {
				entities.add(parseToSemicolon(start, EShallowEntityType.ATTRIBUTE, "attribute", name));
			}
		} else {
			// When nothing is recognized, at least one token is skipped so that the caller's loop
			// advances.
			position = Math.max(position, start + 1);
		}
	}

	/** Parses a C++/CLI property with accessor block; the position is at its opening brace. */
	private ShallowEntity parsePropertyBlock(int start, String name) {
		position++;
		List<ShallowEntity> accessors = new ArrayList<>();
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			// Accessors are parsed as class members, so "int get() { ... }" becomes a method
			// child.
			parseDeclaration(accessors, CLASS_BODY);
		}
		boolean completed = consume(ETokenType.RBRACE);
		return entity(EShallowEntityType.ATTRIBUTE, "property", name, start, accessors, completed, false);
	}

	/**
	 * Parses a function definition or declaration; the position is at the opening parenthesis of its parameters.
	 * Returns null (leaving the position after the parameters) if no body or semicolon follows, as for a macro
	 * invocation.
	 */
	private ShallowEntity parseFunction(int start, Head head, String container) {
		position = afterMatchingClose(position);
		skipFunctionTrailer();
		String subtype = "function";
		if (CLASS_BODY.equals(container) || head.qualified()) {
			subtype = "method";
		}
		if (head.name().startsWith("~")) {
			subtype = "destructor";
		} else if (head.qualified() ? head.name().equals(textAt(head.nameIndex() - 2))
				: CLASS_BODY.equals(container) && head.name().equals(typeName)) {
			subtype = "constructor";
		}
		// A colon after the trailer starts a constructor's member initializers.
		if (consume(ETokenType.COLON)) {
			skipConstructorInitializers();
		}
		if (is(ETokenType.LBRACE)) {
			Body body = parseBlock();
			return entity(EShallowEntityType.METHOD, subtype, head.name(), start, body.children(), body.completed(),
					false);
		}
		if (consume(ETokenType.SEMICOLON)) {
			return entity(EShallowEntityType.METHOD, subtype + " declaration", head.name(), start, List.of(), true,
					false);
		}
		// A macro call such as "MACRO(x)" with neither body nor semicolon yields no entity;
		// parsing goes on after its parentheses.
		return null;
	}

	/**
	 * Skips what may follow the parameters of a function: qualifiers, exception specifications, attributes, a
	 * trailing return type and "= 0", "= default" or "= delete".
	 */
	private void skipFunctionTrailer() {
		while (position < tokens.size()) {
			if (isAt(position, ETokenType.CONST, ETokenType.VOLATILE, ETokenType.AND, ETokenType.ANDAND,
					ETokenType.FINAL, ETokenType.OVERRIDE, ETokenType.THROW, ETokenType.IDENTIFIER)) {
				position++;
				if (is(ETokenType.LPAREN)) {
					position = afterMatchingClose(position);
				}
			} else if (isAttributeStart(position)) {
				position = afterAttribute(position);
			} else if (is(ETokenType.POINTERTO)) {
				// A trailing return type such as "-> std::vector<int>"; Math.max makes sure the
				// position advances, and a parenthesis after the type, as in "-> decltype(x)", is
				// skipped.
				position = Math.max(position + 1, scanHead(position + 1).end());
				if (is(ETokenType.LPAREN)) {
					position = afterMatchingClose(position);
				}
			} else if (is(ETokenType.EQ)
					&& isAt(position + 1, ETokenType.INTEGER_LITERAL, ETokenType.DEFAULT, ETokenType.DELETE)) {
				position += 2;
			} else {
				return;
			}
		}
	}

	/** Skips the member initializers of a constructor up to its body (or a semicolon or closing brace). */
	private void skipConstructorInitializers() {
		while (position < tokens.size() && !is(ETokenType.SEMICOLON) && !is(ETokenType.RBRACE)) {
			// A "{" after an identifier or ">" is a brace initializer such as "m{1}" or
			// "Base<T>{}" and is skipped. Any other "{", e.g. after ")" or "}", is the body.
			if (is(ETokenType.LBRACE) && !isAt(position - 1, ETokenType.IDENTIFIER, ETokenType.GT)) {
				return;
			}
			if (is(ETokenType.LPAREN) || is(ETokenType.LBRACE)) {
				position = afterMatchingClose(position);
			} else {
				position++;
			}
		}
	}

	/**
	 * Scans the type and name of a declaration starting at the index: identifiers, primitive types, qualifiers,
	 * template arguments, pointer and reference declarators, attributes, destructor and operator names. A template
	 * prefix or type definition after other tokens (e.g. of macros) ends the scan.
	 */
	private Head scanHead(int index) {
		int current = index;
		String name = null;
		int nameIndex = -1;
		int nameEnd = -1;
		while (current < tokens.size()) {
			// A template prefix or type definition after the first token ends the head, so a macro
			// before it is skipped on its own and the declaration is parsed separately.
			if (current > index && (hasText(current, "template") || (typeKeywordEnd(current) != -1
					&& typeBodyStart(typeKeywordEnd(current)) != -1))) {
				break;
			}
			if (hasText(current, "operator")) {
				nameIndex = current;
				current = operatorNameEnd(current);
				name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(nameIndex, current));
				nameEnd = current;
				break;
			}
			if (isAttributeStart(current)) {
				current = afterAttribute(current);
			} else if (isAt(current, ETokenType.IDENTIFIER)
					|| (isAt(current, ETokenType.COMP) && isAt(current + 1, ETokenType.IDENTIFIER))) {
				nameIndex = current;
				current += isAt(current, ETokenType.COMP) ? 2 : 1;
				name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(nameIndex, current));
				nameEnd = current;
			} else if (isAt(current, ETokenType.LT)) {
				int after = afterAngleBrackets(current);
				// Angle brackets that do not form template arguments, as in "a < b + c", end the
				// head.
				if (after == -1) {
					break;
				}
				current = after;
			} else if (isIn(current, PRIMITIVE_TYPES) || isIn(current, HEAD_TOKENS)) {
				current++;
			} else {
				break;
			}
		}
		return new Head(current, name, nameIndex, nameEnd, isAt(nameIndex - 1, ETokenType.SCOPE));
	}

	/** Returns the index after the name of the operator starting at the given "operator" token. */
	private int operatorNameEnd(int index) {
		int current = index + 1;
		// "operator()" needs its own case, because its name ends with the very parentheses that
		// would otherwise end the scan.
		if (isAt(current, ETokenType.LPAREN) && isAt(current + 1, ETokenType.RPAREN)) {
			return current + 2;
		}
		while (current < tokens.size() && !isAt(current, ETokenType.LPAREN, ETokenType.SEMICOLON,
				ETokenType.LBRACE)) {
			current++;
		}
		return current;
	}

	/**
	 * Parses an Objective-C declaration starting with "@" (or an "@interface" or "@implementation" token): a type, a
	 * property, or a declaration that creates no entity (e.g. "@class A;", "@synthesize a;", "@optional").
	 */
	private void parseObjectiveCDeclaration(List<ShallowEntity> entities) {
		int start = position;
		String word = textAt(position + 1);
		// A named "@protocol" is a definition unless ";" or "," follows; "@protocol A;" and
		// "@protocol A, B;" are forward declarations, which are skipped below.
		if (!is(ETokenType.AT_OPERATOR) || (word.equals("protocol") && isAt(position + 2, ETokenType.IDENTIFIER)
				&& !isAt(position + 3, ETokenType.SEMICOLON, ETokenType.COMMA))) {
			entities.add(parseObjectiveCType());
		} else if (word.equals("property")) {
			// The last identifier before ";" or "@end" names the property: "@property (nonatomic)
			// NSString *name;" gives "name".
			int end = position;
			while (end < tokens.size() && !isAt(end, ETokenType.SEMICOLON, ETokenType.END)) {
				end++;
			}
			String name = null;
			for (int current = position; current < end; current++) {
				if (isAt(current, ETokenType.IDENTIFIER)) {
					name = tokens.get(current).getText();
				}
			}
			entities.add(parseToSemicolon(start, EShallowEntityType.ATTRIBUTE, "property", name));
		} else {
			// Other "@" words such as "@optional" are dropped. Those in
			// OBJECTIVE_C_SKIPPED_DECLARATIONS also drop everything up to their semicolon.
			position += 2;
			if (OBJECTIVE_C_SKIPPED_DECLARATIONS.contains(word)) {
				scanToSemicolon();
				consume(ETokenType.SEMICOLON);
			}
		}
	}

	/**
	 * Parses an Objective-C interface, implementation or protocol up to its "@end": the header, the instance
	 * variables (as members) and the declarations.
	 */
	private ShallowEntity parseObjectiveCType() {
		int start = position;
		String subtype = "protocol";
		// "@protocol" spans two tokens; "@interface" and "@implementation" are single tokens, and
		// their text without the "@" is the subtype.
		if (is(ETokenType.AT_OPERATOR)) {
			position += 2;
		} else {
			subtype = tokens.get(position).getText().substring(1);
			position++;
		}
		String name = null;
		if (is(ETokenType.IDENTIFIER)) {
			name = tokens.get(position).getText();
			position++;
		}
		// Header parts in any number and order: a category "(Cat)", a superclass ": Base" and
		// protocols "<P, Q>".
		while (isAt(position, ETokenType.LPAREN, ETokenType.COLON, ETokenType.LT)) {
			if (is(ETokenType.COLON)) {
				position += isAt(position + 1, ETokenType.IDENTIFIER) ? 2 : 1;
			} else if (is(ETokenType.LT)) {
				position = Math.max(position + 1, afterAngleBrackets(position));
			} else {
				position = afterMatchingClose(position);
			}
		}
		List<ShallowEntity> members = new ArrayList<>();
		// The instance variable block is parsed like a class body.
		if (consume(ETokenType.LBRACE)) {
			while (position < tokens.size() && !is(ETokenType.RBRACE)) {
				parseDeclaration(members, CLASS_BODY);
			}
			consume(ETokenType.RBRACE);
		}
		// Stray closing braces before "@end" are dropped; only "@end" completes the type.
		while (position < tokens.size() && !is(ETokenType.END)) {
			if (!consume(ETokenType.RBRACE)) {
				parseDeclaration(members, OBJECTIVE_C_BODY);
			}
		}
		boolean completed = consume(ETokenType.END);
		return entity(EShallowEntityType.TYPE, subtype, name, start, members, completed, false);
	}

	/**
	 * Parses an Objective-C method declaration or definition starting with "-" or "+"; its name is the selector
	 * (e.g. "initWithName:age:", or "count" without parameters).
	 */
	private ShallowEntity parseObjectiveCMethod() {
		int start = position;
		position++;
		if (is(ETokenType.LPAREN)) {
			position = afterMatchingClose(position);
		}
		StringBuilder selector = new StringBuilder();
		String firstName = null;
		while (position < tokens.size() && !isAt(position, ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.END,
				ETokenType.RBRACE)) {
			if (is(ETokenType.LPAREN)) {
				position = afterMatchingClose(position);
			} else if (is(ETokenType.IDENTIFIER) && isAt(position + 1, ETokenType.COLON)) {
				selector.append(tokens.get(position).getText()).append(':');
				position += 2;
			} else {
				if (firstName == null && is(ETokenType.IDENTIFIER)) {
					firstName = tokens.get(position).getText();
				}
				position++;
			}
		}
		String name = selector.isEmpty() ? firstName : selector.toString();
		// A semicolon between a method's header and its body is skipped.
		if (is(ETokenType.SEMICOLON) && isAt(position + 1, ETokenType.LBRACE)) {
			position++;
		}
		if (is(ETokenType.LBRACE)) {
			Body body = parseBlock();
			return entity(EShallowEntityType.METHOD, "method", name, start, body.children(), body.completed(), false);
		}
		boolean completed = consume(ETokenType.SEMICOLON);
		return entity(EShallowEntityType.METHOD, "method declaration", name, start, List.of(), completed, false);
	}

	/** Parses a statement (or a directive or label) and adds its entity. */
	@Override
	protected void parseStatement(List<ShallowEntity> statements) {
		int start = position;
		ETokenType type = tokens.get(position).getType();
		if (isDirective(position)) {
			statements.add(parseDirective());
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
			// "else" is consumed here; parseControlStatement then skips the "if" of "else if".
			position++;
			statements.add(parseControlStatement(start, is(ETokenType.IF) ? "else if" : "else"));
		} else if (type == ETokenType.DO) {
			statements.add(parseDoWhile(start));
		} else if (type == ETokenType.TRY || (isAt(position, ETokenType.FOR, ETokenType.WHILE, ETokenType.SWITCH,
				ETokenType.CATCH) && isAt(position + 1, ETokenType.LPAREN))) {
			statements.add(parseControlStatement(start, tokens.get(position).getText()));
		} else if (type == ETokenType.AT_OPERATOR && isObjectiveCBlockStatement(position)) {
			// Moves to the word after "@", which names the statement.
			position++;
			statements.add(parseControlStatement(start, tokens.get(position).getText()));
		} else if (type == ETokenType.CASE || (type == ETokenType.DEFAULT && isAt(position + 1, ETokenType.COLON))) {
			parseSwitchLabel(statements);
		} else if (type == ETokenType.IDENTIFIER && isAt(position + 1, ETokenType.COLON)) {
			position += 2;
			statements.add(entity(EShallowEntityType.META, "label", tokens.get(start).getText(), start, List.of(),
					true, false));
		} else if (isTypeDefinitionStart(position)) {
			parseDeclaration(statements, null);
		} else {
			statements.add(parseSimpleStatement(start));
		}
	}

	/** Returns whether a type definition (possibly after modifiers or "typedef") starts at the index. */
	private boolean isTypeDefinitionStart(int index) {
		int current = skipModifiers(index);
		if (hasText(current, "typedef")) {
			current = skipModifiers(current + 1);
		}
		int keywordEnd = typeKeywordEnd(current);
		return keywordEnd != -1 && typeBodyStart(keywordEnd) != -1;
	}

	/** Returns whether an Objective-C statement with a block (e.g. "@try", "@autoreleasepool") starts at the "@". */
	private boolean isObjectiveCBlockStatement(int atIndex) {
		return OBJECTIVE_C_BLOCK_STATEMENTS.contains(textAt(atIndex + 1));
	}

	/**
	 * Parses an expression statement, a local variable declaration or a jump statement (return, break, continue,
	 * goto, throw) up to its semicolon.
	 */
	private ShallowEntity parseSimpleStatement(int start) {
		String subtype = "simple statement";
		String name = tokens.get(start).getText();
		String variableName = localVariableName(start);
		if (variableName != null) {
			subtype = "local variable";
			name = variableName;
		}
		List<ShallowEntity> children = scanToSemicolon();
		boolean completed = consume(ETokenType.SEMICOLON);
		// A statement that stops at once, e.g. at a stray ")", still consumes its first token so
		// that parsing advances.
		if (position == start) {
			position++;
		}
		return entity(EShallowEntityType.STATEMENT, subtype, name, start, children, completed, false);
	}

	/**
	 * Returns the name of the variable if a local variable declaration starts at the index: a type followed by an
	 * unqualified name and "=", ";", ",", "[", "(" or "{". Returns null otherwise.
	 */
	private String localVariableName(int index) {
		int typeStart = skipModifiers(index);
		// A declaration must start with an identifier, a primitive type, "struct", "enum", "class"
		// or "::".
		if (!isAt(typeStart, ETokenType.IDENTIFIER, ETokenType.STRUCT, ETokenType.ENUM, ETokenType.CLASS,
				ETokenType.SCOPE) && !isIn(typeStart, PRIMITIVE_TYPES)) {
			return null;
		}
		if (hasText(typeStart, "typedef") || hasText(typeStart, "using")) {
			return null;
		}
		Head head = scanHead(typeStart);
		// The name must follow the type, be unqualified, end the head, and be followed by "=",
		// ";", ",", "[", "(" or "{". "std::string s = x;" gives "s"; "a = b;", "f(x);" and "A::b =
		// 1;" give null, and "a * b;" reads as declaring b.
		if (head.name() != null && head.nameIndex() > typeStart && !head.qualified()
				&& head.nameEnd() == head.end() && isIn(head.end(), LOCAL_DECLARATOR_FOLLOWERS)) {
			return head.name();
		}
		return null;
	}

	/** Parses a case or default label up to its colon. */
	private void parseSwitchLabel(List<ShallowEntity> statements) {
		int start = position;
		position++;
		while (position < tokens.size()
				&& !isAt(position, ETokenType.COLON, ETokenType.SEMICOLON, ETokenType.LBRACE, ETokenType.RBRACE)) {
			// A parenthesized case expression is skipped whole. Stopping at ";", "{" or "}" keeps
			// a label without a colon from running on.
			if (is(ETokenType.LPAREN)) {
				position = afterMatchingClose(position);
			} else {
				position++;
			}
		}
		boolean completed = consume(ETokenType.COLON);
		String subtype = tokens.get(start).getText();
		statements.add(entity(EShallowEntityType.META, subtype, subtype, start, List.of(), completed, false));
	}

	/**
	 * Parses if, else if, else, for, while, switch, try and catch (and the Objective-C statements with "@", whose
	 * position is at the word after the "@"): the keywords, the parenthesized header (if any) and the body.
	 */
	private ShallowEntity parseControlStatement(int start, String subtype) {
		// For "else" the position is already past it. For the others this skips the keyword, the
		// "if" of "else if", or the word after "@".
		if (!subtype.equals("else")) {
			position++;
		}
		// Covers both "if constexpr" and "else if constexpr".
		if (subtype.endsWith("if") && hasText(position, "constexpr")) {
			position++;
		}
		if (is(ETokenType.LPAREN)) {
			position = afterMatchingClose(position);
		}
		Body body = parseBody();
		// continued marks an entity that its next sibling belongs to: an if before an else, a try
		// or catch before a catch. An Objective-C "@try" is continued only by "@catch" or
		// "@finally", never by a plain catch.
		boolean continued = switch (subtype) {
		case "if", "else if" -> is(ETokenType.ELSE);
		case "try", "catch" -> (is(ETokenType.CATCH) && !isAt(start, ETokenType.AT_OPERATOR))
				|| (is(ETokenType.AT_OPERATOR) && Set.of("catch", "finally").contains(textAt(position + 1)));
		default -> false;
		};
		String name = tokens.get(start).getText();
		if (isAt(start, ETokenType.AT_OPERATOR)) {
			name = subtype;
		}
		return entity(EShallowEntityType.STATEMENT, subtype, name, start, body.children(), body.completed(),
				continued);
	}

	/** Parses a declaration up to its semicolon, with the lambdas and blocks in it as children. */
	private ShallowEntity parseToSemicolon(int start, EShallowEntityType type, String subtype, String name) {
		List<ShallowEntity> children = scanToSemicolon();
		boolean completed = consume(ETokenType.SEMICOLON);
		return entity(type, subtype, name, start, children, completed, false);
	}

	/**
	 * Scans an expression up to a semicolon, an unbalanced closing bracket or (if requested) a comma, and returns the
	 * lambdas and blocks in it. The end token is not consumed.
	 */
	@Override
	protected List<ShallowEntity> scanExpression(boolean stopAtComma) {
		List<ShallowEntity> children = new ArrayList<>();
		while (position < tokens.size()) {
			ETokenType type = tokens.get(position).getType();
			// Closing tokens are left in place so that each caller consumes its own match.
			if (type == ETokenType.SEMICOLON || type == ETokenType.RPAREN || type == ETokenType.RBRACK
					|| type == ETokenType.RBRACE || (stopAtComma && type == ETokenType.COMMA)) {
				break;
			}
			int bodyStart = lambdaBodyStart(position);
			if (bodyStart != -1) {
				int start = position;
				position = bodyStart;
				Body body = parseBlock();
				// Objective-C blocks start with "^", C++ lambdas with "[".
				String subtype = type == ETokenType.XOR ? "block expression" : "lambda expression";
				children.add(entity(EShallowEntityType.METHOD, subtype, null, start, body.children(),
						body.completed(), false));
			} else if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				position++;
				children.addAll(scanToSemicolonOrClosing(type));
			} else {
				position++;
			}
		}
		return children;
	}

	/**
	 * Scans within brackets up to the closing token matching the given opening type and consumes it; semicolons and
	 * other unbalanced closing brackets inside braces are skipped.
	 */
	private List<ShallowEntity> scanToSemicolonOrClosing(ETokenType openingType) {
		// Opening and closing types are matched by their index in the two standard lists.
		ETokenType closingType = TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES
				.get(TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.indexOf(openingType));
		List<ShallowEntity> children = new ArrayList<>(scanExpression(false));
		// Inside braces the scan steps over semicolons and stray closers until it reaches the "}".
		while (openingType == ETokenType.LBRACE && position < tokens.size() && !is(ETokenType.RBRACE)) {
			position++;
			children.addAll(scanExpression(false));
		}
		// After a parenthesis or bracket stopped by a semicolon, the closer is missing, and the
		// semicolon is left for the outer scan.
		consume(closingType);
		return children;
	}

	/**
	 * Returns the index of the opening brace of the body if a C++ lambda (at "[") or an Objective-C block (at "^")
	 * starts at the index, or -1.
	 */
	private int lambdaBodyStart(int index) {
		// A "[" or "^" after an operand is a subscript or an exclusive or, and "[[" starts an
		// attribute. Because "[" is itself an operand end, the second "[" of "[[" is never a
		// lambda either.
		if (isIn(index - 1, OPERAND_ENDS) || !isAt(index, ETokenType.LBRACK, ETokenType.XOR)
				|| isAt(index + 1, ETokenType.LBRACK)) {
			return -1;
		}
		int current = index + 1;
		if (isAt(index, ETokenType.LBRACK)) {
			current = afterMatchingClose(index);
			// Optional template parameters after the captures, as in "[]<class T>(T x) {".
			if (isAt(current, ETokenType.LT)) {
				current = afterAngleBrackets(current);
			}
		}
		if (isAt(current, ETokenType.LPAREN)) {
			current = afterMatchingClose(current);
		}
		// Specifiers after the parameters, such as mutable, const, noexcept(...) or throw(...).
		while (isAt(current, ETokenType.IDENTIFIER, ETokenType.CONST, ETokenType.THROW)) {
			current++;
			if (isAt(current, ETokenType.LPAREN)) {
				current = afterMatchingClose(current);
			}
		}
		if (isAt(current, ETokenType.POINTERTO)) {
			current = scanHead(current + 1).end();
		}
		// Without a body, as in a designator "[1] = x", there is no lambda.
		if (isAt(current, ETokenType.LBRACE)) {
			return current;
		}
		return -1;
	}

	/** Returns the index after the modifiers and attributes starting at the given index. */
	private int skipModifiers(int index) {
		int current = index;
		while (current < tokens.size()) {
			// extern "C" before a single declaration.
			if (isAt(current, ETokenType.EXTERN) && isAt(current + 1, ETokenType.STRING_LITERAL)) {
				current += 2;
			} else if (isIn(current, MODIFIERS) || (isAt(current, ETokenType.IDENTIFIER)
					&& MODIFIER_WORDS.contains(tokens.get(current).getText()))) {
				current++;
			} else if (isAt(current, ETokenType.PUBLIC, ETokenType.PROTECTED, ETokenType.PRIVATE)
					&& !isAt(current + 1, ETokenType.COLON)) {
				current++;
			} else if (isAttributeStart(current)) {
				current = afterAttribute(current);
			} else {
				return current;
			}
		}
		return current;
	}

	/** Returns whether an attribute ("[[...]]", "__attribute__((...))", "__declspec(...)", ...) starts at the index. */
	private boolean isAttributeStart(int index) {
		if (isAt(index, ETokenType.LBRACK)) {
			return isAt(index + 1, ETokenType.LBRACK);
		}
		return isAt(index, ETokenType.IDENTIFIER) && ATTRIBUTE_WORDS.contains(tokens.get(index).getText())
				&& isAt(index + 1, ETokenType.LPAREN);
	}

	/** Returns the index after the attribute starting at the index. */
	private int afterAttribute(int index) {
		if (isAt(index, ETokenType.LBRACK)) {
			// The outer "[" of "[[...]]" matches the final "]", so one skip covers both brackets.
			return afterMatchingClose(index);
		}
		// For word attributes the skip covers the parenthesized argument after the word.
		return afterMatchingClose(index + 1);
	}

	/**
	 * Returns the index after the template parameters or arguments starting at the given "<", or -1 if they are
	 * not closed or contain tokens that cannot belong to them.
	 */
	private int afterAngleBrackets(int index) {
		int nesting = 0;
		for (int current = index; current < tokens.size(); current++) {
			ETokenType type = tokens.get(current).getType();
			// A token that cannot occur in template arguments, such as "+" or ";", shows that the
			// "<" was a comparison.
			if (!TEMPLATE_ARGUMENT_TOKENS.contains(type)) {
				return -1;
			}
			// Nesting is counted, so "<B<C>, D>" ends after its last ">".
			if (type == ETokenType.LT) {
				nesting++;
			} else if (type == ETokenType.GT && --nesting == 0) {
				return current + 1;
			}
		}
		return -1;
	}

	/** Returns whether a directive token is at the index. */
	private boolean isDirective(int index) {
		return isAt(index, ETokenType.PREPROCESSOR_DIRECTIVE, ETokenType.PRAGMA_DIRECTIVE);
	}

	/**
	 * The type and name of a declaration: the index after them, the name (null if none) with the indices of its
	 * first token and after its last token (-1 if none), and whether the name is qualified (e.g. "A::f").
	 */
	private record Head(int end, String name, int nameIndex, int nameEnd, boolean qualified) {
	}
}
