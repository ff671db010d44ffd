package eu.galriro.check.framework.shallowparser.languages.abap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for ABAP. It works on the tokens without comments; each statement ends with its dot (a chained
 * statement is one entity). Statements are recognized by their first word (case-insensitive). It creates:
 * <ul>
 * <li>TYPE entities "class definition", "class implementation" and "interface" up to ENDCLASS or ENDINTERFACE, named
 * by the class or interface (DEFERRED, LOAD and LOCAL FRIENDS declarations are plain statements);</li>
 * <li>METHOD entities "method implementation", "form", "function" and "module" up to their END... statement, and
 * "method declaration" for METHODS and CLASS-METHODS statements, named by the (first) method, routine or module;</li>
 * <li>STATEMENT entities, named by their first token, for the blocks "if", "elseif", "else", "case", "when",
 * "do", "while", "loop", "try", "catch" and "cleanup" (a branch followed by its ELSEIF, ELSE, WHEN, CATCH or
 * CLEANUP is continued by it as next sibling, and the last branch holds the END... statement), and for all other
 * statements: "assignment" if an assignment operator follows the first token (or for an inline DATA(...) or
 * FINAL(...) declaration), "method call" if "-&gt;", "=&gt;" or "(" follows it, and else the lower-case first word
 * (e.g. "data", "perform", "read", "authority-check").</li>
 * </ul>
 * The statements of a block are its children. SELECT loops are not nested: ENDSELECT is a statement of its own.
 */
public class AbapShallowParser {

	/** The keywords that open blocks, with the keyword of the statement that closes them. */
	private static final Map<String, String> BLOCK_ENDS = Map.ofEntries(Map.entry("if", "endif"),
			Map.entry("case", "endcase"), Map.entry("do", "enddo"), Map.entry("while", "endwhile"),
			Map.entry("loop", "endloop"), Map.entry("try", "endtry"), Map.entry("method", "endmethod"),
			Map.entry("form", "endform"), Map.entry("function", "endfunction"), Map.entry("module", "endmodule"),
			Map.entry("class", "endclass"), Map.entry("interface", "endinterface"));

	/** The keywords of statements that continue a block, with the keyword of the block. */
	private static final Map<String, String> CONTINUATIONS = Map.of("elseif", "if", "else", "if", "when", "case",
			"catch", "try", "cleanup", "try");

	/** The words that make a CLASS or INTERFACE statement a declaration without body. */
	private static final Set<String> DECLARATION_WORDS = Set.of("deferred", "load", "local");

	/** The assignment operators. */
	private static final Set<ETokenType> ASSIGNMENT_OPERATORS = Set.of(ETokenType.EQ, ETokenType.ASSIGNMENT,
			ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ);

	/** The tokens without comments; the entities refer to these. */
	private final UnmodifiableList<IToken> tokens;

	/** The index of the next token to parse. */
	private int position;

	/** Whether the statement last parsed at the current nesting level is continued by the one at the position. */
	private boolean continuedAtPosition;

	/** Constructor. */
	public AbapShallowParser(List<IToken> allTokens) {
		// Drops comments first, so a comment between two words never becomes a statement's second
		// token. All entity indices refer to this filtered list, not to the given tokens.
		tokens = CollectionUtils.asUnmodifiable(CollectionUtils.filter(allTokens,
				token -> token.getType().getTokenClass() != ETokenClass.COMMENT));
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		// There are no stop keywords at the top level, so a stray END... statement there becomes a
		// plain statement instead of ending the parse.
		return parseStatements(Set.of());
	}

	/** Parses statements from the position up to the end or a statement whose keyword is one of the given ones. */
	private List<ShallowEntity> parseStatements(Set<String> stopKeywords) {
		List<ShallowEntity> entities = new ArrayList<>();
		boolean continuing = false;
		// A branch that was just continued, such as an IF followed by ELSE, lets the next
		// statement through even if its keyword is a stop keyword here. Without this, the ELSE of
		// an IF nested in another IF's body would end the outer body instead of becoming the inner
		// IF's sibling.
		while (position < tokens.size() && (continuing || !stopKeywords.contains(keywordAt(position)))) {
			// Resets the flag before each statement, because nested parses overwrite it and a
			// plain statement must leave it false.
			continuedAtPosition = false;
			entities.add(parseStatement(stopKeywords));
			continuing = continuedAtPosition;
		}
		return entities;
	}

