package eu.galriro.check.framework.shallowparser.languages.sql;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for the SQL dialects ESQL, T-SQL and SAP HANA SQLScript. It works on the tokens without comments and
 * recognizes words case-insensitively by their text. It creates:
 * <ul>
 * <li>META entities for ESQL's "BROKER SCHEMA" ("package", named by the schema);</li>
 * <li>MODULE entities for ESQL modules ("module"), named by their name, with their declarations and routines;</li>
 * <li>METHOD entities ("procedure", "function", "trigger"), named by their name, with the statements of their body
 * as children; a declaration without body (e.g. an external ESQL routine) ends with its semicolon;</li>
 * <li>STATEMENT entities: "if", "elseif" and "else" (an if is continued by its elseif and else), "case" with "when"
 * and "case else" children, "while", "loop", "repeat", "for", "block" (BEGIN ... END), "handler" (with its block),
 * "variable" for DECLARE (named by the variable), "SQL" for SQL statements (named by their lower-case first word),
 * "select" for other statements that hold a query, and "simple statement" (named by its first token); a label
 * belongs to the statement it precedes, and in T-SQL it is a META "label" entity of its own.</li>
 * </ul>
 * ESQL and SQLScript end their statements with semicolons, and close their compound statements with END and its
 * word (END IF, END WHILE, ...). In T-SQL, a semicolon is optional: a statement also ends before a word at the start
 * of a line that starts a statement, and before ELSE and END; IF and WHILE take one statement (often a BEGIN ... END
 * block), a routine's body follows AS, and "GO" on a line of its own ends a batch.
 */
public class SqlDialectShallowParser extends ShallowParserBase {

	/** The first words of SQL statements. */
	private static final Set<String> SQL_WORDS = Set.of("select", "insert", "update", "delete", "merge", "with",
			"commit", "rollback", "truncate");

	/** The words that end a sequence of statements. */
	private static final Set<String> SEQUENCE_ENDS = Set.of("end", "else", "elseif", "when", "until");

	/** The words that may stand between CREATE and the kind of the created object. */
	private static final Set<String> CREATE_MODIFIERS = Set.of("or", "replace", "alter", "compute", "database",
			"filter");

	/** The kinds of created routines. */
	private static final Set<String> ROUTINE_KINDS = Set.of("procedure", "proc", "function", "trigger");

	/** The words that may follow END on its line to name the closed statement. */
	private static final Set<String> END_WORDS = Set.of("if", "while", "loop", "repeat", "for", "case", "module");

	/** The words after END that close T-SQL's TRY and CATCH blocks. */
	private static final Set<String> TSQL_END_WORDS = Set.of("try", "catch");

	/** The words that start a T-SQL statement and so end the statement before them at the start of a line. */
	private static final Set<String> TSQL_STATEMENT_STARTS = Set.of("select", "insert", "update", "delete", "merge",
			"with", "set", "declare", "print", "exec", "execute", "return", "raiserror", "throw", "if", "while", "break",
			"continue", "goto", "begin", "create", "alter", "drop", "truncate", "open", "fetch", "close", "deallocate",
			"use", "go", "commit", "rollback", "waitfor");

	/** The words of the statements that a label ("name :") may precede; in T-SQL, a label stands alone. */
	private static final Set<String> LABELED_WORDS = Set.of("begin", "loop", "while", "repeat", "for");

	/** The words after which a SELECT at the start of a line continues the T-SQL statement. */
	private static final Set<String> TSQL_SELECT_CONTINUATIONS = Set.of("union", "all", "except", "intersect", "as",
			"for");

	/** The types of the first tokens of exit statements, which stay simple statements even if they hold a query. */
	private static final Set<ETokenType> EXIT_TYPES = EnumSet.of(ETokenType.RETURN, ETokenType.THROW);

	/** Whether the language is T-SQL. */
	private final boolean tsql;

	/** Constructor; drops the comments from the tokens. */
	public SqlDialectShallowParser(List<IToken> allTokens, ELanguage language) {
		super(allTokens);
		tsql = language == ELanguage.TSQL;
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		// Every branch of parseStatement consumes at least one token, which keeps this loop,
		// parseStatements and the T-SQL routine body loop finite.
		while (position < tokens.size()) {
			parseStatement(entities);
		}
		return entities;
	}

