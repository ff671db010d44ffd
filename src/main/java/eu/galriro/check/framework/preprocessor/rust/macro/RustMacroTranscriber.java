package eu.galriro.check.framework.preprocessor.rust.macro;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * The transcriber of a {@link RustMacroArm}: the tokens that replace a macro invocation, as a sequence of literal
 * tokens, metavariables ("$name") and repetitions ("$( ... ) sep op").
 */
public class RustMacroTranscriber {

	/** The elements, in order. */
	private final UnmodifiableList<TranscriberElement> elements;

	private RustMacroTranscriber(List<TranscriberElement> elements) {
		this.elements = CollectionUtils.asUnmodifiable(elements);
	}

	/** Returns the elements, in order. */
	public UnmodifiableList<TranscriberElement> getElements() {
		return elements;
	}

	/**
	 * Parses the tokens between the delimiters of a transcriber (without comments); returns null if a "$" starts
	 * neither a metavariable nor a well-formed repetition.
	 */
	static RustMacroTranscriber parse(List<IToken> tokens) {
		List<TranscriberElement> elements = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.DOLLAR) {
				// Only the token type is kept, not its text.
				elements.add(new TranscriberElement.LiteralToken(token.getType()));
				i++;
				continue;
			}
			// Null when the "$" is the last token; that case falls through to the final branch and
			// the parse fails.
			IToken next = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
			if (next != null && next.getType() == ETokenType.LPAREN) {
				// A negative result means the "(" after "$" has no matching ")", so the whole
				// transcriber is rejected.
				int close = RustMacroDefinition.findClosingDelimiter(tokens, i + 1);
				if (close < 0) {
					return null;
				}
				// The inner tokens run from after "$(" up to the closing delimiter, exclusive; the
				// recursion handles nested repetitions.
				RustMacroTranscriber inner = parse(tokens.subList(i + 2, close));
				// The operator may follow ")" directly or after one separator token. In "$( $x
				// ),*" the "," is the separator and "*" the operator at close + 2.
				int operator = repetitionOperatorIndex(tokens, close + 1);
				if (inner == null || operator < 0) {
					return null;
				}
				elements.add(new TranscriberElement.Repetition(inner));
				// Parsing resumes after the operator; the separator is not kept as an element.
				i = operator + 1;
			} else if (next != null && (next.getType().isIdentifier() || next.getType().isKeyword())) {
				elements.add(new TranscriberElement.Metavariable(next.getText()));
				i += 2;
			} else {
				return null;
			}
		}
		return new RustMacroTranscriber(elements);
	}

	/**
	 * Returns the index of the repetition operator ("*", "+" or "?") at the index or after one separator token
	 * there, or -1 if there is none.
	 */
	private static int repetitionOperatorIndex(List<IToken> tokens, int index) {
		// Only two tokens are looked at, bounded by the list end. An operator token directly after
		// ")" is always taken as the operator, never as a separator.
		for (int i = index; i < Math.min(index + 2, tokens.size()); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.MULT || type == ETokenType.PLUS || type == ETokenType.QUESTION) {
				return i;
			}
		}
		return -1;
	}

	/** An element of a transcriber. */
	public sealed interface TranscriberElement {

		/** A token that is copied as is, of the given type. */
		record LiteralToken(ETokenType type) implements TranscriberElement {
		}

		/** A metavariable ("$name", without the "$"), replaced by the fragment it matched. */
		record Metavariable(String name) implements TranscriberElement {
		}

		/** A repetition "$( inner ) separator? operator", whose inner transcriber is repeated. */
		record Repetition(RustMacroTranscriber inner) implements TranscriberElement {
		}
	}
}
