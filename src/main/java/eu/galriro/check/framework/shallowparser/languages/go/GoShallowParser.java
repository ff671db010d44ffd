package eu.galriro.check.framework.shallowparser.languages.go;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.KeywordBraceShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for Go (see {@link KeywordBraceShallowParserBase} for the statements; the control statements are
 * "if", "for", "switch" and "select", whose headers have no parentheses and run up to the brace of the body). It
 * creates:
 * <ul>
 * <li>META entities for the package ("package", named by the package) and imports ("import", also grouped ones);</li>
 * <li>TYPE entities ("struct", "interface", and "type" for other type declarations and groups) named by the type
 * name; the fields of a struct are its attributes;</li>
 * <li>METHOD entities ("function", "method" for functions with a receiver) named by the function, and "lambda" for
 * function literals;</li>
 * <li>ATTRIBUTE entities for package-level variables ("attribute") and constants ("constant");</li>
 * <li>STATEMENT entities "local variable" for var, const and short variable declarations (":=") in functions, named by
 * the (first) variable.</li>
 * </ul>
 * As in Go, a line break ends a statement after an identifier, a literal, break, continue, return, "++", "--" or a
 * closing bracket.
 */
public class GoShallowParser extends KeywordBraceShallowParserBase {

	/** The types of the tokens after which a line break ends the statement (besides identifiers and literals). */
	private static final Set<ETokenType> STATEMENT_ENDS = EnumSet.of(ETokenType.BREAK, ETokenType.CONTINUE,
			ETokenType.RETURN, ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** Constructor. */
	public GoShallowParser(List<IToken> tokens) {
		// "select" is listed because, like "switch", it has a body of cases after a header without
		// parentheses.
		super(tokens, Set.of("if", "for", "switch", "select"));
	}

	@Override
	protected ShallowEntity parseDeclaration(int start) {
		// Moves past the keyword, so the is(...) checks below look at the token that follows it.
		position = start + 1;
		switch (keyword(start)) {
		case "package", "import":
			// Only an identifier right after the keyword names the entity. "package main" gives
			// "main", an aliased import gives the alias, and a grouped "import (" or a bare path
			// string gives null.
			String name = is(ETokenType.IDENTIFIER) ? textAt(position) : null;
			return parseSimpleStatement(start, EShallowEntityType.META, keyword(start), name);
		case "func":
			return parseFunctionDeclaration(start);
		case "type":
			if (is(ETokenType.LPAREN)) {
				return parseSimpleStatement(start, EShallowEntityType.TYPE, "type", null);
			}
			// Skips generic parameters between the name and the kind. For "type List[T any]
			// struct", the name is at position and "[" at position + 1, so kind lands on "struct".
			int kind = isAt(position + 1, ETokenType.LBRACK) ? afterMatchingClose(position + 1) : position + 1;
			String subtype = isAt(kind, ETokenType.STRUCT, ETokenType.INTERFACE) ? textAt(kind) : "type";
			return parseType(start, subtype, List.of());
		case "var", "const":
			String variable = is(ETokenType.LPAREN) ? null : textAt(position);
			// Inside a function body, var and const declare locals rather than package-level
			// attributes.
			if (block == EBlock.FUNCTION) {
				return parseSimpleStatement(start, EShallowEntityType.STATEMENT, "local variable", variable);
			}
			String attributeSubtype = keyword(start).equals("var") ? "attribute" : "constant";
			return parseSimpleStatement(start, EShallowEntityType.ATTRIBUTE, attributeSubtype, variable);
		default:
			// Steps over "a, b, " pairs so that "a, b := f()" is found and named by its first
			// variable "a".
			int assignment = start;
			while (isAt(assignment, ETokenType.IDENTIFIER) && isAt(assignment + 1, ETokenType.COMMA)) {
				assignment += 2;
			}
			if (isAt(assignment, ETokenType.IDENTIFIER) && isAt(assignment + 1, ETokenType.ASSIGNMENT)) {
				return parseSimpleStatement(start, EShallowEntityType.STATEMENT, "local variable", textAt(start));
			}
			return null;
		}
	}

	/** Parses a function or method declaration; the position is after "func". A function literal is none. */
	private ShallowEntity parseFunctionDeclaration(int start) {
		String subtype = "function";
		// A parenthesized receiver, as in "func (r *T) Name(", makes the declaration a method.
		if (is(ETokenType.LPAREN)) {
			position = afterMatchingClose(position);
			subtype = "method";
		}
		// Only a name can follow here, so "func(" at statement start is left to other handling.
		if (!is(ETokenType.IDENTIFIER)) {
			return null;
		}
		position++;
		return parseFunction(start, subtype, textAt(position - 1));
	}

	@Override
	protected ShallowEntity parseExpressionEntity() {
		// A function literal must have "(" directly after "func".
		if (!keyword(position).equals("func") || !isAt(position + 1, ETokenType.LPAREN)) {
			return null;
		}
		int start = position;
		position = afterMatchingClose(position + 1);
		// Looks for the "{" of a literal's body. A comma or a closing ")" or "]" first means the
		// tokens were a function type, such as a parameter type.
		while (position < tokens.size() && !is(ETokenType.LBRACE) && !isStatementEnd(start)
				&& !isAt(position, ETokenType.COMMA, ETokenType.RPAREN, ETokenType.RBRACK)) {
			advance();
		}
		if (!is(ETokenType.LBRACE)) {
			// a function type
			position = start;
			return null;
		}
		return parseLambdaBody(start);
	}

	@Override
	protected boolean hasParenthesizedHeaders() {
		// Go headers run up to the body brace, as in "if x > 0 {".
		return false;
	}

	@Override
	protected boolean endsAtLineBreak(int previous, int next) {
		ETokenType type = typeAt(previous);
		// Only the token before the break decides. "x := f(\n a,\n b)" does not end after "a," but
		// does end after ")".
		return type.isIdentifier() || type.isLiteral() || STATEMENT_ENDS.contains(type);
	}

	@Override
	protected boolean continuesPreviousLine(ETokenType type) {
		// A line's first token never joins it to the line before, so a line starting with "." or
		// an operator still starts a new statement.
		return false;
	}
}