	/** Parses one statement (an IF with its branches gives several entities) into the entities. */
	private void parseStatement(List<ShallowEntity> entities) {
		int start = position;
		// A lone semicolon or GO creates no entity; it is only consumed.
		if (is(ETokenType.SEMICOLON) || isBatchSeparator()) {
			position++;
			return;
		}
		// A label ("outer:") before BEGIN, LOOP, WHILE, REPEAT or FOR is passed, but the
		// statement's entity still starts at the label. In T-SQL any other label is a META entity
		// of its own. Elsewhere, a label before any other word is read as the start of an ordinary
		// statement.
		if (isWordToken(position) && typeAt(position + 1) == ETokenType.COLON) {
			if (LABELED_WORDS.contains(word(position + 2))) {
				position += 2;
			} else if (tsql) {
				position += 2;
				entities.add(entity(EShallowEntityType.META, "label", tokens.get(start).getText(), start, List.of(),
						true, false));
				return;
			}
		}
		String first = word(position);
		switch (first) {
		case "broker" -> {
			// Passes BROKER SCHEMA, clamped so that a file ending right after BROKER leaves the
			// position at the end.
			position = Math.min(position + 2, tokens.size());
			String name = nameAt(position);
			skipName();
			// Complete only if a schema name follows.
			entities.add(entity(EShallowEntityType.META, "package", name, start, List.of(), name != null, false));
		}
		case "create", "alter" -> entities.add(parseCreate(start));
		// A routine without CREATE, as inside an ESQL module, has its kind word at the position
		// itself.
		case "procedure", "function" -> entities.add(parseRoutine(start, position));
		case "if" -> parseIf(entities);
		case "while", "loop", "repeat", "for" -> entities.add(parseLoop(start, first));
		// In T-SQL, CASE is only an expression, so a statement starting with it is a simple one.
		case "case" -> entities.add(tsql ? parseSimple(start) : parseCase(start));
		// BEGIN TRAN, BEGIN TRANSACTION and BEGIN DISTRIBUTED TRANSACTION start transactions, not
		// blocks, and have no END.
		case "begin" -> entities.add(tsql && Set.of("tran", "transaction", "distributed").contains(word(position + 1))
				? parseSimple(start)
				: parseBlock(start));
		case "declare" -> entities.add(parseDeclare(start));
		default -> entities.add(parseSimple(start));
		}
	}

	/** Parses a CREATE or ALTER statement: a module, a routine or a plain SQL statement. */
	private ShallowEntity parseCreate(int start) {
		// Passes modifiers: in "CREATE OR REPLACE PROCEDURE p" the kind index moves from OR to
		// PROCEDURE, three tokens after CREATE.
		int kind = position + 1;
		while (CREATE_MODIFIERS.contains(word(kind))) {
			kind++;
		}
		if (ROUTINE_KINDS.contains(word(kind))) {
			return parseRoutine(start, kind);
		}
		// Any other created object goes to parseSimple, which makes it a simple statement, or
		// "select" if it holds a query, as a view does.
		if (!word(kind).equals("module")) {
			return parseSimple(start);
		}
		position = kind + 1;
		String name = nameAt(position);
		skipName();
		List<ShallowEntity> children = parseStatements();
		boolean completed = parseEnd();
		return entity(EShallowEntityType.MODULE, "module", name, start, children, completed, false);
	}

