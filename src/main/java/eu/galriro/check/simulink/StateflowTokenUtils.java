package eu.galriro.check.simulink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities to detect patterns in a list of tokens that are common in stateflow models.
 */
@Deprecated
public final class StateflowTokenUtils {

	/**
	 * Builds a state name from the provided first-line tokens by concatenating the texts of all
	 * tokens with non-empty text. Returns an empty optional if no such text exists.
	 */
	@Deprecated
	public static Optional<String> extractStateNameFromScriptFirstLine(List<IToken> firstLineTokens) {
		// Null and empty texts are skipped, so tokens "A", "" and "B" give "AB".
		String stateName = firstLineTokens.stream()
				.map(IToken::getText).filter(text -> text != null && !text.isEmpty())
				.collect(Collectors.joining());

		// An empty list, or one where every text is null or empty, yields an empty optional.
		if (stateName.equals("")) {
			return Optional.empty();
		}

		return Optional.of(stateName);
	}

	private StateflowTokenUtils() {
		// Throwing here stops instantiation even through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}
}
