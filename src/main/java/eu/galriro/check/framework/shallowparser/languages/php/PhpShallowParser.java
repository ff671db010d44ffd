package eu.galriro.check.framework.shallowparser.languages.php;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.KeywordBraceShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for PHP (see {@link KeywordBraceShallowParserBase} for the statements; besides those it knows
 * "elseif", "foreach" and "declare", also in the alternative syntax with a colon and an end keyword such as "endif").
 * Statements end with a semicolon (or a closing tag). It creates:
 * <ul>
 * <li>META entities for namespaces ("namespace", named by the namespace, with the entities of a braced namespace as
 * children), use declarations ("use", also of traits in classes) and inclusions ("require" and "include", also for
 * their "_once" forms);</li>
 * <li>TYPE entities ("class", "interface", "trait", "enum") named by the type name;</li>
 * <li>METHOD entities ("function", "method" in types) named by the function, and "lambda" for closures and arrow
 * functions;</li>
 * <li>ATTRIBUTE entities in types: "attribute" (properties, named by the variable), "constant" and "enum literal",
 * named by their name.</li>
 * </ul>
 * Keywords are compared in lower case.
 */
public class PhpShallowParser extends KeywordBraceShallowParserBase {

	/** The words that may precede a declaration as modifiers. */
	private static final Set<String> MODIFIERS = Set.of("abstract", "final", "public", "private", "protected",
			"static", "readonly", "var");

	/** The keywords that end the body of a control statement in the alternative syntax. */
	private static final Set<String> ALTERNATIVE_SYNTAX_ENDS = Set.of("endif", "endfor", "endforeach", "endwhile",
			"endswitch", "enddeclare");

	/** Constructor. */
	public PhpShallowParser(List<IToken> tokens) {
		super(tokens, Set.of("if", "elseif", "for", "foreach", "while", "switch", "catch", "declare"));
	}

	@Override
	protected ShallowEntity parseDeclaration(int start) {
		int keyword = skipWords(start, MODIFIERS);
		String word = keyword(keyword);
		position = keyword + 1;
		switch (word) {
		case "namespace":
			return parseNamespace(start);
		case "use":
			return parseSimpleStatement(start, EShallowEntityType.META, "use", textAt(position));
		case "require", "require_once", "include", "include_once":
			return parseSimpleStatement(start, EShallowEntityType.META, word.replace("_once", ""), null);
		case "function":
			consume(ETokenType.AND);
			if (!is(ETokenType.IDENTIFIER)) {
				return null;
			}
			position++;
			return parseFunction(start, block == EBlock.TYPE ? "method" : "function", textAt(position - 1));
		case "class", "interface", "trait", "enum":
			return is(ETokenType.IDENTIFIER) ? parseType(start, word, List.of()) : null;
		case "const":
			if (block == EBlock.TYPE) {
				return parseSimpleStatement(start, EShallowEntityType.ATTRIBUTE, "constant", constantName());
			}
			return null;
		case "case":
			return parseSimpleStatement(start, EShallowEntityType.ATTRIBUTE, "enum literal", textAt(position));
		default:
			if (block != EBlock.TYPE) {
				return null;
			}
			int variable = keyword;
			while (variable < tokens.size() - 1 && !textAt(variable).startsWith("$") && !isAt(variable,
					ETokenType.SEMICOLON, ETokenType.RBRACE)) {
				variable++;
			}
			return parseSimpleStatement(start, EShallowEntityType.ATTRIBUTE, "attribute", textAt(variable));
		}
	}

	/** Returns the name of the constant declared from the position (the identifier before "="). */
	private String constantName() {
		int equals = position;
		while (equals < tokens.size() && !isAt(equals, ETokenType.EQ, ETokenType.SEMICOLON)) {
			equals++;
		}
		return textAt(equals - 1);
	}

	/** Parses a namespace declaration; the position is after "namespace". */
	private ShallowEntity parseNamespace(int start) {
		String name = null;
		if (is(ETokenType.IDENTIFIER)) {
			name = textAt(position);
			position++;
		}
		if (!is(ETokenType.LBRACE)) {
			return parseSimpleStatement(start, EShallowEntityType.META, "namespace", name);
		}
		Body body = parseBlockIn(EBlock.MODULE);
		return entity(EShallowEntityType.META, "namespace", name, start, body.children(), body.completed());
	}

	/**
	 * Parses the body of a control statement; in the alternative syntax, it runs from the colon up to the else, elseif
	 * or end keyword (e.g. "endif"), which ends it with its semicolon. A declare without body ends with its semicolon.
	 */
	@Override
	protected Body parseControlBody(String subtype) {
		if (subtype.equals("declare") && consume(ETokenType.SEMICOLON)) {
			return new Body(List.of(), true);
		}
		if (!is(ETokenType.COLON)) {
			return super.parseControlBody(subtype);
		}
		position++;
		List<ShallowEntity> statements = new ArrayList<>();
		while (position < tokens.size() && !is(ETokenType.RBRACE) && !is(ETokenType.ELSE) && !is(ETokenType.ELSEIF)
				&& !ALTERNATIVE_SYNTAX_ENDS.contains(keyword(position))) {
			parseStatement(statements);
		}
		if (!ALTERNATIVE_SYNTAX_ENDS.contains(keyword(position))) {
			return new Body(statements, is(ETokenType.ELSE) || is(ETokenType.ELSEIF));
		}
		position++;
		return new Body(statements, endStatement());
	}

	@Override
	protected ShallowEntity parseExpressionEntity() {
		int start = position;
		int keyword = keyword(position).equals("static") ? position + 1 : position;
		String word = keyword(keyword);
		int parameters = isAt(keyword + 1, ETokenType.AND) ? keyword + 2 : keyword + 1;
		if (!isAt(parameters, ETokenType.LPAREN) || (!word.equals("function") && !word.equals("fn"))) {
			return null;
		}
		position = afterMatchingClose(parameters);
		ETokenType bodyStart = word.equals("fn") ? ETokenType.EQGT : ETokenType.LBRACE;
		while (position < tokens.size() && !is(bodyStart) && !isStatementEnd(position)) {
			advance();
		}
		consume(ETokenType.EQGT);
		return parseLambdaBody(start);
	}

	@Override
	protected boolean continuesPreviousLine(ETokenType type) {
		return true;
	}

	/** Returns false: the literals of an enum are declared by "case". */
	@Override
	protected boolean hasEnumLiteralList() {
		return false;
	}

	@Override
	protected boolean requiresSemicolons() {
		return true;
	}

	/** Returns false: "@" suppresses the errors of an expression. */
	@Override
	protected boolean hasAnnotations() {
		return false;
	}

	@Override
	protected String keyword(int index) {
		return super.keyword(index).toLowerCase(Locale.ROOT);
	}
}
