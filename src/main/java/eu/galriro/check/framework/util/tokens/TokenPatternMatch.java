package eu.galriro.check.framework.util.tokens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import eu.galriro.check.framework.scanner.IToken;

/**
 * The result of a successful match of a {@link TokenPattern}: the captures of its match groups, by group index. A
 * group index may be captured several times (e.g. inside a repetition); the captures keep the order in which they
 * were matched. Token indices refer to the token list the pattern was matched on.
 */
public class TokenPatternMatch {

	/** The captures per group index. */
	private final Map<Integer, List<MatchGroupElement>> groups = new TreeMap<>();

	/** Adds a capture for the given group index. */
	void addGroupElement(int groupIndex, MatchGroupElement element) {
		// TreeMap keeps group indices in ascending order. addAll therefore copies the other match
		// group by group in that order, and within a group in capture order.
		groups.computeIfAbsent(groupIndex, index -> new ArrayList<>()).add(element);
	}

	/** Adds all captures of the other match after the captures of this match. */
	void addAll(TokenPatternMatch other) {
		// The other match's captures go after the existing ones of the same group. The other match
		// itself is only read.
		other.groups.forEach((index, elements) -> elements.forEach(element -> addGroupElement(index, element)));
	}

	/** Returns whether the group with the given index has been captured at least once. */
	public boolean hasGroup(int groupIndex) {
		// A key is created only together with its first capture, so a true result means
		// getMatchGroup returns a non-empty list.
		return groups.containsKey(groupIndex);
	}

	/** Returns the captures of the given group; empty if the group was not captured. */
	public List<MatchGroupElement> getMatchGroup(int groupIndex) {
		// A group never captured gives an empty list, never null. The view cannot be used to add
		// captures.
		return Collections.unmodifiableList(groups.getOrDefault(groupIndex, List.of()));
	}

	/** Returns the tokens of all captures of the given group, in match order. */
	public List<IToken> groupTokens(int groupIndex) {
		return getMatchGroup(groupIndex).stream().flatMap(element -> element.getTokens().stream()).toList();
	}

	/** Returns the indices (in the matched token list) of the tokens of all captures of the given group. */
	public List<Integer> groupIndices(int groupIndex) {
		return getMatchGroup(groupIndex).stream().flatMap(element -> element.getIndices().stream()).toList();
	}

	/** Returns the texts of the tokens of all captures of the given group. */
	public List<String> groupTexts(int groupIndex) {
		return groupTokens(groupIndex).stream().map(IToken::getText).toList();
	}

	/** Returns the texts of the tokens of all captures of the given group, joined without separator. */
	public String groupString(int groupIndex) {
		// Texts are concatenated as they are, so tokens "foo" and "bar" give "foobar". Whitespace
		// between the tokens is not restored.
		return groupTokens(groupIndex).stream().map(IToken::getText).collect(Collectors.joining());
	}
}
