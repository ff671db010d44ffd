package eu.galriro.check.framework.util.cs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/** Helpers for checks of C#. */
public final class CsCheckUtils {

	private CsCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the interpolated string literals (starting with "$" or "@$") among the tokens whose interpolation holes
	 * (the parts in single braces) use the given variable or member access, e.g. "e.StackTrace"; whitespace is
	 * ignored.
	 */
	public static List<IToken> checkForVariableUseInStringInterpolation(List<IToken> tokens, String variableUse) {
		List<IToken> uses = new ArrayList<>();
		for (IToken token : tokens) {
			String text = token.getText();
			if (token.getType() != ETokenType.STRING_LITERAL || !(text.startsWith("$") || text.startsWith("@$"))) {
				continue;
			}
			for (String hole : getInterpolationHoles(text)) {
				if (hole.replaceAll("\\s", "").matches("(.*\\W)?" + Pattern.quote(variableUse)
						+ "(\\W.*)?")) {
					uses.add(token);
					break;
				}
			}
		}
		return uses;
	}

	/** Returns the contents of the interpolation holes of the literal; doubled braces are escaped braces. */
	private static List<String> getInterpolationHoles(String literal) {
		List<String> holes = new ArrayList<>();
		int depth = 0;
		StringBuilder hole = new StringBuilder();
		for (int i = 0; i < literal.length(); i++) {
			char c = literal.charAt(i);
			if (depth == 0 && c == '{' && i + 1 < literal.length() && literal.charAt(i + 1) == '{') {
				i++;
			} else if (c == '{') {
				if (depth++ > 0) {
					hole.append(c);
				}
			} else if (c == '}' && depth > 0) {
				if (--depth == 0) {
					holes.add(hole.toString());
					hole.setLength(0);
				} else {
					hole.append(c);
				}
			} else if (depth > 0) {
				hole.append(c);
			}
		}
		return holes;
	}
}
