package eu.galriro.check.framework.util.cpp;

import java.util.List;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Helpers for C/C++ checks. */
public final class CppCheckUtils {

	private CppCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the location of the signature of the function: its own start tokens up to (excluding) its body, the
	 * semicolon of a declaration or the member initializers of a constructor.
	 */
	public static TextRegionLocation extractSignatureLocationFrom(String uniformPath, ShallowEntity function) {
		List<IToken> tokens = function.ownStartTokens();
		int end = 0;
		int nesting = 0;
		while (end < tokens.size()) {
			ETokenType type = tokens.get(end).getType();
			// "{", ";" or ":" inside parentheses or brackets, such as in parameter defaults, does
			// not end the signature.
			if (nesting == 0 && (type == ETokenType.LBRACE || type == ETokenType.SEMICOLON
					|| type == ETokenType.COLON)) {
				break;
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				nesting++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK) {
				nesting--;
			}
			end++;
		}
		// If the very first token already ends the signature, the whole entity is used as
		// location.
		if (end == 0) {
			return new TextRegionLocation(uniformPath, function.getStartOffset(), function.getEndOffset(),
					function.getStartLine(), function.getEndLine());
		}
		IToken first = tokens.getFirst();
		IToken last = tokens.get(end - 1);
		// Token line numbers are shifted by one to the line numbering the location takes from the
		// entity in the fallback above.
		return new TextRegionLocation(uniformPath, first.getOffset(), last.getEndOffset(), first.getLineNumber() + 1,
				last.getLineNumber() + 1);
	}
}
