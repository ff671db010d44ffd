package eu.galriro.check.framework.shallowparser.languages.kotlin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.KeywordBraceShallowParserBase;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for Kotlin (see {@link KeywordBraceShallowParserBase} for the statements; besides those it knows
 * "when", whose branches are META entities "case" and, for "else", "default", each followed by the statement of its
 * body). It creates:
 * <ul>
 * <li>META entities for the package ("package") and imports ("import"), named by the dotted name, and type aliases
 * ("type alias");</li>
 * <li>TYPE entities ("class", "interface", "enum", "object") named by the type name (a companion object without name
 * is named "companion"); the val and var parameters of a primary constructor are ATTRIBUTE children ("attribute",
 * with their comma);</li>
 * <li>METHOD entities ("function", "method" in types, "constructor", "initializer", and "accessor" for the get and
 * set after a property) named by the function, and "lambda" for lambdas in braces and anonymous functions;</li>
 * <li>ATTRIBUTE entities "attribute" for properties (val and var outside functions), named by the property, and
 * "enum literal" for the entries of an enum;</li>
 * <li>STATEMENT entities "local variable" for val and var in functions, named by the variable.</li>
 * </ul>
 * Braces within expressions are lambdas (their parameters before "->" belong to the lambda). A line break ends a
 * statement unless the line ends with an operator (but a nullable type's "?") or separator, or the next line starts
 * with a member access, an elvis, "&amp;&amp;", "||", "else" or the like.
 */
public class KotlinShallowParser extends KeywordBraceShallowParserBase {

	/** The words that may precede a declaration as modifiers. */
	private static final Set<String> MODIFIERS = Set.of("public", "private", "protected", "internal", "open",
			"abstract", "final", "override", "sealed", "data", "inner", "enum", "annotation", "companion", "inline",
			"value", "lateinit", "const", "suspend", "tailrec", "operator", "infix", "external", "expect", "actual");

	/** The types of tokens that, at the start of a line, continue the statement of the line before. */
	private static final Set<ETokenType> CONTINUES_PREVIOUS_LINE = EnumSet.of(ETokenType.DOT,
			ETokenType.SAFECALL_OPERATOR, ETokenType.ELVIS, ETokenType.ANDAND, ETokenType.OROR, ETokenType.COLON,
			ETokenType.ARROW, ETokenType.AS, ETokenType.ELSE, ETokenType.CATCH, ETokenType.FINALLY, ETokenType.COMMA);

	/** The types of the tokens that may appear among the parameters of a lambda. */
	private static final Set<ETokenType> LAMBDA_PARAMETER_TOKENS = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.COMMA, ETokenType.COLON, ETokenType.LPAREN, ETokenType.RPAREN, ETokenType.DOT, ETokenType.LT,
			ETokenType.GT, ETokenType.QUESTION);

	/** Constructor. */
	public KotlinShallowParser(List<IToken> tokens) {
		super(tokens, Set.of("if", "for", "while", "when", "catch"));
	}

	@Override
	protected ShallowEntity parseDeclaration(int start) {
		int keyword = skipWords(start, MODIFIERS);
		position = keyword + 1;
		switch (keyword(keyword)) {
		case "package", "import":
			int nameEnd = position;
			while (isAt(nameEnd, ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.MULT)) {
				nameEnd++;
			}
			String name = TokenStreamTextUtils.concatTokenTexts(tokens.subList(position, nameEnd));
			position = nameEnd;
			// An alias after "as" is skipped; the entity keeps the imported name.
			if (is(ETokenType.AS)) {
				position += 2;
			}
			return entity(EShallowEntityType.META, keyword(keyword), name, start, List.of(), endStatement());
		case "typealias":
			return parseSimpleStatement(start, EShallowEntityType.META, "type alias", textAt(position));
		case "class", "interface":
			String subtype = keyword(keyword);
			// An "enum" modifier turns "enum class" into an enum.
			if (tokens.subList(start, keyword).stream().anyMatch(token -> token.getText().equals("enum"))) {
				subtype = "enum";
			}
			// constructorProperties runs before parseType and leaves the position at the name.
			return parseType(start, subtype, constructorProperties());
		case "object":
			// Only a companion object without name is named "companion"; a named one keeps its
			// name.
			if (!is(ETokenType.IDENTIFIER) && keyword(keyword - 1).equals("companion")) {
				ShallowEntity companion = parseType(start, "object", List.of());
				return entity(EShallowEntityType.TYPE, "object", "companion", start, companion.getChildren(),
						companion.isCompleted());
			}
			return parseType(start, "object", List.of());
		case "fun":
			// An anonymous function, which parseExpressionEntity makes a lambda.
			if (is(ETokenType.LPAREN)) {
				return null;
			}
			// "fun interface" declares an interface.
			if (keyword(position).equals("interface")) {
				position++;
				return parseType(start, "interface", List.of());
			}
			String functionName = null;
			// The name is the last token before "(", so receivers and type parameters are skipped:
			// fun <T> List<T>.first( is named "first".
			while (position < tokens.size() && !is(ETokenType.LPAREN) && !isStatementEnd(keyword)) {
				functionName = textAt(position);
				advance();
			}
			return parseFunction(start, block == EBlock.TYPE ? "method" : "function", functionName);
		case "val", "var":
			// A destructuring declaration val (a, b) has no name.
			String variable = is(ETokenType.LPAREN) ? null : textAt(position);
			if (block == EBlock.FUNCTION) {
				return parseSimpleStatement(start, EShallowEntityType.STATEMENT, "local variable", variable);
			}
			return parseSimpleStatement(start, EShallowEntityType.ATTRIBUTE, "attribute", variable);
		case "get", "set":
			// get and set are accessors only in a type and before "(" or a statement end.
			if (block != EBlock.TYPE || !(isAt(position, ETokenType.LPAREN) || isStatementEnd(position))) {
				return null;
			}
			return parseFunction(start, "accessor", keyword(keyword));
		case "init", "constructor":
			if (block != EBlock.TYPE || !isAt(position, ETokenType.LBRACE, ETokenType.LPAREN)) {
				return null;
			}
			String methodSubtype = keyword(keyword).equals("init") ? "initializer" : "constructor";
			return parseFunction(start, methodSubtype, keyword(keyword));
		default:
			return null;
		}
	}

	/**
	 * Returns the val and var parameters of the primary constructor of the type whose name is at the position, as
	 * attributes that end with their comma; the position is left at the name.
	 */
	private List<ShallowEntity> constructorProperties() {
		int name = position;
		List<ShallowEntity> properties = new ArrayList<>();
		int constructor = name + 1;
		// Type parameters are skipped to just after the first ">".
		if (isAt(constructor, ETokenType.LT)) {
			while (constructor < tokens.size() && !isAt(constructor, ETokenType.GT)) {
				constructor++;
			}
			constructor++;
		}
		// Modifiers and "constructor" may stand between the name and the parameters, as in class A
		// private constructor(...).
		constructor = skipWords(constructor, MODIFIERS);
		if (keyword(constructor).equals("constructor")) {
			constructor++;
		}
		if (!isAt(constructor, ETokenType.LPAREN)) {
			return properties;
		}
		int end = afterMatchingClose(constructor) - 1;
		position = constructor + 1;
		while (position < end) {
			int start = position;
			int keyword = skipWords(position, MODIFIERS);
			// A parameter runs to its comma, which is consumed and so belongs to the attribute.
			while (position < end && !is(ETokenType.COMMA)) {
				advance();
			}
			consume(ETokenType.COMMA);
			// Only val and var parameters are properties; the token after the keyword is the name.
			if (isAt(keyword, ETokenType.VAL, ETokenType.VAR)) {
				properties.add(entity(EShallowEntityType.ATTRIBUTE, "attribute", textAt(keyword + 1), start,
						List.of(), true));
			}
		}
		// parseType must start at the type name again.
		position = name;
		return properties;
	}

	@Override
	protected Body parseControlBody(String subtype) {
		if (!subtype.equals("when")) {
			return super.parseControlBody(subtype);
		}
		position = skipLineBreaks(position);
		if (!is(ETokenType.LBRACE)) {
			// Without a brace the when has no branches and is incomplete.
			return new Body(List.of(), false);
		}
		position++;
		List<ShallowEntity> branches = new ArrayList<>();
		while (true) {
			position = skipLineBreaks(position);
			if (position >= tokens.size() || is(ETokenType.RBRACE)) {
				break;
			}
			int start = position;
			String label = is(ETokenType.ELSE) ? "default" : "case";
			// A branch condition runs to "->"; without the arrow it stops at "}", is incomplete,
			// and no body is parsed.
			while (position < tokens.size() && !is(ETokenType.ARROW) && !is(ETokenType.RBRACE)) {
				advance();
			}
			boolean completed = consume(ETokenType.ARROW);
			branches.add(entity(EShallowEntityType.META, label, label, start, List.of(), completed));
			position = skipLineBreaks(position);
			if (completed && position < tokens.size() && !is(ETokenType.RBRACE)) {
				// The branch body is one statement, added after its META entity.
				parseStatement(branches);
			}
		}
		// The body counts as completed only if the closing brace is there.
		return new Body(branches, consume(ETokenType.RBRACE));
	}

	@Override
	protected ShallowEntity parseExpressionEntity() {
		int start = position;
		if (is(ETokenType.LBRACE)) {
			position++;
			// Lambda parameters such as { a, b -> a + b } are scanned; only if an arrow follows do
			// they become part of the lambda, otherwise the body starts right after the brace.
			int parameterEnd = skipLineBreaks(position);
			while (isIn(parameterEnd, LAMBDA_PARAMETER_TOKENS)) {
				parameterEnd++;
			}
			if (isAt(parameterEnd, ETokenType.ARROW)) {
				position = parameterEnd + 1;
			}
			Body body = parseStatementsIn(EBlock.FUNCTION);
			return entity(EShallowEntityType.METHOD, "lambda", null, start, body.children(), body.completed());
		}
		if (keyword(position).equals("fun") && isAt(position + 1, ETokenType.LPAREN)) {
			position++;
			return parseFunction(start, "lambda", null);
		}
		if (is(ETokenType.WHEN)) {
			return parseControlStatement(start, "when");
		}
		// An anonymous object: object : Base { ... } or object { ... }.
		if (keyword(position).equals("object") && isAt(position + 1, ETokenType.COLON, ETokenType.LBRACE)) {
			position++;
			return parseType(start, "object", List.of());
		}
		return null;
	}

	/** A line break also ends the statement after the question mark of a nullable type. */
	@Override
	protected boolean endsAtLineBreak(int previous, int next) {
		// "?" at a line end is a nullable type, so the statement ends unless the next line itself
		// continues it.
		if (isAt(previous, ETokenType.QUESTION)) {
			return !continuesPreviousLine(typeAt(next));
		}
		return super.endsAtLineBreak(previous, next);
	}

	@Override
	protected boolean continuesPreviousLine(ETokenType type) {
		// Only these tokens continue; unlike JavaScript, a next line starting with "+" or "-"
		// begins a new statement.
		return CONTINUES_PREVIOUS_LINE.contains(type);
	}
}
