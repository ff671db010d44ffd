package eu.galriro.check.framework.shallowparser.languages.rust;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.BraceShallowParserBase;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for Rust. It works on the tokens without comments and creates:
 * <ul>
 * <li>META entities for use declarations ("use", named by the path), "extern crate", module declarations without
 * body ("module"), type aliases ("type alias"), attributes ("attribute", named by the attribute's path; they precede
 * the item as siblings), macro definitions ("macro definition", named by the macro) and loop labels ("label");</li>
 * <li>MODULE entities ("module") for modules with body;</li>
 * <li>TYPE entities ("struct", "union", "enum", "trait", "impl", "extern block") named by the type (an impl by the
 * implementing type);</li>
 * <li>METHOD entities ("function", "method" in an impl or trait) named by the function, and "closure" for the
 * closures in expressions (a closure body without braces is a "closure expression" STATEMENT);</li>
 * <li>ATTRIBUTE entities for struct and union fields ("attribute") and enum variants ("enum literal");</li>
 * <li>STATEMENT entities: "let binding" (named by the first bound name), "constant" and "global variable" (const and
 * static items, named by the item), "if", "if let", "else if", "else", "while", "for", "loop", "match", "match arm",
 * "unsafe block", "async block", "const block", "try block", "anonymous block", "empty statement", "simple statement"
 * (named by its first token) and "postfix continuation" (a method call, field access or "?" after a block-like
 * expression statement).</li>
 * </ul>
 * The braces of a block belong to the entity that owns it; its statements are the entity's children. An if followed
 * by its else is continued. Block-like expressions (if, match, loop, blocks) within statements are children of the
 * statement, as are closures; the contents of macro invocations are not parsed.
 */
public class RustShallowParser extends BraceShallowParserBase {

	/** The words before a block that make it a block expression, with the subtype of the block. */
	private static final Set<String> BLOCK_KEYWORDS = Set.of("unsafe", "async", "const", "try", "loop");

	/** The subtype of functions in the current context ("method" in an impl or trait, else "function"). */
	private String functionSubtype = "function";

	/** Whether an expression is a condition (of if, while, for or match), which ends at a brace. */
	private boolean condition;