	/** Parses the statement at the position, with the statements of its block if it opens or continues one. */
	private ShallowEntity parseStatement(Set<String> stopKeywords) {
		int start = position;
		String keyword = keywordAt(start);
		skipStatement();
		// Parses a continuation as its block, e.g. ELSE as IF, so it stops at the same END...
		// statement and at further branches.
		String block = CONTINUATIONS.getOrDefault(keyword, keyword);
		// Statements such as CLASS c DEFINITION DEFERRED have no body and must not read on to an
		// ENDCLASS.
		if (!BLOCK_ENDS.containsKey(block) || isDeclaration(block, start)) {
			return simpleStatement(start, keyword);
		}
		// Keeps the enclosing stop keywords, so a block missing its END... stops at the enclosing
		// block's end and leaves it to that level. For example, an IF without ENDIF inside a
		// METHOD ends at ENDMETHOD.
		Set<String> innerStopKeywords = new HashSet<>(stopKeywords);
		innerStopKeywords.add(BLOCK_ENDS.get(block));
		// Adds this block's branch keywords: ELSEIF and ELSE for IF, WHEN for CASE, and CATCH and
		// CLEANUP for TRY.
		CONTINUATIONS.forEach((continuation, continuedBlock) -> {
			if (continuedBlock.equals(block)) {
				innerStopKeywords.add(continuation);
			}
		});
		List<ShallowEntity> children = parseStatements(innerStopKeywords);
		String next = keywordAt(position);
		// The keyword after the body counts as a branch only if it continues this same block; an
		// ELSE after a CASE body does not.
		boolean continued = block.equals(CONTINUATIONS.get(next));
		continuedAtPosition = continued;
		// Without a branch or the matching END..., the body ended at an enclosing stop keyword or
		// at the end of the tokens. The entity is then incomplete, and that statement is left for
		// the enclosing level.
		boolean completed = continued || BLOCK_ENDS.get(block).equals(next);
		if (completed && !continued) {
			// Consumes only the END... statement; a branch statement stays at the position and is
			// parsed as the next sibling.
			skipStatement();
		}
		return switch (block) {
		case "class" -> new ShallowEntity(EShallowEntityType.TYPE,
				containsWord(start, "implementation") ? "class implementation" : "class definition", nameAfter(start),
				tokens, start, position, children, completed, false);
		case "interface" -> new ShallowEntity(EShallowEntityType.TYPE, "interface", nameAfter(start), tokens, start,
				position, children, completed, false);
		case "method", "form", "function", "module" -> new ShallowEntity(EShallowEntityType.METHOD,
				block.equals("method") ? "method implementation" : block, nameAfter(start), tokens, start, position,
				children, completed, false);
		// The name keeps the token's original case, while the subtype is the lower-case keyword.
		default -> new ShallowEntity(EShallowEntityType.STATEMENT, keyword, tokens.get(start).getText(), tokens,
				start, position, children, completed, continued);
		};
	}

	/** Creates the entity of the statement without block from the given index to the position. */
	private ShallowEntity simpleStatement(int start, String keyword) {
		EShallowEntityType type = EShallowEntityType.STATEMENT;
		String subtype = keyword;
		String name = tokens.get(start).getText();
		ETokenType second = typeAt(start + 1);
		if (keyword.equals("methods") || keyword.equals("class-methods")) {
			type = EShallowEntityType.METHOD;
			subtype = "method declaration";
			name = nameAfter(start);
		} else if ((second != null && ASSIGNMENT_OPERATORS.contains(second)) || (second == ETokenType.LPAREN
				&& (keyword.equals("data") || keyword.equals("final")))) {
			subtype = "assignment";
		} else if (second == ETokenType.ARROW || second == ETokenType.EQGT || second == ETokenType.LPAREN) {
			subtype = "method call";
		} else if (keyword.isEmpty()) {
			subtype = "empty statement";
		}
		return new ShallowEntity(type, subtype, name, tokens, start, position, List.of(),
				typeAt(position - 1) == ETokenType.DOT, false);
	}

	/** Returns whether the CLASS or INTERFACE statement from the given index to the position has no body. */
	private boolean isDeclaration(String block, int start) {
		if (!block.equals("class") && !block.equals("interface")) {
			return false;
		}
		// Any matching word counts, e.g. LOCAL in CLASS c DEFINITION LOCAL FRIENDS d.
		for (int i = start; i < position; i++) {
			if (DECLARATION_WORDS.contains(keywordAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the statement from the given index to the position contains the word (case-insensitive). */
	private boolean containsWord(int start, String word) {
		for (int i = start; i < position; i++) {
			if (keywordAt(i).equals(word)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the name after the keyword at the given index (skipping a chain colon), with an interface component
	 * ("if_a~m") as one name; null if there is none.
	 */
	private String nameAfter(int keyword) {
		int index = keyword + 1;
		// Skips the colon of a chain, so METHODS: m1, m2 yields m1.
		if (typeAt(index) == ETokenType.COLON) {
			index++;
		}
		// Returns null for a statement that ends right after the keyword.
		if (index >= position || typeAt(index) == ETokenType.DOT) {
			return null;
		}
		String name = tokens.get(index).getText();
		// Joins if_a, ~ and m into if_a~m only if the component token still belongs to this
		// statement.
		if (typeAt(index + 1) == ETokenType.TILDE && index + 2 < position) {
			name += "~" + tokens.get(index + 2).getText();
		}
		return name;
	}

	/** Moves the position past the next dot (or to the end). */
	private void skipStatement() {
		// The post-increment also consumes the dot, so the position ends just after it.
		while (position < tokens.size() && tokens.get(position++).getType() != ETokenType.DOT) {
			// skips the tokens of the statement
		}
	}

	/** Returns the lower-case text of the token at the index, "" for a dot or beyond the tokens. */
	private String keywordAt(int index) {
		// Returning "" for a dot or the end keeps both out of the keyword maps, so the end of the
		// tokens is never taken as a branch or END... statement.
		if (index >= tokens.size() || tokens.get(index).getType() == ETokenType.DOT) {
			return "";
		}
		return tokens.get(index).getText().toLowerCase(Locale.ROOT);
	}

	/** Returns the type of the token at the index, or null beyond the tokens. */
	private ETokenType typeAt(int index) {
		if (index < tokens.size()) {
			return tokens.get(index).getType();
		}
		return null;
	}
}
