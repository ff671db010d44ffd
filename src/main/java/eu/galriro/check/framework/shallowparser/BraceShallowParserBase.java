package eu.galriro.check.framework.shallowparser;

import java.util.ArrayList;
import java.util.List;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class of the shallow parsers for languages with braced blocks and semicolon-terminated statements (Java, C#,
 * C/C++): parses blocks, bodies of control statements and do-while loops, and scans expressions.
 */
public abstract class BraceShallowParserBase extends ShallowParserBase {

	/** Constructor; drops the comments from the tokens. */
	protected BraceShallowParserBase(List<IToken> tokens) {
		super(tokens);
	}

	/** Parses a statement at the position and adds its entities. */
	protected abstract void parseStatement(List<ShallowEntity> statements);

	/**
	 * Scans an expression up to a semicolon, an unbalanced closing bracket or (if requested) a comma, and returns the
	 * entities in it. The end token is not consumed.
	 */
	protected abstract List<ShallowEntity> scanExpression(boolean stopAtComma);

	/** Parses statements up to a closing brace (which is not consumed). */
	protected List<ShallowEntity> parseStatements() {
		List<ShallowEntity> statements = new ArrayList<>();
		// parseStatement must move the position on every call, or this loop does not end.
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			parseStatement(statements);
		}
		return statements;
	}

	/** Parses a do-while loop; its own end tokens are the while part. */
	protected ShallowEntity parseDoWhile(int start) {
		position++;
		Body body = parseBody();
		// consume runs first, so the while is taken even when the body is incomplete; the result
		// is still false then.
		boolean completed = consume(ETokenType.WHILE) && body.completed();
		if (is(ETokenType.LPAREN)) {
			// The condition is skipped as a whole, so entities in it are not collected.
			position = afterMatchingClose(position);
		}
		// The semicolon is consumed before the completion check, for the same reason.
		completed = consumeStatementEnd() && completed;
		return entity(EShallowEntityType.STATEMENT, "do", "do", start, body.children(), completed, false);
	}

	/** Consumes the end of a statement (its semicolon) and returns whether the statement ended there. */
	protected boolean consumeStatementEnd() {
		return consume(ETokenType.SEMICOLON);
	}

	/**
	 * Parses the body of a control statement: a block or a single statement (with the annotations, attributes or
	 * labels before it, and with the else, catch or finally continuing it).
	 */
	protected Body parseBody() {
		if (is(ETokenType.LBRACE)) {
			return parseBlock();
		}
		List<ShallowEntity> statements = new ArrayList<>();
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			parseStatement(statements);
			// Annotations, labels and continued statements do not end the body. For example, a
			// loop body "if (a) x; else y;" keeps both the if and the else. parseStatement must
			// add an entity on each call here, since getLast throws on an empty list.
			ShallowEntity last = statements.getLast();
			if (last.getType() != EShallowEntityType.META && !last.isContinued()) {
				break;
			}
		}
		// An empty body counts as incomplete.
		return new Body(statements, !statements.isEmpty() && statements.getLast().isCompleted());
	}

	/** Parses a block of statements; the position is at its opening brace. */
	protected Body parseBlock() {
		position++;
		List<ShallowEntity> statements = parseStatements();
		return new Body(statements, consume(ETokenType.RBRACE));
	}

	/**
	 * Scans an expression up to the semicolon ending the statement or declaration (which is not consumed) and returns
	 * the entities in it. Unbalanced closing parentheses and brackets are skipped; a closing brace ends the scan.
	 */
	protected List<ShallowEntity> scanToSemicolon() {
		List<ShallowEntity> children = new ArrayList<>(scanExpression(false));
		// An unbalanced ")" or "]" is passed over and scanning resumes. Any other stop token ends
		// the scan.
		while (is(ETokenType.RPAREN) || is(ETokenType.RBRACK)) {
			position++;
			children.addAll(scanExpression(false));
		}
		return children;
	}

	/** Scans within brackets up to the given closing token, consumes it and returns the entities in between. */
	protected List<ShallowEntity> scanNested(ETokenType closingType) {
		List<ShallowEntity> children = scanExpression(false);
		consume(closingType);
		return children;
	}

	/**
	 * Scans braces in an expression (e.g. an initializer) up to the matching closing brace, which is consumed, and
	 * returns the entities in between. Semicolons and unbalanced closing brackets inside are skipped.
	 */
	protected List<ShallowEntity> scanBraces() {
		position++;
		List<ShallowEntity> children = new ArrayList<>(scanExpression(false));
		// Semicolons inside the braces (e.g. of a body within an initializer) do not end the scan.
		while (is(ETokenType.SEMICOLON) || is(ETokenType.RPAREN) || is(ETokenType.RBRACK)) {
			position++;
			children.addAll(scanExpression(false));
		}
		consume(ETokenType.RBRACE);
		return children;
	}

	/**
	 * Skips tokens that start no known construct: up to and including a semicolon or a block, or up to a closing
	 * brace, which is only skipped if it comes first.
	 */
	protected void skipUnknown(int start) {
		position = start;
		while (position < tokens.size() && !is(ETokenType.SEMICOLON) && !is(ETokenType.LBRACE)
				&& !is(ETokenType.RBRACE)) {
			position++;
		}
		if (is(ETokenType.SEMICOLON)) {
			position++;
		} else if (is(ETokenType.LBRACE)) {
			// The block is skipped as a whole, and its statements yield no entities.
			position = afterMatchingClose(position);
		} else if (position == start) {
			position++;
		}
	}

	/** The statements of a body and whether it was parsed to its end. */
	public record Body(List<ShallowEntity> children, boolean completed) {
	}
}