	/** Constructor; drops the comments from the tokens. */
	public RustShallowParser(List<IToken> tokens) {
		super(tokens);
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			if (!consume(ETokenType.RBRACE)) {
				parseStatement(entities);
			}
		}
		return entities;
	}

	/** Parses an item or statement at the position and adds its entity. */
	@Override
	protected void parseStatement(List<ShallowEntity> statements) {
		int start = position;
		if (is(ETokenType.ATTRIBUTE_INDICATOR)) {
			// Covers "#[..]" and the inner "#![..]". The name is the first token in the brackets,
			// so "#[derive(Debug)]" is named "derive"; without a bracket only the indicator and
			// "!" are consumed.
			int bracket = isAt(position + 1, ETokenType.NOT) ? position + 2 : position + 1;
			String name = textAt(bracket + 1);
			position = isAt(bracket, ETokenType.LBRACK) ? afterMatchingClose(bracket) : bracket;
			statements.add(entity(EShallowEntityType.META, "attribute", name, start, List.of(), true));
		} else if (consume(ETokenType.SEMICOLON)) {
			statements.add(entity(EShallowEntityType.STATEMENT, "empty statement", ";", start, List.of(), true));
		} else if (is(ETokenType.IDENTIFIER) && textAt(position).startsWith("'")
				&& isAt(position + 1, ETokenType.COLON)) {
			position += 2;
			statements.add(entity(EShallowEntityType.META, "label", textAt(start), start, List.of(), true));
		} else {
			ShallowEntity item = parseItem(start);
			if (item != null) {
				statements.add(item);
				return;
			}
			// parseItem moves the position over qualifiers even when it finds no item, so the
			// position is reset first.
			position = start;
			ShallowEntity blockLike = parseBlockLike();
			if (blockLike == null) {
				statements.add(parseSimpleStatement(start));
				return;
			}
			statements.add(blockLike);
			// A call, field access or "?" after a block-like statement, as in "match x { ..
			// }.unwrap();", becomes its own sibling. A continued if leaves its else to the next
			// statement.
			if (!blockLike.isContinued() && (is(ETokenType.DOT) || is(ETokenType.QUESTION))) {
				int continuationStart = position;
				List<ShallowEntity> children = scanToSemicolon();
				statements.add(entity(EShallowEntityType.STATEMENT, "postfix continuation", textAt(continuationStart),
						continuationStart, children, consume(ETokenType.SEMICOLON)));
			}
		}
	}

	/**
	 * Parses the item (declaration) starting at the given index after its qualifiers, or returns null if there is
	 * none.
	 */
	private ShallowEntity parseItem(int start) {
		position = skipQualifiers(start);
		int keyword = position;
		String word = textAt(keyword);
		if (word.equals("use") || (isAt(keyword, ETokenType.EXTERN) && hasText(keyword + 1, "crate"))
				|| isAt(keyword, ETokenType.TYPE)) {
			String subtype = switch (word) {
			case "use" -> "use";
			case "type" -> "type alias";
			default -> "extern crate";
			};
			position += subtype.equals("extern crate") ? 2 : 1;
			int nameStart = position;
			// The name runs to ";", "=" or a closing brace, taking brace groups whole: "use
			// std::{fmt, io};" keeps the group, and "type Foo<T> = Bar;" is named from the tokens
			// of "Foo<T>".
			while (position < tokens.size() && !is(ETokenType.SEMICOLON) && !is(ETokenType.RBRACE)
					&& !is(ETokenType.EQ)) {
				position = is(ETokenType.LBRACE) ? afterMatchingClose(position) : position + 1;
			}
			String name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(nameStart, position));
			scanToSemicolon();
			return entity(EShallowEntityType.META, subtype, name, start, List.of(), consume(ETokenType.SEMICOLON));
		}
		if (isAt(keyword, ETokenType.MACRO_RULES) && isAt(keyword + 1, ETokenType.NOT)) {
			// Skips "macro_rules", "!" and the name. The delimited body is skipped whole and a
			// semicolon is optional, so the entity always counts as completed.
			position += 3;
			if (isAt(position, ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE)) {
				position = afterMatchingClose(position);
			}
			consume(ETokenType.SEMICOLON);
			return entity(EShallowEntityType.META, "macro definition", textAt(keyword + 2), start, List.of(), true);
		}
		if ((isAt(keyword, ETokenType.CONST) || isAt(keyword, ETokenType.STATIC))
				&& isAt(keyword + 1, ETokenType.IDENTIFIER)) {
			// "static mut X" is named X. Requiring a name after the keyword leaves "const {" to
			// the const block, and "const fn" was already skipped as a qualifier.
			int nameIndex = hasText(keyword + 1, "mut") ? keyword + 2 : keyword + 1;
			List<ShallowEntity> children = scanToSemicolon();
			String subtype = isAt(keyword, ETokenType.CONST) ? "constant" : "global variable";
			return entity(EShallowEntityType.STATEMENT, subtype, textAt(nameIndex), start, children,
					consume(ETokenType.SEMICOLON));
		}
		if (word.equals("fn") && isAt(keyword + 1, ETokenType.IDENTIFIER)) {
			return parseFunction(start, textAt(keyword + 1));
		}
		if (word.equals("mod") && isAt(keyword + 1, ETokenType.IDENTIFIER)) {
			position += 2;
			if (consume(ETokenType.SEMICOLON)) {
				return entity(EShallowEntityType.META, "module", textAt(keyword + 1), start, List.of(), true);
			}
			return parseItemBody(EShallowEntityType.MODULE, "module", textAt(keyword + 1), start, "function");
		}
		// "union" counts as a keyword only when a name follows, since it can also be an ordinary
		// identifier.
		if (isAt(keyword, ETokenType.STRUCT, ETokenType.ENUM)
				|| (word.equals("union") && isAt(keyword + 1, ETokenType.IDENTIFIER))) {
			return parseStructOrEnum(start, word);
		}
		if (word.equals("trait") || word.equals("impl")) {
			return parseItemBody(EShallowEntityType.TYPE, word, typeName(keyword), start, "method");
		}
		if (isAt(keyword, ETokenType.EXTERN) && isAt(keyword + 1, ETokenType.STRING_LITERAL, ETokenType.LBRACE)) {
			return parseItemBody(EShallowEntityType.TYPE, "extern block", null, start, "function");
		}
		return null;
	}

	/**
	 * Returns the index after the visibility ("pub", "pub(crate)") and the qualifiers of a function or impl (unsafe,
	 * async, const, default, extern with its ABI) from the index.
	 */
	private int skipQualifiers(int index) {
		int current = index;
		while (current < tokens.size()) {
			if (hasText(current, "pub")) {
				current++;
				if (isAt(current, ETokenType.LPAREN)) {
					current = afterMatchingClose(current);
				}
			} else if ((hasText(current, "unsafe") || hasText(current, "default")
					|| isAt(current, ETokenType.ASYNC, ETokenType.CONST)) && isQualified(current + 1)) {
				current++;
			} else if (isAt(current, ETokenType.EXTERN) && isAt(current + 1, ETokenType.STRING_LITERAL)
					&& isQualified(current + 2)) {
				current += 2;
			} else if (isAt(current, ETokenType.EXTERN) && hasText(current + 1, "fn")) {
				current++;
			} else {
				return current;
			}
		}
		return current;
	}

	/** Returns whether a qualified item (fn, impl, trait or a further qualifier) follows at the index. */
	private boolean isQualified(int index) {
		return hasText(index, "fn") || hasText(index, "impl") || hasText(index, "trait") || hasText(index, "unsafe")
				|| isAt(index, ETokenType.ASYNC, ETokenType.EXTERN, ETokenType.CONST);
	}

	/** Returns the name of the trait or of the type that the impl at the index implements. */
	private String typeName(int keyword) {
		int current = keyword + 1;
		if (hasText(keyword, "impl")) {
			// The last "for" before the body marks a trait impl, whose type follows it. Generic
			// parameters in angle brackets are skipped, so "impl<T> Display for Wrapper<T>" gives
			// "Wrapper".
			for (int i = current; i < tokens.size() && !isAt(i, ETokenType.LBRACE, ETokenType.WHERE); i++) {
				if (isAt(i, ETokenType.FOR)) {
					current = i + 1;
				}
			}
			int depth = 0;
			while (current < tokens.size() && (depth > 0 || !isAt(current, ETokenType.IDENTIFIER))) {
				depth += isAt(current, ETokenType.LT) ? 1 : isAt(current, ETokenType.GT) ? -1 : 0;
				current++;
			}
		}
		return textAt(current);
	}

	/** Parses a function from the start; the position is at "fn". */
	private ShallowEntity parseFunction(int start, String name) {
		skipToBody();
		if (!is(ETokenType.LBRACE)) {
			return entity(EShallowEntityType.METHOD, functionSubtype, name, start, List.of(),
					consume(ETokenType.SEMICOLON));
		}
		String outerSubtype = functionSubtype;
		// Functions nested in this body are plain functions; the function itself keeps the subtype
		// of its context.
		functionSubtype = "function";
		Body body = parseBlockNoCondition();
		functionSubtype = outerSubtype;
		return entity(EShallowEntityType.METHOD, outerSubtype, name, start, body.children(), body.completed());
	}

	/**
	 * Parses a module, trait, impl or extern block from the start up to the end of its braced items, in which
	 * functions get the given subtype.
	 */
	private ShallowEntity parseItemBody(EShallowEntityType type, String subtype, String name, int start,
			String itemFunctionSubtype) {
		skipToBody();
		if (!is(ETokenType.LBRACE)) {
			return entity(type, subtype, name, start, List.of(), false);
		}
		String outerSubtype = functionSubtype;
		functionSubtype = itemFunctionSubtype;
		Body body = parseBlockNoCondition();
		functionSubtype = outerSubtype;
		return entity(type, subtype, name, start, body.children(), body.completed());
	}

	/** Moves the position to the brace of a body or to the semicolon ending a declaration, over brackets. */
	private void skipToBody() {
		// Parenthesized and bracketed groups are skipped whole, so the ";" in "fn f() -> [u8; 4]
		// {" does not end the declaration.
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !is(ETokenType.SEMICOLON)
				&& !is(ETokenType.RBRACE)) {
			position = isAt(position, ETokenType.LPAREN, ETokenType.LBRACK) ? afterMatchingClose(position)
					: position + 1;
		}
	}

	/** Parses a struct, union or enum from the start; the position is at its keyword. */
	private ShallowEntity parseStructOrEnum(int start, String subtype) {
		position++;
		String name = textAt(position);
		skipToBody();
		// Tuple and unit structs such as "struct P(i32, i32);" have no braced body and so no
		// members.
		if (!consume(ETokenType.LBRACE)) {
			return entity(EShallowEntityType.TYPE, subtype, name, start, List.of(), consume(ETokenType.SEMICOLON));
		}
		String memberSubtype = subtype.equals("enum") ? "enum literal" : "attribute";
		List<ShallowEntity> members = new ArrayList<>();
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			int memberStart = position;
			if (is(ETokenType.ATTRIBUTE_INDICATOR)) {
				parseStatement(members);
				continue;
			}
			int nameIndex = skipQualifiers(position);
			int angleDepth = 0;
			// A member ends at a comma outside angle brackets and bracket groups, so "m:
			// HashMap<K, V>" and "A(i32, i32)" are one member each. The name follows any
			// visibility.
			while (position < tokens.size() && !is(ETokenType.RBRACE)
					&& (angleDepth > 0 || !is(ETokenType.COMMA))) {
				angleDepth += is(ETokenType.LT) ? 1 : is(ETokenType.GT) ? -1 : 0;
				position = isAt(position, ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE)
						? afterMatchingClose(position)
						: position + 1;
			}
			consume(ETokenType.COMMA);
			members.add(entity(EShallowEntityType.ATTRIBUTE, memberSubtype, textAt(nameIndex), memberStart, List.of(),
					true));
		}
		return entity(EShallowEntityType.TYPE, subtype, name, start, members, consume(ETokenType.RBRACE));
	}

	/**
	 * Parses the block-like expression at the position (if, else, while, for, loop, match, a qualified or anonymous
	 * block) and returns its entity, or returns null if none starts there.
	 */
	private ShallowEntity parseBlockLike() {
		int start = position;
		String word = textAt(position);
		if (is(ETokenType.IF)) {
			position++;
			String subtype = is(ETokenType.LET) ? "if let" : "if";
			return parseConditional(start, subtype);
		}
		if (is(ETokenType.ELSE)) {
			position++;
			if (consume(ETokenType.IF)) {
				return parseConditional(start, "else if");
			}
			return parseConditional(start, "else");
		}
		if (is(ETokenType.WHILE) || is(ETokenType.FOR) || hasText(position, "match")) {
			position++;
			return parseConditional(start, word);
		}
		// "unsafe {", "async move {", "const {", "try {" and "loop {" are block expressions.
		// Without a brace the word is not one.
		if (BLOCK_KEYWORDS.contains(word)) {
			int brace = hasText(position + 1, "move") ? position + 2 : position + 1;
			if (isAt(brace, ETokenType.LBRACE)) {
				position = brace;
				Body body = parseBlockNoCondition();
				String subtype = word.equals("loop") ? "loop" : word + " block";
				return entity(EShallowEntityType.STATEMENT, subtype, word, start, body.children(), body.completed());
			}
		}
		if (is(ETokenType.LBRACE)) {
			Body body = parseBlockNoCondition();
			return entity(EShallowEntityType.STATEMENT, "anonymous block", "{", start, body.children(),
					body.completed());
		}
		return null;
	}

	/**
	 * Parses an if, else if, else, while, for or match from after its keyword: the condition (up to the brace) and
	 * the block, whose statements (for a match its arms) are children after those of the condition.
	 */
	private ShallowEntity parseConditional(int start, String subtype) {
		boolean outerCondition = condition;
		condition = true;
		List<ShallowEntity> children = new ArrayList<>(scanExpression(false));
		condition = outerCondition;
		if (!is(ETokenType.LBRACE)) {
			return entity(EShallowEntityType.STATEMENT, subtype, textAt(start), start, children, false);
		}
		Body body;
		if (subtype.equals("match")) {
			body = parseMatchArms();
		} else {
			body = parseBlockNoCondition();
		}
		children.addAll(body.children());
		// Only if, if let and else if followed by else are continued. The else is not consumed
		// here; it is parsed as the next statement or expression step.
		boolean continued = (subtype.equals("if") || subtype.equals("if let") || subtype.equals("else if"))
				&& is(ETokenType.ELSE);
		return entity(EShallowEntityType.STATEMENT, subtype, textAt(start), start, children, body.completed(),
				continued);
	}

	/** Parses the arms of a match up to its closing brace; the position is at the opening brace. */
	private Body parseMatchArms() {
		boolean outerCondition = condition;
		condition = false;
		position++;
		List<ShallowEntity> arms = new ArrayList<>();
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			int start = position;
			if (is(ETokenType.ATTRIBUTE_INDICATOR)) {
				parseStatement(arms);
				continue;
			}
			// The pattern runs to "=>" with bracket groups skipped whole, so "Point { x, .. } =>"
			// is one pattern. The arm is named by its first token, e.g. "Some".
			while (position < tokens.size() && !is(ETokenType.EQGT) && !is(ETokenType.RBRACE)) {
				position = isAt(position, ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE)
						? afterMatchingClose(position)
						: position + 1;
			}
			if (!consume(ETokenType.EQGT)) {
				arms.add(entity(EShallowEntityType.STATEMENT, "match arm", textAt(start), start, List.of(), false));
				break;
			}
			List<ShallowEntity> children;
			boolean completed = true;
			if (is(ETokenType.LBRACE)) {
				Body body = parseBlock();
				children = body.children();
				completed = body.completed();
			} else {
				ShallowEntity blockLike = parseBlockLike();
				if (blockLike == null) {
					children = scanExpression(true);
				} else {
					children = new ArrayList<>(List.of(blockLike));
					// An if chain as arm body has no comma after its if, so its else parts are
					// taken here.
					while (blockLike.isContinued()) {
						blockLike = parseBlockLike();
						children.add(blockLike);
					}
					if (is(ETokenType.DOT) || is(ETokenType.QUESTION)) {
						children.addAll(scanExpression(true));
					}
				}
			}
			consume(ETokenType.COMMA);
			arms.add(entity(EShallowEntityType.STATEMENT, "match arm", textAt(start), start, children, completed));
		}
		condition = outerCondition;
		return new Body(arms, consume(ETokenType.RBRACE));
	}

	/** Parses a block (whose expressions are no conditions); the position is at its opening brace. */
	private Body parseBlockNoCondition() {
		// Blocks inside a condition, as in "if unsafe { f() } {", must scan through their own
		// braces, so the flag stays off until the block ends.
		boolean outerCondition = condition;
		condition = false;
		Body body = parseBlock();
		condition = outerCondition;
		return body;
	}

	/**
	 * Parses a let binding or an expression statement up to its semicolon (or a closing brace, e.g. after a tail
	 * expression or a macro invocation with braces).
	 */
	private ShallowEntity parseSimpleStatement(int start) {
		String subtype = "simple statement";
		String name = textAt(start);
		if (is(ETokenType.LET)) {
			subtype = "let binding";
			name = boundName(start + 1);
		}
		List<ShallowEntity> children = scanToSemicolon();
		// Without a semicolon the statement still counts as complete before a closing brace (a
		// tail expression) or right after one, as with a brace macro invocation.
		boolean completed = consume(ETokenType.SEMICOLON) || is(ETokenType.RBRACE)
				|| isAt(position - 1, ETokenType.RBRACE);
		// Forces progress when nothing was scanned, e.g. at a stray ")", so the statement loops
		// cannot stall.
		if (position == start) {
			position++;
		}
		return entity(EShallowEntityType.STATEMENT, subtype, name, start, children, completed);
	}

	/**
	 * Returns the first name bound by the pattern from the index: the first identifier that is neither "mut" nor
	 * "ref" nor capitalized (a type or variant), else the first identifier, else the text at the index.
	 */
	private String boundName(int index) {
		// "let (mut a, b)" gives "a", "let Some(x)" gives "x" and "let Wrapper(V)" gives
		// "Wrapper". The scan stops at "=", ":" or ";", so a type annotation is never read.
		String name = null;
		for (int i = index; i < tokens.size() && !isAt(i, ETokenType.EQ, ETokenType.COLON, ETokenType.SEMICOLON); i++) {
			if (isAt(i, ETokenType.IDENTIFIER) && !hasText(i, "mut") && !hasText(i, "ref")) {
				if (!Character.isUpperCase(textAt(i).charAt(0))) {
					return textAt(i);
				}
				if (name == null) {
					name = textAt(i);
				}
			}
		}
		if (name == null) {
			return textAt(index);
		}
		return name;
	}

	/**
	 * Scans an expression up to a semicolon, an unbalanced closing bracket, (if requested) a comma, and in a condition
	 * up to a brace. Returns the closures and block-like expressions in it; struct literals and the arguments of
	 * macro invocations are skipped. The end token is not consumed.
	 */
	@Override
	protected List<ShallowEntity> scanExpression(boolean stopAtComma) {
		List<ShallowEntity> children = new ArrayList<>();
		int start = position;
		while (position < tokens.size()) {
			ETokenType type = typeAt(position);
			// The condition check comes before the struct-literal case below, so in "if x {" the
			// brace opens the block rather than a struct literal after "x".
			if (type == ETokenType.SEMICOLON || type == ETokenType.RPAREN || type == ETokenType.RBRACK
					|| type == ETokenType.RBRACE || (stopAtComma && type == ETokenType.COMMA)
					|| (condition && type == ETokenType.LBRACE)) {
				break;
			}
			if (type == ETokenType.NOT && isAt(position - 1, ETokenType.IDENTIFIER)
					&& isAt(position + 1, ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE)) {
				int bang = position;
				position = afterMatchingClose(position + 1);
				if (isAt(bang + 1, ETokenType.LBRACE) && pathStart(bang - 1) == start) {
					// a macro invocation with braces at the start of a statement is the whole statement
					break;
				}
			} else if (type == ETokenType.LBRACE && isAt(position - 1, ETokenType.IDENTIFIER, ETokenType.GT)) {
				boolean outerCondition = condition;
				condition = false;
				children.addAll(scanBraces());
				condition = outerCondition;
			} else if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				// Inside parentheses and brackets a brace no longer ends a condition, so "if f(S {
				// a }) {" scans the struct literal.
				boolean outerCondition = condition;
				condition = false;
				position++;
				children.addAll(scanNested(type == ETokenType.LPAREN ? ETokenType.RPAREN : ETokenType.RBRACK));
				condition = outerCondition;
			} else if (isClosureStart(position, start)) {
				children.add(parseClosure());
			} else {
				ShallowEntity blockLike = null;
				// A word after "." is a field or method name, never the start of a block-like
				// expression.
				if (!isAt(position - 1, ETokenType.DOT)) {
					blockLike = parseBlockLike();
				}
				if (blockLike == null) {
					position++;
				} else {
					children.add(blockLike);
				}
			}
		}
		return children;
	}

	/** Returns the index of the start of the path (names separated by "::") that ends at the index. */
	private int pathStart(int index) {
		int current = index;
		while (isAt(current - 1, ETokenType.DOUBLE_COLON) && isAt(current - 2, ETokenType.IDENTIFIER)) {
			current -= 2;
		}
		return current;
	}

	/**
	 * Returns whether a closure starts at the index: "move" or a bar ("|" or "||") where an operand is expected, i.e.
	 * at the start of the expression or after a token that does not end an operand.
	 */
	private boolean isClosureStart(int index, int expressionStart) {
		// "move" always starts a closure. A bar after a name, literal, closing bracket, "?" or
		// self is a binary operator, so "a || b" is no closure but "f(|| 0)" is.
		int bar = hasText(index, "move") ? index + 1 : index;
		if (!isAt(bar, ETokenType.OR, ETokenType.OROR)) {
			return false;
		}
		if (index == expressionStart || bar > index) {
			return true;
		}
		ETokenType previous = typeAt(index - 1);
		return !previous.isIdentifier() && !previous.isLiteral() && !isAt(index - 1, ETokenType.RPAREN,
				ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.QUESTION, ETokenType.SELF);
	}

	/** Parses a closure from "move" or its parameters to the end of its body. */
	private ShallowEntity parseClosure() {
		int start = position;
		if (hasText(position, "move")) {
			position++;
		}
		if (!consume(ETokenType.OROR)) {
			position++;
			while (position < tokens.size() && !is(ETokenType.OR)) {
				position = isAt(position, ETokenType.LPAREN, ETokenType.LBRACK) ? afterMatchingClose(position)
						: position + 1;
			}
			consume(ETokenType.OR);
		}
		if (consume(ETokenType.ARROW)) {
			skipToBody();
		}
		if (is(ETokenType.LBRACE)) {
			Body body = parseBlockNoCondition();
			return entity(EShallowEntityType.METHOD, "closure", null, start, body.children(), body.completed());
		}
		int bodyStart = position;
		// A body without braces ends at a comma, so in "map(|x| x + 1, y)" the closure stops
		// before ", y". It becomes a "closure expression" child only when not empty.
		List<ShallowEntity> bodyChildren = scanExpression(true);
		List<ShallowEntity> children = new ArrayList<>();
		if (position > bodyStart) {
			children.add(entity(EShallowEntityType.STATEMENT, "closure expression", textAt(bodyStart), bodyStart,
					bodyChildren, true));
		}
		return entity(EShallowEntityType.METHOD, "closure", null, start, children, position > bodyStart);
	}
}
