package eu.galriro.check.framework.shallowparser.languages.groovy;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.OptionalSemicolonShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for Groovy (see {@link OptionalSemicolonShallowParserBase} for the entities). Types are "class",
 * "interface", "enum", "trait", "record" and "annotation"; methods and statements may also stand outside types
 * (scripts). Closures ("{ params -> statements }") are "lambda" METHOD entities. Local variables are declared with
 * "def", "var" or modifiers, or by a type (a primitive type or a capitalized name) before the name. An identifier
 * followed by a colon is a "label".
 */
public class GroovyShallowParser extends OptionalSemicolonShallowParserBase {

	/** The keywords that may precede a declaration. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE, ETokenType.STATIC, ETokenType.FINAL, ETokenType.ABSTRACT, ETokenType.NATIVE,
			ETokenType.SYNCHRONIZED, ETokenType.TRANSIENT, ETokenType.VOLATILE, ETokenType.STRICTFP, ETokenType.DEF,
			ETokenType.VAR);

	/** The keywords that are types on their own. */
	private static final Set<ETokenType> PRIMITIVE_TYPES = EnumSet.of(ETokenType.BOOLEAN, ETokenType.BYTE,
			ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE);

	/** The tokens that may appear within the angle brackets of type arguments. */
	private static final Set<ETokenType> TYPE_ARGUMENT_TOKENS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.DOT,
			ETokenType.COMMA, ETokenType.QUESTION, ETokenType.EXTENDS, ETokenType.SUPER, ETokenType.LT, ETokenType.GT,
			ETokenType.LBRACK, ETokenType.RBRACK);

	/** Constructor. */
	public GroovyShallowParser(List<IToken> tokens) {
		super(tokens);
	}

	@Override
	protected Set<ETokenType> getModifiers() {
		// DEF and VAR are treated as modifiers, so "def x = 1" is found as a declaration through
		// the modifier path.
		return MODIFIERS;
	}

	@Override
	protected String typeDeclarationSubtype(int index) {
		if (isAt(index, ETokenType.CLASS, ETokenType.INTERFACE, ETokenType.ENUM)) {
			return textAt(index);
		}
		if (isAt(index, ETokenType.AT_OPERATOR) && isAt(index + 1, ETokenType.INTERFACE)) {
			return "annotation";
		}
		// "trait" and "record" are matched by text and need a following identifier, so they still
		// work as ordinary names elsewhere.
		if ((hasText(index, "trait") || hasText(index, "record")) && isAt(index + 1, ETokenType.IDENTIFIER)) {
			return textAt(index);
		}
		return null;
	}

	@Override
	protected String labelSubtype() {
		// In Groovy, an identifier followed by a colon is a plain label.
		return "label";
	}

	/** A local variable follows modifiers or "def", or a type (primitive or capitalized name). */
	@Override
	protected String localVariableName(int index) {
		int afterModifiers = skipModifiers(index);
		// Any modifier, "def" or "var" included, is enough for a declaration without checking for
		// a type.
		if (afterModifiers > index) {
			return declaredName(afterModifiers);
		}
		int nameIndex = skipType(index);
		// A typed declaration needs "=", "," or a statement end after the name. "String s = x"
		// gives "s", while "Foo bar(1)" is no declaration.
		if (nameIndex > index && isAt(nameIndex, ETokenType.IDENTIFIER)
				&& (isAt(nameIndex + 1, ETokenType.EQ, ETokenType.COMMA) || isStatementEnd(nameIndex + 1))) {
			return textAt(nameIndex);
		}
		return null;
	}

	/** Returns the index after the type (primitive or capitalized qualified name) at the index, or the index. */
	private int skipType(int index) {
		int current = index;
		if (isIn(current, PRIMITIVE_TYPES)) {
			current++;
		} else if (isAt(current, ETokenType.IDENTIFIER) && Character.isUpperCase(textAt(current).charAt(0))) {
			current++;
			while (isAt(current, ETokenType.DOT) && isAt(current + 1, ETokenType.IDENTIFIER)) {
				current += 2;
			}
			if (isAt(current, ETokenType.LT)) {
				int depth = 0;
				do {
					// Any token outside TYPE_ARGUMENT_TOKENS means this is no type, e.g. a
					// comparison, so no type is reported.
					if (!isIn(current, TYPE_ARGUMENT_TOKENS)) {
						return index;
					}
					depth += isAt(current, ETokenType.LT) ? 1 : 0;
					depth -= isAt(current, ETokenType.GT) ? 1 : 0;
					current++;
				} while (depth > 0);
			}
		} else {
			return index;
		}
		// Array dimensions, as in "int[] a", belong to the type.
		while (isAt(current, ETokenType.LBRACK) && isAt(current + 1, ETokenType.RBRACK)) {
			current += 2;
		}
		return current;
	}

	/** Braces within an expression are a closure. */
	@Override
	protected List<ShallowEntity> scanBracesInExpression() {
		// In an expression, every brace group is taken as a closure.
		return List.of(parseLambda(ETokenType.RBRACE, ETokenType.ARROW));
	}
}