	/**
	 * Parses a routine whose kind word is at the given index: its header (with the parameters) up to the body, then
	 * the body's statements. In T-SQL the body follows AS and is a BEGIN ... END block or runs to the end of the
	 * batch; elsewhere it is the BEGIN ... END block (after AS in SQLScript). A header that ends with a semicolon is
	 * a declaration without body.
	 */
	private ShallowEntity parseRoutine(int start, int kind) {
		String subtype = word(kind).equals("proc") ? "procedure" : word(kind);
		position = kind + 1;
		String name = nameAt(position);
		List<ShallowEntity> children = new ArrayList<>();
		boolean completed;
		// Stops at the first AS (T-SQL) or BEGIN outside parentheses. A semicolon before it marks
		// a declaration without body, complete only if that semicolon is there.
		if (!scanHeader(Set.of(tsql ? "as" : "begin"))) {
			completed = consume(ETokenType.SEMICOLON);
		} else if (tsql && !word(position + 1).equals("begin")) {
			position++;
			while (position < tokens.size() && !isBatchSeparator()) {
				parseStatement(children);
			}
			completed = true;
		} else {
			// Passes AS and BEGIN in T-SQL, BEGIN elsewhere. In SQLScript the AS before BEGIN was
			// passed as part of the header.
			position += tsql ? 2 : 1;
			skipWord("atomic");
			children = parseStatements();
			completed = parseEnd();
		}
		// The routine's entity starts at its name, which the checks read as the first identifier of its header.
		return entity(EShallowEntityType.METHOD, subtype, name, Math.min(kind + 1, tokens.size() - 1), children,
				completed, false);
	}

	/** Parses a BEGIN ... END block (also T-SQL's BEGIN TRY and BEGIN CATCH, and ESQL's BEGIN ATOMIC). */
	private ShallowEntity parseBlock(int start) {
		position++;
		// BEGIN TRY and BEGIN CATCH pass their second word, which parseEnd expects again after
		// END; ESQL may follow BEGIN with ATOMIC.
		if (tsql ? TSQL_END_WORDS.contains(word(position)) : isWord("atomic")) {
			position++;
		}
		List<ShallowEntity> children = parseStatements();
		boolean completed = parseEnd();
		return entity(EShallowEntityType.STATEMENT, "block", null, start, children, completed, false);
	}

	/**
	 * Parses a DECLARE: a handler with its BEGIN ... END block (a handler with a single statement ends with its
	 * semicolon), or a variable (or cursor) declaration.
	 */
	private ShallowEntity parseDeclare(int start) {
		// A handler's kind comes first, as in "DECLARE EXIT HANDLER", so HANDLER is the third word
		// and the entity is named by the lower-case second one. Anything else is a variable named
		// by the word after DECLARE, e.g. "@total".
		if (!word(start + 2).equals("handler")) {
			return parseSimple(start, "variable", nameAt(start + 1));
		}
		List<ShallowEntity> children = new ArrayList<>();
		// The BEGIN must come before any semicolon; parseStatement then reads the block at it as
		// the handler's child.
		boolean completed = scanHeader(Set.of("begin"));
		if (completed) {
			parseStatement(children);
		} else {
			completed = consume(ETokenType.SEMICOLON);
		}
		return entity(EShallowEntityType.STATEMENT, "handler", word(start + 1), start, children, completed, false);
	}

	/** Parses an IF statement and its ELSEIF and ELSE branches, one continued entity each. */
	private void parseIf(List<ShallowEntity> entities) {
		boolean continued = true;
		while (continued) {
			// Each pass takes one branch, whose first word ("if", "elseif" or "else") is both
			// subtype and name.
			int start = position;
			String subtype = word(start);
			position++;
			List<ShallowEntity> children = new ArrayList<>();
			boolean completed;
			if (tsql) {
				// T-SQL's ELSE has no condition; IF's condition runs to the first statement word,
				// and exactly one statement follows. ELSE IF is an ELSE whose statement is a
				// nested IF, so only IF is continued, and the loop ends after ELSE.
				completed = subtype.equals("else") || scanTsqlCondition();
				if (completed) {
					parseStatement(children);
				}
				continued = completed && subtype.equals("if") && isWord("else");
			} else {
				completed = subtype.equals("else") || scanHeader(Set.of("then"));
				if (completed) {
					skipWord("then");
					children = parseStatements();
					continued = !subtype.equals("else") && (isWord("elseif") || isWord("else"));
					// Earlier branches stop at ELSEIF or ELSE and count as complete. Only the last
					// branch parses END IF, and it is complete only if that END is found.
					completed = continued || parseEnd();
				} else {
					// Without THEN before a semicolon, the branch is incomplete, the chain ends
					// and the semicolon is consumed.
					continued = false;
					consume(ETokenType.SEMICOLON);
				}
			}
			entities.add(entity(EShallowEntityType.STATEMENT, subtype, subtype, start, children, completed,
					continued));
		}
	}

