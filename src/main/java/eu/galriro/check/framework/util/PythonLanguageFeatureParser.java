package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Language features of Python. */
public class PythonLanguageFeatureParser extends LanguageFeatureParser {

	/** The names of the built-in functions, types and constants of Python 3. */
	private static final Set<String> BUILT_IN_NAMES = Set.of("abs", "aiter", "all", "anext", "any", "ascii", "bin",
			"bool", "breakpoint", "bytearray", "bytes", "callable", "chr", "classmethod", "compile", "complex",
			"delattr", "dict", "dir", "divmod", "enumerate", "eval", "exec", "filter", "float", "format", "frozenset",
			"getattr", "globals", "hasattr", "hash", "help", "hex", "id", "input", "int", "isinstance", "issubclass",
			"iter", "len", "list", "locals", "map", "max", "memoryview", "min", "next", "object", "oct", "open", "ord",
			"pow", "print", "property", "range", "repr", "reversed", "round", "set", "setattr", "slice", "sorted",
			"staticmethod", "str", "sum", "super", "tuple", "type", "vars", "zip", "__import__", "True", "False",
			"None", "NotImplemented", "Ellipsis", "__debug__");

	/** Returns whether the name is a built-in function, type or constant. */
	public boolean isBuiltInName(String name) {
		// The lookup is case-sensitive: "none" is not a built-in name.
		return BUILT_IN_NAMES.contains(name);
	}

