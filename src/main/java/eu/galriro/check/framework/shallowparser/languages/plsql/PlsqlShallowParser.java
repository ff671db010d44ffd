package eu.galriro.check.framework.shallowparser.languages.plsql;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for PL/SQL (and the SQL statements of Oracle scripts). It works on the tokens without comments and
 * recognizes words case-insensitively by their text (the scanner leaves BEGIN, LOOP, DECLARE, ... identifiers). It
 * creates:
 * <ul>
 * <li>TYPE entities for packages and type bodies ("package", "package body", "type body"), named by their name;</li>
 * <li>METHOD entities ("procedure", "function", "trigger"), named by their name, with their declarations and
 * statements as children (a declaration without body ends with its semicolon);</li>
 * <li>declarations ("variable" named by the variable, "cursor", "type", "pragma"): ATTRIBUTE entities in packages,
 * STATEMENT entities elsewhere;</li>
 * <li>STATEMENT entities: "if", "elsif" and "else" (an if is continued by its elsif and else, the last of them holds
 * the END IF), "case" with "when" and "case else" children, "loop", "while", "for", "block" (BEGIN or DECLARE),
 * "exception handler" (named by the exception), "label", "SQL" for SQL statements (named by their lower-case first
 * word, e.g. "select") and "simple statement" (named by its first token).</li>
 * </ul>
 * Statements end with their semicolon; in scripts, a "/" on a line of its own also ends a top-level statement.
 */
public class PlsqlShallowParser {

	/** The first words of SQL statements within PL/SQL. */
	private static final Set<String> SQL_WORDS = Set.of("select", "insert", "update", "delete", "merge", "with",
			"commit", "rollback", "savepoint", "lock");

	/** The words that end a sequence of statements. */
	private static final Set<String> SEQUENCE_ENDS = Set.of("end", "else", "elsif", "when", "exception");

	/** The words that may stand between CREATE and the kind of the created object. */
	private static final Set<String> CREATE_MODIFIERS = Set.of("or", "replace", "editionable", "noneditionable",
			"force", "noforce");

	/** The words that may precede PROCEDURE or FUNCTION in a declaration section (e.g. in type bodies). */
	private static final Set<String> SUBPROGRAM_MODIFIERS = Set.of("member", "static", "constructor", "map", "order",
			"overriding", "not", "final", "instantiable");

	/** The tokens without comments; the entities refer to these. */
	private final UnmodifiableList<IToken> tokens;

	/** The index of the next token to parse. */
	private int position;