	/** Parses a CASE statement with its WHEN branches and its ELSE branch ("case else") as children. */
	private ShallowEntity parseCase(int start) {
		// CASE is passed first, so scanHeader does not count it as a nested CASE and finds the
		// first WHEN at depth 0.
		position++;
		List<ShallowEntity> children = new ArrayList<>();
		boolean completed = scanHeader(Set.of("when"));
		if (completed) {
			while (isWord("when")) {
				int branchStart = position;
				position++;
				// A WHEN without THEN before a semicolon gets no statements, and the loop ends
				// because the position is at that semicolon.
				boolean branchCompleted = scanHeader(Set.of("then"));
				skipWord("then");
				List<ShallowEntity> statements = branchCompleted ? parseStatements() : List.of();
				children.add(entity(EShallowEntityType.STATEMENT, "when", "when", branchStart, statements,
						branchCompleted, false));
			}
			if (isWord("else")) {
				int elseStart = position;
				position++;
				List<ShallowEntity> statements = parseStatements();
				children.add(entity(EShallowEntityType.STATEMENT, "case else", "else", elseStart, statements, true,
						false));
			}
			completed = parseEnd();
		} else {
			consume(ETokenType.SEMICOLON);
		}
		return entity(EShallowEntityType.STATEMENT, "case", "case", start, children, completed, false);
	}

	/**
	 * Parses a loop whose word is at the position (after its label, if any, which starts at the given index): in
	 * T-SQL a WHILE with its condition and statement; elsewhere the header up to DO (WHILE, FOR) or the word itself
	 * (LOOP, REPEAT), the statements, REPEAT's UNTIL condition and END.
	 */
	private ShallowEntity parseLoop(int start, String subtype) {
		List<ShallowEntity> children = new ArrayList<>();
		boolean completed;
		if (tsql) {
			// T-SQL: passes WHILE, then its condition up to the one statement that forms the body.
			position++;
			completed = scanTsqlCondition();
			if (completed) {
				parseStatement(children);
			}
		} else {
			// The position is still at the loop word. For LOOP and REPEAT the next step passes
			// that word; for WHILE and FOR it passes the DO that scanHeader stopped at.
			completed = subtype.equals("loop") || subtype.equals("repeat") || scanHeader(Set.of("do"));
			if (completed) {
				position++;
				children = parseStatements();
				// REPEAT's statements stop at UNTIL. The condition runs to END at depth 0, so a
				// CASE ... END inside it does not end it early.
				if (isWord("until")) {
					scanHeader(Set.of("end"));
				}
				completed = parseEnd();
			} else {
				consume(ETokenType.SEMICOLON);
			}
		}
		return entity(EShallowEntityType.STATEMENT, subtype, subtype, start, children, completed, false);
	}

	/** Parses statements up to a word that ends the sequence (END, ELSE, ELSEIF, WHEN or UNTIL). */
	private List<ShallowEntity> parseStatements() {
		List<ShallowEntity> entities = new ArrayList<>();
		// ELSE, ELSEIF, WHEN and UNTIL end the sequence even in T-SQL and are left for the
		// enclosing statement. A GO ends it too, so a block never spans batches.
		while (position < tokens.size() && !SEQUENCE_ENDS.contains(word(position)) && !isBatchSeparator()) {
			parseStatement(entities);
		}
		return entities;
	}

	/**
	 * Parses END, the word of the closed statement on its line (e.g. "END IF", "END CATCH"), a label before the
	 * semicolon (e.g. "END LOOP outer;") and the semicolon. Returns whether END was found.
	 */
	private boolean parseEnd() {
		if (!isWord("end")) {
			return false;
		}
		int end = position;
		position++;
		// Only tokens on END's own line are taken, so in T-SQL an END at a line's end does not
		// swallow a statement word such as IF on the next line. At most two are taken: the closing
		// word, and outside T-SQL a label directly before the semicolon, as in "END LOOP outer;".
		for (int i = 0; i < 2 && position < tokens.size()
				&& tokens.get(position).getLineNumber() == tokens.get(end).getLineNumber(); i++) {
			if ((tsql ? TSQL_END_WORDS : END_WORDS).contains(word(position))
					|| (!tsql && isWordToken(position) && typeAt(position + 1) == ETokenType.SEMICOLON)) {
				position++;
			}
		}
		// The semicolon is optional; END alone already completes the statement.
		consume(ETokenType.SEMICOLON);
		return true;
	}

