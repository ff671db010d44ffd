package eu.galriro.check.framework.util.tokens;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import eu.galriro.check.framework.scanner.IToken;

/**
 * One capture of a match group: the consecutive tokens one occurrence of a grouped pattern element matched. A group
 * inside a repetition has one element per repetition; an element that matched nothing has no tokens.
 */
public class MatchGroupElement {

	/** The tokens the match ran on. */
	private final List<IToken> allTokens;

	/** Index of the first captured token in {@link #allTokens}. */
	private final int start;

	/** Index after the last captured token in {@link #allTokens}. */
	private final int end;

	/** Constructor. */
	MatchGroupElement(List<IToken> allTokens, int start, int end) {
		// The indices refer to the whole list the match ran on. start equal to end is an empty
		// capture.
		this.allTokens = allTokens;
		this.start = start;
		this.end = end;
	}

	/** Returns the captured tokens. */
	public List<IToken> getTokens() {
		// List.copyOf returns an unmodifiable snapshot, so callers cannot change the match's token
		// list through it.
		return List.copyOf(allTokens.subList(start, end));
	}

	/** Returns the texts of the captured tokens, joined without separator. */
	public String concatTokenTexts() {
		return getTokens().stream().map(IToken::getText).collect(Collectors.joining());
	}

	/** Returns the indices of the captured tokens in the token list the match ran on. */
	List<Integer> getIndices() {
		// The range is half-open: start 2, end 5 gives [2, 3, 4].
		return IntStream.range(start, end).boxed().toList();
	}
}
