package eu.galriro.check.framework.shallowparser.languages.xtend;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.OptionalSemicolonShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for Xtend (see {@link OptionalSemicolonShallowParserBase} for the entities). Types are "class",
 * "interface", "enum" and "annotation"; methods are declared with "def" or "override", constructors with "new".
 * Lambdas ("[ params | statements ]") are "lambda" METHOD entities, block expressions "block" STATEMENT entities;
 * list and set literals ("#[", "#{") stay within their statement. Local variables are declared with "val" or "var". A
 * type guard in a switch ("String :") is a "case".
 */
public class XtendShallowParser extends OptionalSemicolonShallowParserBase {

	/** The keywords that may precede a declaration. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE, ETokenType.STATIC, ETokenType.FINAL, ETokenType.ABSTRACT, ETokenType.DEF,
			ETokenType.OVERRIDE, ETokenType.EXTENSION, ETokenType.NATIVE, ETokenType.SYNCHRONIZED,
			ETokenType.TRANSIENT, ETokenType.VOLATILE, ETokenType.STRICTFP);

	/** Constructor. */
	public XtendShallowParser(List<IToken> tokens) {
		super(tokens);
	}

	@Override
	protected Set<ETokenType> getModifiers() {
		return MODIFIERS;
	}

	@Override
	protected String typeDeclarationSubtype(int index) {
		if (isAt(index, ETokenType.CLASS, ETokenType.INTERFACE, ETokenType.ENUM)) {
			// The keyword's own text ("class", "interface" or "enum") is the subtype.
			return textAt(index);
		}
		// The word "annotation" counts only when a name follows it. "@interface" is the Java form.
		if ((textAt(index).equals("annotation") && isAt(index + 1, ETokenType.IDENTIFIER))
				|| (isAt(index, ETokenType.AT_OPERATOR) && isAt(index + 1, ETokenType.INTERFACE))) {
			return "annotation";
		}
		return null;
	}

	@Override
	protected String labelSubtype() {
		// A type guard such as "String :" looks like a label, so labels become "case" entities.
		return "case";
	}

	@Override
	protected String localVariableName(int index) {
		// "extension val x = ..." also declares a local; the keyword after EXTENSION decides.
		int keyword = isAt(index, ETokenType.EXTENSION) ? index + 1 : index;
		if (isAt(keyword, ETokenType.VAL, ETokenType.VAR)) {
			return declaredName(keyword + 1);
		}
		return null;
	}

	/** A bracket opens a lambda, unless it is the "#[" of a list literal or an array type's "[]". */
	@Override
	protected List<ShallowEntity> scanBrackets() {
		// "#[" is excluded by its text and "[]" by the next token. The lambda runs up to "]", and
		// "|" separates its parameters from its statements, as in "[ x | x + 1 ]".
		if (is(ETokenType.LBRACK) && textAt(position).equals("[") && !isAt(position + 1, ETokenType.RBRACK)) {
			return List.of(parseLambda(ETokenType.RBRACK, ETokenType.OR));
		}
		return super.scanBrackets();
	}

	/** Braces are a block expression, or the "#{" of a set literal. */
	@Override
	protected List<ShallowEntity> scanBracesInExpression() {
		if (textAt(position).equals("#{")) {
			return scanLiteralBraces();
		}
		int start = position;
		Body body = parseBlock();
		// The start is taken before parseBlock moves past the braces; the entity is named "{".
		return List.of(entity(EShallowEntityType.STATEMENT, "block", "{", start, body.children(), body.completed()));
	}
}