	/** Parses a statement from the given index as "SQL", "select" or "simple statement" (see the class comment). */
	private ShallowEntity parseSimple(int start) {
		String first = word(start);
		if (SQL_WORDS.contains(first)) {
			return parseSimple(start, "SQL", first);
		}
		ShallowEntity statement = parseSimple(start, "simple statement", tokens.get(start).getText());
		// A statement holding a SELECT token anywhere, e.g. "SET x = (SELECT ...)", becomes
		// "select" and keeps its first token's text as name. RETURN and THROW stay simple
		// statements.
		if (!EXIT_TYPES.contains(statement.includedTokens().getFirst().getType())
				&& statement.includedTokens().stream().anyMatch(token -> token.getType() == ETokenType.SELECT)) {
			return entity(EShallowEntityType.STATEMENT, "select", statement.getName(), start, List.of(),
					statement.isCompleted(), false);
		}
		return statement;
	}

	/**
	 * Creates a statement from the given index up to and including the next semicolon outside parentheses and CASE
	 * expressions (which completes it) or the end; in T-SQL also up to (excluding) the start of the next statement.
	 */
	private ShallowEntity parseSimple(int start, String subtype, String name) {
		position = start;
		int depth = 0;
		boolean completed = false;
		while (position < tokens.size()) {
			// Checked before the token is consumed, so the first token never ends the statement
			// and the next statement's first word stays unconsumed. The END of a CASE expression
			// is at depth 1 and so does not end it.
			if (position > start && depth <= 0 && tsql && startsTsqlStatement(start)) {
				completed = true;
				break;
			}
			// The semicolon is judged before its own depth change. "<= 0" keeps a stray ")" or
			// END, which makes the depth negative, from hiding later semicolons.
			boolean semicolon = is(ETokenType.SEMICOLON) && depth <= 0;
			depth += depthDelta(position);
			position++;
			if (semicolon) {
				completed = true;
				break;
			}
		}
		// Semicolons are optional in T-SQL, so a statement running to the end of the tokens is
		// complete too.
		return entity(EShallowEntityType.STATEMENT, subtype, name, start, List.of(), completed || tsql, false);
	}

	/**
	 * Returns whether the word at the position starts a new T-SQL statement after the statement at the given index:
	 * ELSE and END always do, statement words do at the start of a line (but not a SELECT after an INSERT, WITH, UNION,
	 * AS or FOR, nor a SET of an UPDATE).
	 */
	private boolean startsTsqlStatement(int statementStart) {
		String word = word(position);
		if (word.equals("else") || word.equals("end")) {
			return true;
		}
		// Statement words start a statement only at the start of a line. The position is above the
		// statement's start here, so position - 1 is in range.
		if (!TSQL_STATEMENT_STARTS.contains(word)
				|| tokens.get(position - 1).getLineNumber() == tokens.get(position).getLineNumber()) {
			return false;
		}
		String first = word(statementStart);
		// Keeps "INSERT INTO t" + "SELECT ...", "WITH c AS (...)" + "SELECT ...", and a SELECT
		// after UNION, AS or a cursor's FOR in one statement.
		if (word.equals("select")) {
			return !first.equals("insert") && !first.equals("with")
					&& !TSQL_SELECT_CONTINUATIONS.contains(word(position - 1));
		}
		// UPDATE's SET clause on its own line continues the UPDATE.
		return !(word.equals("set") && first.equals("update"));
	}