	/** Constructor. */
	public PlsqlShallowParser(List<IToken> allTokens) {
		// Comments are dropped once here, so lookahead such as word(kind + 1) never meets one, and
		// the entity indexes refer to this list.
		tokens = CollectionUtils.asUnmodifiable(allTokens.stream()
				.filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList());
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			// A stray ";" or a "/" terminator at top level gives no entity.
			if (isScriptTerminator(position) || is(ETokenType.SEMICOLON)) {
				position++;
			} else if (isWord("create")) {
				entities.add(parseCreate());
			} else {
				parseStatement(entities);
			}
		}
		return entities;
	}

	/** Parses a CREATE statement: a subprogram, trigger, package or type body, or a plain SQL statement. */
	private ShallowEntity parseCreate() {
		int start = position;
		int kind = start + 1;
		// E.g. "create or replace editionable package body p" leaves kind at "package". Past the
		// end, word returns "", which stops the loop.
		while (CREATE_MODIFIERS.contains(word(kind))) {
			kind++;
		}
		return switch (word(kind)) {
		case "procedure", "function", "trigger" -> parseSubprogram(start, kind);
		case "package" -> parseContainer(start, kind);
		// "create type t as object ..." is a plain SQL statement; only "type body" is a container.
		case "type" -> word(kind + 1).equals("body") ? parseContainer(start, kind) : parseToSemicolon(
				EShallowEntityType.STATEMENT, "SQL", "create", start);
		default -> parseToSemicolon(EShallowEntityType.STATEMENT, "SQL", "create", start);
		};
	}

	/** Parses a package (specification or body) or type body whose kind word is at the given index. */
	private ShallowEntity parseContainer(int start, int kind) {
		boolean body = word(kind + 1).equals("body");
		int nameIndex = body ? kind + 2 : kind + 1;
		String subtype = word(kind) + (body ? " body" : "");
		position = nameIndex;
		List<ShallowEntity> children = new ArrayList<>();
		boolean completed = false;
		if (scanHeader(Set.of("is", "as"))) {
			position++;
			children.addAll(parseDeclarations(EShallowEntityType.ATTRIBUTE));
			// A specification ends at END after its declarations; a body may have an
			// initialization section from BEGIN.
			completed = isWord("begin") ? parseBody(children) : parseEnd();
		} else {
			skipSemicolon();
		}
		return entity(EShallowEntityType.TYPE, subtype, nameAt(nameIndex), start, children, completed, false);
	}

	/**
	 * Parses a procedure, function or trigger whose kind word is at the given index: its header, then either a
	 * semicolon (a declaration), an external call specification, or declarations and a body.
	 */
	private ShallowEntity parseSubprogram(int start, int kind) {
		String subtype = word(kind);
		position = kind + 1;
		List<ShallowEntity> children = new ArrayList<>();
		boolean completed;
		if (subtype.equals("trigger")) {
			// A trigger header runs to DECLARE or BEGIN. It is completed only if that word was
			// found and the body has BEGIN and END.
			completed = scanHeader(Set.of("declare", "begin"));
			if (isWord("declare")) {
				position++;
				children.addAll(parseDeclarations(EShallowEntityType.STATEMENT));
			}
			completed = completed && parseBody(children);
		} else if (!scanHeader(Set.of("is", "as"))) {
			// A forward declaration such as "procedure p(x number);" is completed by its
			// semicolon.
			completed = skipSemicolon();
		} else {
			position++;
			if (isWord("language") || isWord("external")) {
				// A call specification ("is language java ..." or "is external ...") ends at its
				// semicolon and has no children.
				return parseToSemicolon(EShallowEntityType.METHOD, subtype, nameAt(kind + 1), start);
			}
			children.addAll(parseDeclarations(EShallowEntityType.STATEMENT));
			completed = parseBody(children);
		}
		if (!completed) {
			skipSemicolon();
		}
		return entity(EShallowEntityType.METHOD, subtype, nameAt(kind + 1), start, children, completed, false);
	}

	/** Parses declarations (of the given entity type, subprograms excepted) up to BEGIN or END. */
	private List<ShallowEntity> parseDeclarations(EShallowEntityType type) {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size() && !isWord("begin") && !isWord("end")) {
			int start = position;
			int kind = start;
			// In "member function f", start stays at "member" so the entity includes the
			// modifiers, while kind moves to "function".
			while (SUBPROGRAM_MODIFIERS.contains(word(kind))) {
				kind++;
			}
			String first = word(start);
			if (word(kind).equals("procedure") || word(kind).equals("function")) {
				entities.add(parseSubprogram(start, kind));
			} else if (first.equals("cursor") || first.equals("pragma")) {
				entities.add(parseToSemicolon(type, first, nameAt(start + 1), start));
			} else if (first.equals("type") || first.equals("subtype")) {
				entities.add(parseToSemicolon(type, "type", nameAt(start + 1), start));
			} else {
				// Variables keep the original case of their first token, unlike the lower-case
				// words.
				entities.add(parseToSemicolon(type, "variable", tokens.get(start).getText(), start));
			}
		}
		return entities;
	}

	/**
	 * Parses BEGIN, the statements, the exception handlers and END into the given children. Returns whether BEGIN
	 * and END were found.
	 */
	private boolean parseBody(List<ShallowEntity> children) {
		if (!isWord("begin")) {
			return false;
		}
		position++;
		children.addAll(parseStatements());
		if (isWord("exception")) {
			position++;
			while (isWord("when")) {
				// Each handler is named after WHEN: "when no_data_found then" gives
				// "no_data_found", and "when a or b" gives just "a".
				children.add(parseBranch("exception handler", nameAt(position + 1)));
			}
		}
		return parseEnd();
	}

	/** Parses statements up to a word that ends the sequence (END, ELSE, ELSIF, WHEN or EXCEPTION). */
	private List<ShallowEntity> parseStatements() {
		List<ShallowEntity> entities = new ArrayList<>();
		// The caller must consume the word that stops this loop. parse() calls parseStatement
		// directly, so a stray END at top level becomes a simple statement.
		while (position < tokens.size() && !SEQUENCE_ENDS.contains(word(position))) {
			parseStatement(entities);
		}
		return entities;
	}

	/** Parses one statement (an IF with its ELSIF and ELSE branches gives several entities) into the entities. */
	private void parseStatement(List<ShallowEntity> entities) {
		int start = position;
		String first = word(start);
		if (is(ETokenType.LSHIFT)) {
			while (position < tokens.size() && !is(ETokenType.RSHIFT)) {
				position++;
			}
			// Without ">>" the scan ends after the last token. min keeps the position within the
			// list, and the label is then not completed.
			position = Math.min(position + 1, tokens.size());
			entities.add(entity(EShallowEntityType.STATEMENT, "label", nameAt(start + 1), start, List.of(),
					position > start + 1 && tokens.get(position - 1).getType() == ETokenType.RSHIFT, false));
		} else if (first.equals("if")) {
			parseIf(entities);
		} else if (first.equals("case")) {
			entities.add(parseCase());
		} else if (first.equals("loop") || first.equals("while") || first.equals("for")) {
			entities.add(parseLoop(first));
		} else if (first.equals("begin") || first.equals("declare")) {
			List<ShallowEntity> children = new ArrayList<>();
			if (first.equals("declare")) {
				position++;
				children.addAll(parseDeclarations(EShallowEntityType.STATEMENT));
			}
			boolean completed = parseBody(children);
			entities.add(entity(EShallowEntityType.STATEMENT, "block", null, start, children, completed, false));
		} else if (SQL_WORDS.contains(first)) {
			entities.add(parseToSemicolon(EShallowEntityType.STATEMENT, "SQL", first, start));
		} else {
			entities.add(parseToSemicolon(EShallowEntityType.STATEMENT, "simple statement",
					tokens.get(start).getText(), start));
		}
	}

	/** Parses an IF statement and its ELSIF and ELSE branches, one continued entity each. */
	private void parseIf(List<ShallowEntity> entities) {
		// E.g. "if a then x; elsif b then y; else z; end if;" gives three entities. The if and the
		// elsif are continued and completed, and only the else holds END IF.
		boolean continued = true;
		while (continued) {
			int start = position;
			String subtype = word(start);
			position++;
			// ELSE has no header; IF and ELSIF need THEN before a semicolon outside parentheses
			// and CASE.
			boolean completed = subtype.equals("else") || scanHeader(Set.of("then"));
			List<ShallowEntity> children = new ArrayList<>();
			if (completed) {
				if (!subtype.equals("else")) {
					position++;
				}
				children = parseStatements();
				continued = !subtype.equals("else") && (isWord("elsif") || isWord("else"));
				// A continued branch counts as completed; only the last one depends on END.
				completed = continued || parseEnd();
			} else {
				continued = false;
				skipSemicolon();
			}
			entities.add(entity(EShallowEntityType.STATEMENT, subtype, subtype, start, children, completed,
					continued));
		}
	}

	/** Parses a CASE statement with its WHEN branches and its ELSE branch ("case else") as children. */
	private ShallowEntity parseCase() {
		int start = position;
		position++;
		List<ShallowEntity> children = new ArrayList<>();
		boolean completed = scanHeader(Set.of("when"));
		if (completed) {
			while (isWord("when")) {
				children.add(parseBranch("when", "when"));
			}
			if (isWord("else")) {
				int elseStart = position;
				position++;
				List<ShallowEntity> statements = parseStatements();
				// The else branch is always completed; END CASE belongs to the case itself.
				children.add(entity(EShallowEntityType.STATEMENT, "case else", "else", elseStart, statements, true,
						false));
			}
			completed = parseEnd();
		} else {
			skipSemicolon();
		}
		return entity(EShallowEntityType.STATEMENT, "case", "case", start, children, completed, false);
	}

	/** Parses a WHEN branch (of a CASE or an exception section): the header up to THEN and its statements. */
	private ShallowEntity parseBranch(String subtype, String name) {
		int start = position;
		position++;
		List<ShallowEntity> children = new ArrayList<>();
		boolean completed = scanHeader(Set.of("then"));
		if (completed) {
			position++;
			children = parseStatements();
		} else {
			skipSemicolon();
		}
		return entity(EShallowEntityType.STATEMENT, subtype, name, start, children, completed, false);
	}

	/** Parses a LOOP, WHILE or FOR loop: the header up to LOOP, the statements and END LOOP. */
	private ShallowEntity parseLoop(String subtype) {
		int start = position;
		List<ShallowEntity> children = new ArrayList<>();
		// For a bare LOOP the header is empty: the scan finds "loop" at the start position.
		boolean completed = scanHeader(Set.of("loop"));
		if (completed) {
			position++;
			children = parseStatements();
			completed = parseEnd();
		} else {
			skipSemicolon();
		}
		return entity(EShallowEntityType.STATEMENT, subtype, subtype, start, children, completed, false);
	}

	/**
	 * Parses END with up to two following words (e.g. "END IF", "END LOOP label", "END name") and the semicolon.
	 * Returns whether END was found.
	 */
	private boolean parseEnd() {
		if (!isWord("end")) {
			return false;
		}
		position++;
		// "end;" takes no words and "end loop outer;" takes two; a non-word token such as ";"
		// stops early.
		for (int i = 0; i < 2 && position < tokens.size() && isWordToken(position); i++) {
			position++;
		}
		skipSemicolon();
		return true;
	}

	/**
	 * Creates an entity from the given index up to and including the next semicolon outside parentheses and CASE
	 * expressions, or up to a script terminator (both complete it) or the end.
	 */
	private ShallowEntity parseToSemicolon(EShallowEntityType type, String subtype, String name, int start) {
		position = start;
		int depth = 0;
		boolean completed = false;
		// The terminator check skips the first token, so every call consumes at least one token.
		// The calling loops rely on this to make progress.
		while (position < tokens.size() && (position == start || !isScriptTerminator(position))) {
			// The semicolon is checked before the depth changes, and at depth 0 or below. A
			// semicolon inside "(...)" or "case ... end" does not end the statement, and a stray
			// ")" does not hide later semicolons.
			boolean semicolon = is(ETokenType.SEMICOLON) && depth <= 0;
			depth += depthDelta(position);
			position++;
			if (semicolon) {
				completed = true;
				break;
			}
		}
		// A "/" that stops the scan completes the entity but is left for parse() to skip.
		completed = completed || (position < tokens.size() && isScriptTerminator(position));
		return entity(type, subtype, name, start, List.of(), completed, false);
	}

	/**
	 * Moves the position to the next of the given words outside parentheses and CASE expressions and returns true, or
	 * stops at a semicolon there (or the end) and returns false.
	 */
	private boolean scanHeader(Set<String> words) {
		int depth = 0;
		while (position < tokens.size()) {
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
		// CASE and END count like parentheses, so "case when a then 1 end" inside an expression
		// nets 0.
		if (tokens.get(index).getType() == ETokenType.LPAREN || word(index).equals("case")) {
			return 1;
		}
		if (tokens.get(index).getType() == ETokenType.RPAREN || word(index).equals("end")) {
			return -1;
		}
		return 0;
	}

	/** Moves past a semicolon at the position, if there is one, and returns whether there was one. */
	private boolean skipSemicolon() {
		if (position < tokens.size() && is(ETokenType.SEMICOLON)) {
			position++;
			return true;
		}
		return false;
	}

	/** Returns whether the token at the index is a "/" on a line of its own (the end of a block in scripts). */
	private boolean isScriptTerminator(int index) {
		IToken token = tokens.get(index);
		// Only a "/" alone on its line counts; in "a / b" it is division.
		return token.getType() == ETokenType.DIV
				&& (index == 0 || tokens.get(index - 1).getLineNumber() != token.getLineNumber())
				&& (index + 1 == tokens.size() || tokens.get(index + 1).getLineNumber() != token.getLineNumber());
	}

	/** Returns the (dotted) name starting at the index, or null if there is no word there. */
	private String nameAt(int index) {
		StringBuilder name = new StringBuilder();
		int i = index;
		while (i < tokens.size() && isWordToken(i)) {
			name.append(tokens.get(i).getText());
			// "pkg.proc" gives "pkg.proc", but a dot among the last two tokens is left out: "a."
			// ending the list gives "a".
			if (i + 2 >= tokens.size() || tokens.get(i + 1).getType() != ETokenType.DOT) {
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
		// Token text must not be empty. A quoted identifier such as "My Name" counts as a word.
		char first = tokens.get(index).getText().charAt(0);
		return Character.isLetter(first) || first == '"';
	}

	/** Returns the lower-case text of the word at the index, or "" if there is none. */
	private String word(int index) {
		// Literals starting with a letter give "", so they never match a keyword. The bound lets
		// lookahead run past the end.
		if (index >= tokens.size() || !isWordToken(index)
				|| tokens.get(index).getType().getTokenClass() == ETokenClass.LITERAL) {
			return "";
		}
		return tokens.get(index).getText().toLowerCase(Locale.ROOT);
	}

	/** Returns whether the token at the position is the given (lower-case) word. */
	private boolean isWord(String word) {
		return word(position).equals(word);
	}

	/** Returns whether the token at the position has the given type. */
	private boolean is(ETokenType type) {
		return tokens.get(position).getType() == type;
	}

	/** Creates an entity from the given index to the position. */
	private ShallowEntity entity(EShallowEntityType type, String subtype, String name, int start,
			List<ShallowEntity> children, boolean completed, boolean continued) {
		return new ShallowEntity(type, subtype, name, tokens, start, position, children, completed, continued);
	}
}
