package eu.galriro.check.framework.shallowparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IStatementOracle;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class of the shallow parsers for the keyword-terminated languages ("begin … end", "if … end if"): Ada, Delphi,
 * OScript, MATLAB, Fortran, IEC 61131-3, Visual Basic, COBOL and OCaml. Words are compared by their lower-case text,
 * whatever their token type. A statement ends where the statement oracle of the language says (outside parentheses,
 * brackets and braces; a THEN after AND is no end), or at the end of the tokens. A language names the {@link Block}s
 * its keywords start (after optional modifier words); all other statements are "simple statement" entities named by
 * their first token. A block has a header (from its keyword to the end the block names), a body and, unless its body is
 * a single statement, closing words (e.g. END, END_IF, NEXT) that close it together with the tokens of their line up to
 * the statement end. A block whose header reaches the statement end first has no body (e.g. a declaration "procedure
 * P;" or Fortran's one-line "if (c) x = 1"). The branches of a block (e.g. ELSIF, ELSE, WHEN) belong to the same
 * entity, their statements are its children; after a single statement body (Delphi), a branch is a continued sibling
 * entity, and a compound statement ("begin … end") as body belongs to the block itself, so that the block's own start
 * tokens end with its opening word.
 */
public abstract class KeywordTerminatedShallowParserBase extends ShallowParserBase {

	/** A header end that ends the header with the last token of the keyword's line. */
	protected static final String LINE_END = "\n";

	/** The subtype of the compound statement ("begin … end") that may be a single statement body. */
	protected static final String COMPOUND = "block";

	/** The words after which a header end word is none (Ada's "and then", "or else" and "null record"). */
	private static final Set<String> NO_HEADER_END_AFTER = Set.of("and", "or", "null");

	/**
	 * A statement that a keyword starts and that holds statements.
	 *
	 * @param headerEnds
	 *            the words that end the header (including the keyword itself, e.g. for "else" or "begin"); if empty,
	 *            the header ends with the statement end; {@link #LINE_END} makes it end with its line
	 * @param branches
	 *            the words that start a further branch, each with the header ends of its header
	 * @param closers
	 *            the words that close the block
	 * @param singleBody
	 *            whether the body is a single statement (no closer)
	 */
	protected record Block(EShallowEntityType type, String subtype, Set<String> headerEnds,
			Map<String, Set<String>> branches, Set<String> closers, boolean singleBody) {

		/** Creates a statement block whose body is a sequence of statements. */
		public static Block of(String subtype, Set<String> headerEnds, Map<String, Set<String>> branches,
				String... closers) {
			// Set.of rejects duplicate or null closers with an exception.
			return new Block(EShallowEntityType.STATEMENT, subtype, headerEnds, branches, Set.of(closers), false);
		}

		/**
		 * Creates a statement block whose body is a single statement after the header end word; each branch word
		 * starts the (continued) block that it names.
		 */
		public static Block single(String subtype, String headerEnd, String... branches) {
			Map<String, Set<String>> branchHeaders = new HashMap<>();
			for (String branch : branches) {
				// A branch header is just its own word, so its body starts right after it.
				branchHeaders.put(branch, Set.of(branch));
			}
			return new Block(EShallowEntityType.STATEMENT, subtype, Set.of(headerEnd), branchHeaders, Set.of(), true);
		}

		/** Returns this block with the given entity type. */
		public Block as(EShallowEntityType entityType) {
			return new Block(entityType, subtype, headerEnds, branches, closers, singleBody);
		}
	}

	/** How a header ends. */
	private enum EHeaderEnd {
		/** A body follows. */
		BODY,
		/** The statement ended (or a stop word follows) without body. */
		NO_BODY,
		/** The tokens ended. */
		END_OF_TOKENS
	}

	/** The statement oracle of the language. */
	private final IStatementOracle oracle;

	/** The blocks by the (lower-case) keywords that start them. */
	private final Map<String, Block> blocks;

	/** The words that may precede the keyword of a block. */
	private final Set<String> modifiers;

	/** Whether simple statements also end before the words that end the enclosing body (e.g. ELSE, END). */
	private final boolean stopWordsEndStatements;

	/** The block of the body being parsed, or null at the top level. */
	protected Block enclosing;

	/** Constructor. */
	protected KeywordTerminatedShallowParserBase(List<IToken> tokens, ELanguage language, Map<String, Block> blocks,
			Set<String> modifiers, boolean stopWordsEndStatements) {
		super(tokens);
		this.oracle = LanguageProperties.of(language).getStatementOracle();
		this.blocks = blocks;
		this.modifiers = modifiers;
		this.stopWordsEndStatements = stopWordsEndStatements;
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size()) {
			// Every call moves the position by at least one token (a lone statement end, the first
			// token of a header or of a statement), so this loop ends.
			parseStatement(entities, Set.of(), -1);
		}
		return entities;
	}

	/**
	 * Parses statements up to one of the stop words (or, with a line given, up to the end of that 0-based line) and
	 * returns them.
	 */
	private List<ShallowEntity> parseStatements(Set<String> stops, int line) {
		List<ShallowEntity> entities = new ArrayList<>();
		while (position < tokens.size() && !stops.contains(word(position))
				&& (line < 0 || tokens.get(position).getLineNumber() == line)) {
			parseStatement(entities, stops, line);
		}
		return entities;
	}

	/** Parses one statement into the entities; a statement end alone is skipped. */
	private void parseStatement(List<ShallowEntity> entities, Set<String> stops, int line) {
		if (isStatementEnd(position)) {
			position++;
			return;
		}
		int keyword = position;
		// Modifiers are skipped only to find the keyword; the entity still starts at the first
		// modifier.
		while (modifiers.contains(word(keyword))) {
			keyword++;
		}
		Block block = blocks.get(word(keyword));
		if (block != null) {
			parseBlock(entities, block, keyword, stops, line);
			return;
		}
		int start = position;
		skipStatement(stops);
		entities.add(simpleStatement(start));
	}

	/** Creates the entity of the simple statement from the start to the position. */
	protected ShallowEntity simpleStatement(int start) {
		return entity(EShallowEntityType.STATEMENT, "simple statement", textAt(start), start, List.of(), true);
	}

	/**
	 * Moves the position past the statement end (outside brackets), or before a stop word if these end statements,
	 * or before the start of the next statement.
	 */
	private void skipStatement(Set<String> stops) {
		int start = position;
		int depth = 0;
		while (position < tokens.size()) {
			// The first token is always consumed, so a statement progresses even when it starts
			// with a stop word or a token that starts statements.
			if (depth == 0 && position > start
					&& ((stopWordsEndStatements && stops.contains(word(position))) || startsStatement(position))) {
				return;
			}
			// Unbalanced closing brackets do not make the depth negative, so later statement ends
			// still count.
			depth = Math.max(0, depth + depthDelta(position));
			position++;
			// Checked after the move, so the statement end belongs to the statement.
			if (depth == 0 && isStatementEnd(position - 1)) {
				return;
			}
		}
	}

	/** Returns whether the token at the index (outside brackets, within a statement) starts the next statement. */
	protected boolean startsStatement(int index) {
		return false;
	}

	/** Parses the block whose keyword is at the given index (after the modifiers from the position). */
	private void parseBlock(List<ShallowEntity> entities, Block block, int keyword, Set<String> stops, int line) {
		int start = position;
		String name = textAt(keyword);
		// For blocks of another type (see Block.as) the name is the token after the keyword, e.g.
		// "P" in "procedure P".
		if (block.type() != EShallowEntityType.STATEMENT) {
			name = textAt(keyword + 1);
		}
		EHeaderEnd headerEnd = scanHeader(block.headerEnds(), stops);
		if (headerEnd != EHeaderEnd.BODY) {
			// Only a header cut by the end of the tokens makes the entity incomplete.
			entities.add(entity(block.type(), block.subtype(), name, start, List.of(),
					headerEnd == EHeaderEnd.NO_BODY));
			return;
		}
		// The subclass hooks see the innermost block; it is restored before a continued branch is
		// parsed.
		Block outer = enclosing;
		enclosing = block;
		List<ShallowEntity> children = new ArrayList<>();
		// The outer stop words are kept, so a missing closer ends the inner body at an outer
		// closer or branch word, which the inner block leaves unconsumed and reports as
		// incomplete.
		Set<String> bodyStops = CollectionUtils.unionSet(stops, block.branches().keySet(), block.closers());
		if (block.singleBody()) {
			parseSingleBody(children, CollectionUtils.unionSet(stops, block.branches().keySet()), line);
			enclosing = outer;
			Block branch = block.branches().containsKey(word(position)) ? branchBlock(position) : null;
			// A branch word continues the block only if the body did not end with a statement end:
			// in "if c then x := 1 else y := 2" the ELSE continues it, after "x := 1;" it does
			// not.
			boolean continued = branch != null && !isStatementEnd(position - 1);
			entities.add(entity(block.type(), block.subtype(), name, start, children, true, continued));
			if (continued) {
				// The branch is parsed into the same list with the same stops, so it becomes a
				// sibling; its keyword is the branch word at the position.
				parseBlock(entities, branch, position, stops, line);
			}
			return;
		}
		int lineBody = -1;
		// The line of the first body token bounds the body; such a block counts as completed
		// without closer.
		if (hasLineBody(block, keyword)) {
			lineBody = tokens.get(position).getLineNumber();
		}
		boolean completed = parseSequence(block, children, bodyStops, stops, lineBody);
		enclosing = outer;
		entities.add(entity(block.type(), block.subtype(), name, start, children, completed || lineBody >= 0));
	}

	/**
	 * Parses the statements of a body with its branches into the children, up to a closer (which it skips with the
	 * rest of its statement) or a stop word, or to the end of the given line (if not negative). Returns whether a
	 * closer was found.
	 */
	private boolean parseSequence(Block block, List<ShallowEntity> children, Set<String> bodyStops, Set<String> stops,
			int line) {
		while (true) {
			children.addAll(parseStatements(bodyStops, line));
			String word = word(position);
			if (block.branches().containsKey(word) && (line < 0 || tokens.get(position).getLineNumber() == line)) {
				// The branch header is skipped and the loop goes on, so the statements of all
				// branches go into one children list.
				scanHeader(block.branches().get(word), bodyStops);
				continue;
			}
			// A line body has no closer; a closer there is left for the enclosing block.
			if (block.closers().contains(word) && line < 0) {
				skipCloser(stops);
				return true;
			}
			// A stop word, the end of the line or the end of the tokens ends the body without
			// closer; the word stays for the caller.
			return false;
		}
	}

	/**
	 * Parses the single statement of a body: a compound statement (a {@link #COMPOUND} block without header, e.g.
	 * "begin … end") belongs to the block itself, its statements become the children.
	 */
	private void parseSingleBody(List<ShallowEntity> children, Set<String> stops, int line) {
		Block compound = blocks.get(word(position));
		// Only a compound block whose own keyword ends its header (e.g. "begin") is taken; its
		// opening word is skipped and its statements become the children of the block itself.
		if (compound != null && compound.subtype().equals(COMPOUND) && compound.headerEnds().contains(word(position))) {
			position++;
			parseSequence(compound, children,
					CollectionUtils.unionSet(stops, compound.branches().keySet(), compound.closers()), stops, -1);
		} else if (position < tokens.size() && !stops.contains(word(position))) {
			parseStatement(children, stops, line);
		}
	}

	/** Returns the block that the branch word at the index starts after a single statement body. */
	protected Block branchBlock(int index) {
		return blocks.get(word(index));
	}

	/**
	 * Returns whether the body of the block, whose header ends at the position, is the rest of the line (e.g. Visual
	 * Basic's one-line If), so that it has no closer.
	 */
	protected boolean hasLineBody(Block block, int keyword) {
		return false;
	}

	/** Returns whether the header end word at the index opens a body (language-specific exceptions). */
	protected boolean opensBody(int headerEnd) {
		return true;
	}

	/**
	 * Moves the position past the closer at the position and the tokens of its line up to the statement end or a stop
	 * word.
	 */
	private void skipCloser(Set<String> stops) {
		// The rest of the closer's line up to the statement end belongs to it, e.g. "END IF;" or
		// "End Sub"; a stop word on that line ends it earlier.
		int line = tokens.get(position).getLineNumber();
		position++;
		while (position < tokens.size() && !stops.contains(word(position))
				&& tokens.get(position).getLineNumber() == line) {
			position++;
			if (isStatementEnd(position - 1)) {
				return;
			}
		}
	}

	/**
	 * Moves the position past the header that starts at the position: up to and including a header end word or the
	 * statement end (outside brackets), or up to a stop word or the end of the keyword's line ({@link #LINE_END}).
	 */
	private EHeaderEnd scanHeader(Set<String> ends, Set<String> stops) {
		int start = position;
		int line = tokens.get(position).getLineNumber();
		int depth = 0;
		while (position < tokens.size()) {
			// A header end word counts only outside brackets and not after "and", "or" or "null",
			// so an "and then" inside a condition does not open the body and "null record" opens
			// none; at the first token, word(start - 1) is the token before the statement.
			if (depth == 0 && ends.contains(word(position)) && !NO_HEADER_END_AFTER.contains(word(position - 1))
					&& opensBody(position)) {
				position++;
				return EHeaderEnd.BODY;
			}
			// With LINE_END the header ends before the first token of a later line, which is not
			// consumed and starts the body.
			if (ends.contains(LINE_END) && tokens.get(position).getLineNumber() != line) {
				return EHeaderEnd.BODY;
			}
			// A stop word after the first token ends the header without body and stays for the
			// enclosing body.
			if (depth == 0 && position > start && stops.contains(word(position))) {
				return EHeaderEnd.NO_BODY;
			}
			depth = Math.max(0, depth + depthDelta(position));
			position++;
			// Reaching the statement end opens a body only if the header needs no end word or ends
			// with its line; otherwise the end word never came and there is no body, e.g.
			// Fortran's "if (c) x = 1" without THEN.
			if (depth == 0 && isStatementEnd(position - 1)) {
				if (ends.isEmpty() || ends.contains(LINE_END)) {
					return EHeaderEnd.BODY;
				}
				return EHeaderEnd.NO_BODY;
			}
		}
		return EHeaderEnd.END_OF_TOKENS;
	}

	/** Returns whether the token at the index ends a statement (a THEN after AND does not). */
	protected boolean isStatementEnd(int index) {
		// A bracket token never ends a statement; indexes outside the tokens, e.g. position - 1 at
		// the first token, are no end.
		return index >= 0 && index < tokens.size() && depthDelta(index) == 0 && oracle.isEndOfStatement(tokens, index)
				&& !(isAt(index, ETokenType.THEN) && NO_HEADER_END_AFTER.contains(word(index - 1)));
	}

	/** Returns +1 for an opening and -1 for a closing parenthesis, bracket or brace, else 0. */
	private int depthDelta(int index) {
		if (isAt(index, ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE)) {
			return 1;
		}
		if (isAt(index, ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE)) {
			return -1;
		}
		return 0;
	}

	/** Returns the lower-case text of the token at the index, or "" outside the tokens. */
	protected String word(int index) {
		// A negative index yields no text, so the word before the first token can be asked for.
		if (index < 0) {
			return "";
		}
		// Locale.ROOT keeps the lower-casing independent of the default locale (e.g. the Turkish
		// dotless i of "IF").
		return textAt(index).toLowerCase(Locale.ROOT);
	}
}