	/**
	 * Returns the name tokens of the variables the entity's start tokens declare: the parameters of a function, the
	 * targets of an assignment (not attributes or subscripts) or of an assignment expression (":="), the loop
	 * variables of a for statement, the names bound by "as" in with and except statements and the names of global
	 * and nonlocal statements.
	 */
	public List<IToken> getDeclaredVariableNames(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		List<IToken> names = new ArrayList<>();
		// For functions only the parameters count.
		if (entity.getType() == EShallowEntityType.METHOD) {
			addParameterNames(tokens, names);
			return names;
		}
		// Class headers declare no variables. The empty check also guards the first-token access
		// below.
		if (entity.getType() == EShallowEntityType.TYPE || tokens.isEmpty()) {
			return names;
		}
		// "async for" and "async with" are handled like "for" and "with".
		int first = tokens.getFirst().getType() == ETokenType.ASYNC ? 1 : 0;
		// Math.min guards a header consisting of "async" alone.
		ETokenType firstType = tokens.get(Math.min(first, tokens.size() - 1)).getType();
		if (firstType == ETokenType.FOR) {
			// The loop targets end at the first "in" outside brackets, or at the end if there is
			// none.
			addTargetNames(tokens.subList(first + 1, indexAtDepthZero(tokens, first + 1, ETokenType.IN)), names);
		} else if (firstType == ETokenType.WITH || firstType == ETokenType.EXCEPT) {
			addNamesBoundByAs(tokens, names);
		} else if (firstType == ETokenType.GLOBAL || firstType == ETokenType.NONLOCAL) {
			tokens.stream().filter(token -> token.getType() == ETokenType.IDENTIFIER).forEach(names::add);
		} else {
			addAssignmentTargetNames(tokens, names);
		}
		// Assignment expressions may appear in any header, e.g. "if (n := len(a)) > 10:", so they
		// are collected in addition to the names above.
		for (int i = 1; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.ASSIGNMENT
					&& tokens.get(i - 1).getType() == ETokenType.IDENTIFIER) {
				names.add(tokens.get(i - 1));
			}
		}
		return names;
	}

	/** Adds the names of the parameters in the first parenthesized list of the function header. */
	private static void addParameterNames(List<IToken> tokens, List<IToken> names) {
		// The first parenthesis outside brackets opens the parameter list. Without one, opening is
		// the size and nothing is added.
		int opening = indexAtDepthZero(tokens, 0, ETokenType.LPAREN);
		int depth = 0;
		boolean expectName = true;
		for (int i = opening + 1; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			depth += bracketDelta(type);
			// The depth counts from inside the list, so its closing parenthesis drops it below
			// zero and ends the scan.
			if (depth < 0) {
				return;
			}
			if (depth == 0 && type == ETokenType.COMMA) {
				expectName = true;
			} else if (depth == 0 && expectName && type == ETokenType.IDENTIFIER) {
				names.add(tokens.get(i));
				expectName = false;
			} else if (type != ETokenType.MULT && type != ETokenType.POWER) {
				expectName = false;
			}
		}
	}

	/** Adds the targets of the (chained) assignment in the tokens; an annotation after a target is skipped. */
	private static void addAssignmentTargetNames(List<IToken> tokens, List<IToken> names) {
		int start = 0;
		// Each "=" outside brackets closes one target, so "a = b = f(x=1)" yields "a" and "b"; the
		// keyword argument's "=" is nested and ignored.
		for (int eq = indexAtDepthZero(tokens, 0, ETokenType.EQ); eq < tokens.size(); eq = indexAtDepthZero(tokens,
				start, ETokenType.EQ)) {
			List<IToken> target = tokens.subList(start, eq);
			// Cutting at the colon drops the annotation: "x: int = 5" yields "x".
			addTargetNames(target.subList(0, indexAtDepthZero(target, 0, ETokenType.COLON)), names);
			start = eq + 1;
		}
		int colon = indexAtDepthZero(tokens, 0, ETokenType.COLON);
		// An annotation without a value ("x: int") has no "=", so its target is taken up to the
		// colon. The identifier check excludes headers like "if x:".
		if (start == 0 && colon < tokens.size() && tokens.getFirst().getType() == ETokenType.IDENTIFIER) {
			addTargetNames(tokens.subList(0, colon), names);
		}
	}

	/** Adds the names bound by "as" (up to the next comma or colon) in with and except statements. */
	private static void addNamesBoundByAs(List<IToken> tokens, List<IToken> names) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.AS) {
				// Each target ends at the next comma or colon outside brackets: "with open(a) as
				// f, open(b) as g:" yields "f" and "g".
				int end = Math.min(indexAtDepthZero(tokens, i + 1, ETokenType.COMMA),
						indexAtDepthZero(tokens, i + 1, ETokenType.COLON));
				addTargetNames(tokens.subList(i + 1, end), names);
			}
		}
	}

	/**
	 * Adds the names of a target list such as "a, (b, *c)": identifiers that are neither accessed attributes nor
	 * followed by an attribute access, a subscript or a call (whose brackets are skipped).
	 */
	private static void addTargetNames(List<IToken> target, List<IToken> names) {
		for (int i = 0; i < target.size(); i++) {
			IToken token = target.get(i);
			boolean next = i + 1 < target.size();
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			// "self.x" and "d[k]" bind no name, so the whole access chain is skipped.
			if (next && isAccess(target.get(i + 1).getType())) {
				i = skipAccesses(target, i + 1) - 1;
			} else if (i == 0 || target.get(i - 1).getType() != ETokenType.DOT) {
				names.add(token);
			}
		}
	}

	/** Returns whether the token type starts an attribute access, subscript or call. */
	private static boolean isAccess(ETokenType type) {
		return type == ETokenType.DOT || type == ETokenType.LBRACK || type == ETokenType.LPAREN;
	}

	/** Returns the index after the chain of attribute accesses, subscripts and calls starting at the index. */
	private static int skipAccesses(List<IToken> tokens, int index) {
		int i = index;
		while (i < tokens.size() && isAccess(tokens.get(i).getType())) {
			if (tokens.get(i).getType() == ETokenType.DOT) {
				// A dot is skipped together with the attribute name after it.
				i += 2;
				continue;
			}
			int depth = 0;
			// A bracket is skipped to its matching closing bracket. Bracket kinds are not told
			// apart.
			do {
				depth += bracketDelta(tokens.get(i).getType());
				i++;
			} while (i < tokens.size() && depth > 0);
		}
		// i += 2 may pass the end after a trailing dot, hence the cap.
		return Math.min(i, tokens.size());
	}

	/** Returns the index of the first token of the type outside brackets at or after the start, else the size. */
	private static int indexAtDepthZero(List<IToken> tokens, int start, ETokenType type) {
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			ETokenType tokenType = tokens.get(i).getType();
			// The type is tested before the depth is updated, so a searched opening bracket is
			// found at depth zero. The size returned when nothing is found serves callers directly
			// as a sublist end.
			if (depth == 0 && tokenType == type) {
				return i;
			}
			depth += bracketDelta(tokenType);
		}
		return tokens.size();
	}

	/** Returns +1 for an opening, -1 for a closing bracket, 0 otherwise. */
	private static int bracketDelta(ETokenType type) {
		return switch (type) {
		case LPAREN, LBRACK, LBRACE -> 1;
		case RPAREN, RBRACK, RBRACE -> -1;
		default -> 0;
		};
	}
}
