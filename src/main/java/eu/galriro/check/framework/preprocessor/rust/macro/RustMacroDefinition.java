package eu.galriro.check.framework.preprocessor.rust.macro;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

/**
 * A Rust declarative macro, "macro_rules! name { (matcher) => { transcriber }; ... }" (the body may also be in
 * parentheses or brackets followed by a semicolon), with its arms.
 */
public class RustMacroDefinition {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The arms, in order. */
	private final UnmodifiableList<RustMacroArm> arms;

	private RustMacroDefinition(List<RustMacroArm> arms) {
		this.arms = CollectionUtils.asUnmodifiable(arms);
	}

	/** Returns the arms, in order. */
	public UnmodifiableList<RustMacroArm> getArms() {
		return arms;
	}

	/**
	 * Parses the definition whose "macro_rules" token is at the index of the tokens (comments are ignored). Returns
	 * null (and logs at debug level, naming the file of the given uniform path) if no definition can be parsed there.
	 */
	public static RustMacroDefinition parse(List<IToken> tokens, int index, String uniformPath) {
		// Comments are dropped first, so all indices used while parsing count code tokens only,
		// and index 0 is the "macro_rules" token.
		List<IToken> code = tokens.subList(index, tokens.size()).stream()
				.filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList();
		List<RustMacroArm> arms = parseArms(code);
		if (arms == null) {
			// The line is taken from the unfiltered list and shown 1-based.
			LOGGER.debug("Cannot parse the macro definition in line {} of {}", tokens.get(index).getLineNumber() + 1,
					uniformPath);
			return null;
		}
		return new RustMacroDefinition(arms);
	}

	/** Parses the arms of the definition at the start of the code tokens, or returns null if it is malformed. */
	private static List<RustMacroArm> parseArms(List<IToken> code) {
		// Expected layout: 0 is macro_rules, 1 is '!', 2 is the name, and 3 opens the body.
		if (code.size() < 4 || code.get(1).getType() != ETokenType.NOT || !code.get(2).getType().isIdentifier()) {
			return null;
		}
		int bodyEnd = findClosingDelimiter(code, 3);
		if (bodyEnd < 0) {
			return null;
		}
		List<RustMacroArm> arms = new ArrayList<>();
		// Index 4 is the first token inside the body delimiters.
		int i = 4;
		while (i < bodyEnd) {
			int matcherEnd = findClosingDelimiter(code, i);
			// There must be room for "=>" and an opening delimiter before the body ends. For
			// example, a matcher closing at 7 needs "=>" at 8 and the transcriber opening at 9.
			if (matcherEnd < 0 || matcherEnd + 2 >= bodyEnd || code.get(matcherEnd + 1).getType() != ETokenType.EQGT) {
				return null;
			}
			int transcriberEnd = findClosingDelimiter(code, matcherEnd + 2);
			if (transcriberEnd < 0 || transcriberEnd >= bodyEnd) {
				return null;
			}
			// The transcriber is parsed without its own delimiters: from the token after the
			// opener up to, but excluding, the closer.
			RustMacroTranscriber transcriber = RustMacroTranscriber.parse(code.subList(matcherEnd + 3, transcriberEnd));
			if (transcriber == null) {
				return null;
			}
			arms.add(new RustMacroArm(transcriber));
			i = transcriberEnd + 1;
			// Arms must be separated by semicolons, but a semicolon after the last arm is
			// optional.
			if (i < bodyEnd && code.get(i).getType() != ETokenType.SEMICOLON) {
				return null;
			}
			i++;
		}
		// An empty body gives an empty list, not null.
		return arms;
	}

	/**
	 * Returns the index of the delimiter that closes the opening parenthesis, bracket or brace at the index, or -1 if
	 * there is none there or it is not closed (properly).
	 */
	static int findClosingDelimiter(List<IToken> tokens, int index) {
		// The two lists are parallel, so an opener and its closer share the same index.
		List<ETokenType> opening = List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE);
		List<ETokenType> closing = List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE);
		if (index >= tokens.size() || !opening.contains(tokens.get(index).getType())) {
			return -1;
		}
		List<ETokenType> expectedClosing = new ArrayList<>();
		for (int i = index; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (opening.contains(type)) {
				expectedClosing.add(closing.get(opening.indexOf(type)));
			} else if (closing.contains(type)) {
				// The stack cannot be empty here: the first token is an opener, and the method
				// returns as soon as the stack empties. A closer of the wrong kind fails the
				// match.
				if (expectedClosing.removeLast() != type) {
					return -1;
				}
				if (expectedClosing.isEmpty()) {
					return i;
				}
			}
		}
		// The tokens ended while some delimiters were still open.
		return -1;
	}
}
