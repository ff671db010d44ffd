package eu.galriro.check.framework.util.cs;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Helpers for checks of C#. */
public final class CsCheckUtils {

	/** Name of the entry point method of a program. */
	private static final String MAIN_METHOD_NAME = "Main";

	/** Arity recorded for method references, whose number of arguments is unknown. */
	private static final int UNKNOWN_ARITY = -1;

	/** Token types after which a (qualified) method name can stand as a value, i.e. as a method group. */
	private static final Set<ETokenType> METHOD_REFERENCE_PREDECESSORS = EnumSet.of(ETokenType.EQ, ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.LPAREN, ETokenType.COMMA, ETokenType.ARROW, ETokenType.RETURN,
			ETokenType.QUESTION, ETokenType.COLON, ETokenType.DOUBLE_QUESTION);

	/** Token types that can end a method group used as a value. */
	private static final Set<ETokenType> METHOD_REFERENCE_SUCCESSORS = EnumSet.of(ETokenType.RPAREN,
			ETokenType.COMMA, ETokenType.SEMICOLON, ETokenType.COLON, ETokenType.RBRACE);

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
			// Only literals starting with "$" or "@$" are inspected.
			if (token.getType() != ETokenType.STRING_LITERAL || !(text.startsWith("$") || text.startsWith("@$"))) {
				continue;
			}
			for (String hole : getInterpolationHoles(text)) {
				// Whitespace is removed first, and the use must be bounded by non-word characters.
				// "e.StackTrace" matches "{ e . StackTrace }" or "{e.StackTrace:N}", but not
				// "{ne.StackTrace}" or "{e.StackTraceText}".
				if (hole.replaceAll("\\s", "").matches("(.*\\W)?" + Pattern.quote(variableUse)
						+ "(\\W.*)?")) {
					uses.add(token);
					// A literal is reported once, however many of its holes match.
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
			// "{{" outside a hole is an escaped brace and skipped; a lone "}" outside a hole is
			// ignored. $"a {{b}} {x}" yields only "x".
			if (depth == 0 && c == '{' && i + 1 < literal.length() && literal.charAt(i + 1) == '{') {
				i++;
			} else if (c == '{') {
				// The outermost braces are not part of the hole; nested ones, as in "{new { A = 1
				// }}", are kept.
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

	/** Returns whether the entity is a program entry point: a static method named "Main". */
	public static boolean isMainMethod(ShallowEntity entity) {
		// Only the name and a "static" anywhere in the start tokens are checked, not return type
		// or parameters.
		return entity.getType() == EShallowEntityType.METHOD && MAIN_METHOD_NAME.equals(entity.getName())
				&& TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.STATIC);
	}

	/**
	 * Returns the interpolation holes of the interpolated string literals among the tokens, each with its enclosing
	 * braces, e.g. "{Format(x)}" for $"Value: {Format(x)}".
	 */
	public static List<String> extractInterpolatedCalls(List<IToken> tokens) {
		List<String> calls = new ArrayList<>();
		for (IToken token : tokens) {
			String text = token.getText();
			if (token.getType() == ETokenType.STRING_LITERAL && (text.startsWith("$") || text.startsWith("@$"))) {
				// Blank holes are dropped. The braces are added back so the scanned tokens start
				// with "{" and end with "}".
				getInterpolationHoles(text).stream().filter(hole -> !hole.isBlank())
						.forEach(hole -> calls.add("{" + hole + "}"));
			}
		}
		return calls;
	}

	/**
	 * Scans each interpolation hole (as returned by {@link #extractInterpolatedCalls(List)}) into C# tokens; each token
	 * list starts with the opening and ends with the closing brace.
	 */
	public static List<List<IToken>> tokenizeInterpolatedCalls(List<String> interpolatedCalls) {
		return interpolatedCalls.stream().map(call -> ScannerUtils.getTokens(call, ELanguage.CS, call)).toList();
	}

	/**
	 * Returns the names of the methods referenced as method groups (not called) in the tokens, e.g. Handle in
	 * "x.Click += Handle;", "list.ForEach(Print)" or "nameof(Create)", with their number of arguments, which is
	 * unknown (-1) for a reference. A qualified reference ("Helper.Convert") yields its last name.
	 */
	public static SetMap<String, Integer> retrieveMethodReferences(List<IToken> tokens) {
		SetMap<String, Integer> references = new SetMap<>();
		// A candidate needs a successor token, so the last token is never a reference.
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.IDENTIFIER
					|| !METHOD_REFERENCE_SUCCESSORS.contains(tokens.get(i + 1).getType())) {
				continue;
			}
			int start = i;
			// Walks back over "A.B." or "this." qualifiers to find the token before the whole
			// qualified name.
			while (start >= 2 && tokens.get(start - 1).getType() == ETokenType.DOT
					&& (tokens.get(start - 2).getType() == ETokenType.IDENTIFIER
							|| tokens.get(start - 2).getType() == ETokenType.THIS)) {
				start -= 2;
			}
			// A name at the very start has no predecessor and is skipped. Any identifier in such a
			// position is recorded, e.g. b in "F(a, b)".
			if (start > 0 && METHOD_REFERENCE_PREDECESSORS.contains(tokens.get(start - 1).getType())) {
				// The key is the last name of the qualified reference.
				references.add(tokens.get(i).getText(), UNKNOWN_ARITY);
			}
		}
		return references;
	}
}
