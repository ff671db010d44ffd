package eu.galriro.check.framework.shallowparser.languages.javascript;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.KeywordBraceShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for JavaScript and TypeScript (see {@link KeywordBraceShallowParserBase} for the statements). It
 * creates:
 * <ul>
 * <li>META entities for imports ("import", named by the module);</li>
 * <li>TYPE entities ("class", and TypeScript's "interface" and "enum") named by the type name (class expressions have
 * none);</li>
 * <li>METHOD entities: "function" (declarations and function expressions, named by the function if it has a name),
 * "method" (in classes and object literals) and "constructor", "static initializer", and "lambda" for arrow
 * functions;</li>
 * <li>ATTRIBUTE entities for the fields of classes ("attribute", named by the field) and the members of enums ("enum
 * literal");</li>
 * <li>STATEMENT entities "local variable" (let, const, var, named by the first variable) and "nodejs module.exports"
 * for an assignment to module.exports.</li>
 * </ul>
 * "export", "export default" and other modifiers belong to the declaration or statement they precede. A line break ends
 * a statement unless the line ends with or the next starts with a token that goes on with the expression; it always
 * does after return, break and continue and before "++" and "--".
 */
public class JavaScriptShallowParser extends KeywordBraceShallowParserBase {

	/** The words that may precede a class member as modifiers. */
	private static final Set<String> MODIFIERS = Set.of("static", "async", "get", "set", "public", "private",
			"protected", "readonly", "abstract", "declare", "override", "accessor");

	/** The words that may precede a declaration outside classes. */
	private static final Set<String> DECLARATION_MODIFIERS = Set.of("export", "default", "declare", "abstract",
			"async");

	/** The types of tokens that, at the start of a line, continue the statement of the line before. */
	private static final Set<ETokenType> CONTINUES_PREVIOUS_LINE = EnumSet.of(ETokenType.DOT, ETokenType.COMMA,
			ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.COLON, ETokenType.TEMPLATE_LITERAL, ETokenType.IN,
			ETokenType.INSTANCEOF);

	/** The types of tokens after which a line break always ends the statement. */
	private static final Set<ETokenType> RESTRICTED = EnumSet.of(ETokenType.RETURN, ETokenType.BREAK,
			ETokenType.CONTINUE);

	/** Constructor. */
	public JavaScriptShallowParser(List<IToken> tokens) {
		super(tokens, Set.of("if", "for", "while", "switch", "catch", "with"));
	}

	@Override
	protected ShallowEntity parseDeclaration(int start) {
		if (block == EBlock.TYPE) {
			return parseClassMember(start);
		}
		int keyword = skipWords(start, DECLARATION_MODIFIERS);
		position = keyword + 1;
		switch (keyword(keyword)) {
		case "import":
			// import(...) and import.meta are expressions, so no entity is made.
			if (isAt(position, ETokenType.LPAREN, ETokenType.DOT)) {
				return null;
			}
			ShallowEntity entity = parseSimpleStatement(start, EShallowEntityType.META, "import", null);
			// The module is the first string literal of the statement; null if there is none.
			String module = entity.includedTokens().stream().filter(token -> token.getType() == ETokenType.STRING_LITERAL)
					.map(IToken::getText).findFirst().orElse(null);
			return entity(EShallowEntityType.META, "import", module, start, List.of(), entity.isCompleted());
		case "function":
			return parseFunctionExpression(start);
		case "class":
			return parseType(start, "class", List.of());
		case "interface", "enum":
			// Only when followed by a name are these declarations; otherwise the word is an
			// identifier.
			return isAt(position, ETokenType.IDENTIFIER) ? parseType(start, keyword(keyword), List.of()) : null;
		case "let", "const", "var":
			String name = isAt(position, ETokenType.IDENTIFIER) ? textAt(position) : null;
			return parseSimpleStatement(start, EShallowEntityType.STATEMENT, "local variable", name);
		case "module":
			// The position is after "module", so this matches only module.exports.
			if (is(ETokenType.DOT) && keyword(position + 1).equals("exports")) {
				return parseSimpleStatement(start, EShallowEntityType.STATEMENT, "nodejs module.exports",
						"module.exports");
			}
			return null;
		default:
			return null;
		}
	}

	/** Parses a function declaration or expression; the position is after "function". */
	private ShallowEntity parseFunctionExpression(int start) {
		// The "*" of a generator is skipped.
		consume(ETokenType.MULT);
		String name = null;
		if (is(ETokenType.IDENTIFIER)) {
			name = textAt(position);
			position++;
		}
		return parseFunction(start, "function", name);
	}

	/** Parses a member of a class body: a method, constructor, static initializer or field. */
	private ShallowEntity parseClassMember(int start) {
		int nameIndex = skipWords(start, MODIFIERS);
		if (isAt(nameIndex, ETokenType.MULT)) {
			nameIndex++;
		}
		// A brace after at least one modifier is "static { ... }"; a brace without modifiers is
		// not taken as an initializer.
		if (isAt(nameIndex, ETokenType.LBRACE) && nameIndex > start) {
			position = nameIndex;
			Body body = parseBlockIn(EBlock.FUNCTION);
			return entity(EShallowEntityType.METHOD, "static initializer", null, start, body.children(),
					body.completed());
		}
		String name = textAt(nameIndex);
		// A computed name such as [key] is skipped to after its bracket, and the name is then the
		// bracket's text.
		position = isAt(nameIndex, ETokenType.LBRACK) ? afterMatchingClose(nameIndex) : nameIndex + 1;
		if (is(ETokenType.QUESTION)) {
			position++;
		}
		// A parenthesis or the "<" of type parameters makes a method; anything else is a field.
		if (is(ETokenType.LPAREN) || is(ETokenType.LT)) {
			return parseFunction(start, name.equals("constructor") ? "constructor" : "method", name);
		}
		return parseSimpleStatement(start, EShallowEntityType.ATTRIBUTE, "attribute", name);
	}

	@Override
	protected ShallowEntity parseExpressionEntity() {
		int start = position;
		// The parameters of an async arrow function follow "async".
		int parameters = is(ETokenType.ASYNC) ? position + 1 : position;
		// A single unparenthesized parameter is directly followed by "=>", as in x => x + 1;
		// otherwise the arrow follows the matching ")".
		int arrow = parameters + 1;
		if (isAt(parameters, ETokenType.LPAREN)) {
			arrow = afterMatchingClose(parameters);
		}
		if (isAt(parameters, ETokenType.IDENTIFIER, ETokenType.LPAREN) && isAt(arrow, ETokenType.ARROW)) {
			position = arrow + 1;
			return parseLambdaBody(start);
		}
		// Looked up at the parameters' index, so "async function" is found too.
		if (keyword(parameters).equals("function")) {
			position = parameters + 1;
			return parseFunctionExpression(start);
		}
		if (is(ETokenType.CLASS)) {
			position++;
			return parseType(start, "class", List.of());
		}
		// An object-literal method name(...) { ... }; requiring the brace after the parentheses
		// tells it from a call such as f(x).
		if (is(ETokenType.IDENTIFIER) && isAt(position + 1, ETokenType.LPAREN)
				&& isAt(afterMatchingClose(position + 1), ETokenType.LBRACE)) {
			position++;
			return parseFunction(start, "method", textAt(start));
		}
		return null;
	}

	@Override
	protected boolean endsAtLineBreak(int previous, int next) {
		// A line break always ends the statement after return, break and continue, and before "++"
		// or "--", even where the other rules would continue it.
		return isIn(previous, RESTRICTED) || isAt(next, ETokenType.PLUSPLUS, ETokenType.MINUSMINUS)
				|| super.endsAtLineBreak(previous, next);
	}

	@Override
	protected boolean continuesPreviousLine(ETokenType type) {
		// Any operator at the start of the next line continues the expression, except NOT and
		// COMP, which may start a new one.
		return CONTINUES_PREVIOUS_LINE.contains(type)
				|| (type.isOperator() && type != ETokenType.NOT && type != ETokenType.COMP);
	}
}