	/**
	 * Moves the position over a T-SQL condition (of IF or WHILE) to the statement that follows it, outside
	 * parentheses and CASE expressions. Returns false if a semicolon or the end comes first.
	 */
	private boolean scanTsqlCondition() {
		int depth = 0;
		// Stops at the first statement word outside parentheses on any line, e.g. at PRINT in "IF
		// @a > 0 PRINT 'x'". The subquery in "IF EXISTS (SELECT ...)" is inside parentheses and is
		// passed.
		while (position < tokens.size() && !(depth <= 0 && is(ETokenType.SEMICOLON))) {
			if (depth <= 0 && TSQL_STATEMENT_STARTS.contains(word(position))) {
				return true;
			}
			depth += depthDelta(position);
			position++;
		}
		return false;
	}

	/**
	 * Moves the position to the next of the given words outside parentheses and CASE expressions and returns true, or
	 * stops at a semicolon there (or the end) and returns false.
	 */
	private boolean scanHeader(Set<String> words) {
		int depth = 0;
		while (position < tokens.size()) {
			// The words are checked before the depth change, so a searched END is found at depth
			// 0. The position stays on the word for the caller to pass.
			if (depth <= 0 && words.contains(word(position))) {
				return true;
			}
			if (depth <= 0 && is(ETokenType.SEMICOLON)) {
				return false;
			}
			depth += depthDelta(position);
			position++;
		}
		return false;
	}

	/** Returns +1 for "(" and CASE, -1 for ")" and END, 0 otherwise. */
	private int depthDelta(int index) {
		// CASE and END count as brackets, so WHEN, THEN, ELSE or semicolons inside a CASE
		// expression stay at depth 1 and are ignored by the scans.
		if (typeAt(index) == ETokenType.LPAREN || word(index).equals("case")) {
			return 1;
		}
		if (typeAt(index) == ETokenType.RPAREN || word(index).equals("end")) {
			return -1;
		}
		return 0;
	}

	/** Returns whether the token at the position is T-SQL's batch separator GO on a line of its own. */
	private boolean isBatchSeparator() {
		return tsql && isWord("go")
				&& (position == 0 || tokens.get(position - 1).getLineNumber() != tokens.get(position).getLineNumber())
				&& (position + 1 == tokens.size()
						|| tokens.get(position + 1).getLineNumber() != tokens.get(position).getLineNumber());
	}

	/** Moves past the given word at the position, if it is there. */
	private void skipWord(String word) {
		if (isWord(word)) {
			position++;
		}
	}

	/** Moves past the (dotted) name at the position. */
	private void skipName() {
		while (position < tokens.size() && isWordToken(position)) {
			position++;
			// A dot that is the last token is left in place. nameAt stops at the same point, so
			// the name and the position agree, e.g. "a.b.c".
			if (typeAt(position) != ETokenType.DOT || position + 1 >= tokens.size()) {
				return;
			}
			position++;
		}
	}

	/** Returns the (dotted) name starting at the index, or null if there is no word there. */
	private String nameAt(int index) {
		StringBuilder name = new StringBuilder();
		int i = index;
		while (i < tokens.size() && isWordToken(i)) {
			name.append(tokens.get(i).getText());
			if (i + 2 >= tokens.size() || typeAt(i + 1) != ETokenType.DOT) {
				break;
			}
			name.append('.');
			i += 2;
		}
		if (name.isEmpty()) {
			return null;
		}
		return name.toString();
	}

	/** Returns whether the token at the index is a word (keyword or identifier, also a quoted one). */
	private boolean isWordToken(int index) {
		if (index >= tokens.size()) {
			return false;
		}
		// Words may start with a quote or bracket (quoted identifiers such as "[Order]") or with @
		// or # (T-SQL variables and temporary tables).
		char first = tokens.get(index).getText().charAt(0);
		return Character.isLetter(first) || "\"[@#".indexOf(first) >= 0;
	}

	/** Returns the lower-case text of the word at the index, or "" if there is none. */
	private String word(int index) {
		// Literals never count as words, even when their first character passes isWordToken. The
		// "" result lets callers compare and look up sets without range checks.
		if (!isWordToken(index) || tokens.get(index).getType().getTokenClass() == ETokenClass.LITERAL) {
			return "";
		}
		return tokens.get(index).getText().toLowerCase(Locale.ROOT);
	}

	/** Returns whether the token at the position is the given (lower-case) word. */
	private boolean isWord(String word) {
		return word(position).equals(word);
	}
}
