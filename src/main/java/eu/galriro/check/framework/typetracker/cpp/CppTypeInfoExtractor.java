package eu.galriro.check.framework.typetracker.cpp;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;

/**
 * Extracts the variables that C/C++ declarations declare: the variables of attributes and local variable statements
 * (all declarators of e.g. {@code static int a = 1, *b;}) and the named parameters of functions. The type name is
 * written as in the code without the variable name, e.g. "const std::vector<Foo>&" or "int*". Function pointer
 * declarators are not recognised.
 */
public class CppTypeInfoExtractor implements ITypeInfoExtractor {

	/** Keywords that are modifiers of a declaration rather than part of its type. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.STATIC, ETokenType.EXTERN,
			ETokenType.INLINE, ETokenType.EXPLICIT);

	/** Identifiers that are modifiers of a declaration rather than part of its type. */
	private static final Set<String> MODIFIER_WORDS = Set.of("virtual", "constexpr", "constinit", "mutable",
			"register", "thread_local", "_Thread_local", "friend");

	/** Words of a type that cannot be the whole type before a variable name. */
	private static final Set<String> QUALIFIER_WORDS = Set.of("const", "volatile", "struct", "class", "enum", "union",
			"typename");

	/** Tokens that open a nesting level within a declaration. */
	private static final Set<ETokenType> OPENING = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE, ETokenType.LT);

	/** Tokens that close a nesting level within a declaration. */
	private static final Set<ETokenType> CLOSING = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.GT);

	/** Tokens that end the name part of a declarator (start of an initializer, array size or bit field). */
	private static final Set<ETokenType> DECLARATOR_ENDS = EnumSet.of(ETokenType.EQ, ETokenType.LBRACE,
			ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.COLON, ETokenType.SEMICOLON);

	/** Type names by alias (e.g. of typedefs) that the base types of declarations are resolved through. */
	private final Map<String, String> typeAliases;

	/** Constructor; the aliases may be null for none. */
	public CppTypeInfoExtractor(@Nullable Map<String, String> typeAliases) {
		// Map.copyOf throws on null keys or values, and it keeps later changes to the caller's map
		// out of this extractor.
		this.typeAliases = typeAliases == null ? Map.of() : Map.copyOf(typeAliases);
	}

	/**
	 * Functions yield one token list per parameter. Only attributes of subtype "attribute" and
	 * statements of subtype "local variable" are read as declarations; every other entity yields
	 * no variables.
	 */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		List<TypedVariable> variables = new ArrayList<>();
		if (entity.getType() == EShallowEntityType.METHOD) {
			for (List<IToken> parameter : LanguageFeatureParser.CPP.getSplitParameterTokens(entity)) {
				variables.addAll(extractDeclarators(parameter, entity));
			}
		} else if (entity.getType() == EShallowEntityType.ATTRIBUTE && "attribute".equals(entity.getSubtype())
				|| entity.getType() == EShallowEntityType.STATEMENT && "local variable".equals(entity.getSubtype())) {
			variables.addAll(extractDeclarators(entity.ownStartTokens(), entity));
		}
		// Aliases are applied after extraction, so parameters, fields and locals are all resolved
		// the same way.
		return variables.stream().map(this::resolveAlias).toList();
	}

	/** Returns the variable with its base type resolved through the aliases. */
	private TypedVariable resolveAlias(TypedVariable variable) {
		String type = variable.getTypeNameWithoutGenericTypeParameter();
		// Only the plain name is looked up, and only its text is replaced inside the written type.
		// If that name is "T" and maps to "int", "const T*" becomes "const int*".
		String baseType = LanguageFeatureParser.CPP.getPlainTypeName(type);
		String resolved = typeAliases.get(baseType);
		if (resolved == null) {
			return variable;
		}
		return new TypedVariable(variable.getVariableName(), type.replace(baseType, resolved),
				variable.getModifiers(), variable.getDeclaringEntity());
	}

	/**
	 * Returns the named variables declared by the tokens of one declaration (e.g. of a parameter or a field), with the
	 * given declaring entity.
	 */
	public static List<TypedVariable> extractDeclarators(List<IToken> tokens, ShallowEntity declaringEntity) {
		List<IToken> modifiers = new ArrayList<>();
		int start = 0;
		// Only leading modifiers are taken off, and they are shared by all declarators of the
		// declaration.
		while (start < tokens.size() && (MODIFIERS.contains(tokens.get(start).getType())
				|| MODIFIER_WORDS.contains(tokens.get(start).getText()))) {
			modifiers.add(tokens.get(start));
			start++;
		}
		List<TypedVariable> variables = new ArrayList<>();
		List<IToken> baseType = null;
		// Commas inside brackets or template arguments do not split, so "std::map<int, int> m" is
		// one declarator.
		for (List<IToken> declarator : splitTopLevel(tokens.subList(start, tokens.size()), ETokenType.COMMA)) {
			List<IToken> head = declaratorHead(declarator);
			// Only the first declarator must show a type; the later ones reuse its base type.
			int nameIndex = nameIndex(head, baseType == null);
			if (nameIndex == -1) {
				// A declarator without a usable name ends the scan, so the declarators after it
				// are not reported.
				break;
			}
			List<IToken> typeTokens = new ArrayList<>(head.subList(0, nameIndex));
			if (baseType == null) {
				// Trailing "*", "&", "&&" and "const" belong to the first declarator only. "int
				// *a, b" types a as "int*" but b as "int".
				int baseEnd = typeTokens.size();
				while (baseEnd > 0 && EnumSet.of(ETokenType.MULT, ETokenType.AND, ETokenType.ANDAND, ETokenType.CONST)
						.contains(typeTokens.get(baseEnd - 1).getType())) {
					baseEnd--;
				}
				baseType = typeTokens.subList(0, baseEnd);
			} else {
				// Later declarators put their own marks after the base type, e.g. "*b" becomes
				// "int*".
				typeTokens.addAll(0, baseType);
			}
			// Each top-level size bracket after the name adds "[]", so "int m[3][4]" is typed
			// "int[][]".
			String arraySuffix = "[]".repeat(arrayDimensions(declarator.subList(nameIndex + 1, declarator.size())));
			variables.add(new TypedVariable(head.get(nameIndex).getText(), typeText(typeTokens) + arraySuffix,
					modifiers, declaringEntity));
		}
		return variables;
	}

	/**
	 * Returns the type of a function parameter as written, without its name, default value and modifiers; empty if
	 * there is none (e.g. for "...").
	 */
	public static Optional<String> getParameterTypeName(List<IToken> parameter) {
		List<IToken> head = declaratorHead(parameter);
		// An unnamed parameter such as "int*" keeps its whole head as the type.
		int nameIndex = nameIndex(head, true);
		List<IToken> typeTokens = head;
		if (nameIndex != -1) {
			typeTokens = head.subList(0, nameIndex);
		}
		// Modifiers are dropped wherever they stand, and a lone "..." leaves nothing, which yields
		// empty.
		typeTokens = typeTokens.stream().filter(token -> !MODIFIERS.contains(token.getType())
				&& !MODIFIER_WORDS.contains(token.getText()) && token.getType() != ETokenType.ELLIPSIS).toList();
		if (typeTokens.isEmpty()) {
			return Optional.empty();
		}
		// The head stops at the first "[", so the brackets follow it directly. After a default
		// value ("= x") none are counted.
		int brackets = arrayDimensions(parameter.subList(head.size(), parameter.size()));
		return Optional.of(typeText(typeTokens) + "[]".repeat(brackets));
	}

	/**
	 * Returns the text of the tokens of a type, with a space only between adjacent words, e.g. "unsigned int*".
	 */
	public static String typeText(List<IToken> tokens) {
		StringBuilder text = new StringBuilder();
		for (IToken token : tokens) {
			// The tokens "unsigned", "int" and "*" become "unsigned int*", while "std", "::" and
			// "vector" stay "std::vector".
			if (!text.isEmpty() && isWordCharacter(text.charAt(text.length() - 1))
					&& isWordCharacter(token.getText().charAt(0))) {
				text.append(' ');
			}
			text.append(token.getText());
		}
		return text.toString();
	}

	/** Returns the number of array size brackets at the start of the tokens following a variable name. */
	private static int arrayDimensions(List<IToken> tokens) {
		int dimensions = 0;
		int nesting = 0;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			// Stops at the first top-level token that is not "[", e.g. an initializer. Brackets
			// nested inside a size count once.
			if (nesting == 0 && type != ETokenType.LBRACK) {
				break;
			}
			if (type == ETokenType.LBRACK) {
				if (nesting == 0) {
					dimensions++;
				}
				nesting++;
			} else if (type == ETokenType.RBRACK) {
				nesting--;
			}
		}
		return dimensions;
	}

	/** Returns whether the character may be part of a word (identifier, keyword or number). */
	private static boolean isWordCharacter(char character) {
		return Character.isLetterOrDigit(character) || character == '_';
	}

	/** Returns the tokens of a declarator up to (excluding) its initializer, array size or bit field. */
	private static List<IToken> declaratorHead(List<IToken> declarator) {
		int nesting = 0;
		for (int i = 0; i < declarator.size(); i++) {
			ETokenType type = declarator.get(i).getType();
			// Only angle brackets are tracked, so the "(" in "std::function<void(int)> f" does not
			// end the head.
			if (nesting == 0 && DECLARATOR_ENDS.contains(type)) {
				return declarator.subList(0, i);
			}
			if (type == ETokenType.LT) {
				nesting++;
			} else if (type == ETokenType.GT) {
				nesting--;
			}
		}
		return declarator;
	}

	/**
	 * Returns the index of the variable name in the head of a declarator, or -1: its last token if that is an
	 * unqualified identifier and (for a first declarator, which holds the type) a type precedes it.
	 */
	private static int nameIndex(List<IToken> head, boolean withType) {
		int last = head.size() - 1;
		// A name after "::" is qualified, as in "int Foo::count", and declares no new variable.
		if (last < 0 || head.get(last).getType() != ETokenType.IDENTIFIER
				|| last > 0 && head.get(last - 1).getType() == ETokenType.SCOPE) {
			return -1;
		}
		if (!withType) {
			return last;
		}
		// Qualifiers and modifiers alone are no type, so "const x" or "struct S" gives -1.
		boolean typed = head.subList(0, last).stream().anyMatch(token -> token.getType() != ETokenType.CONST
				&& token.getType() != ETokenType.VOLATILE && !QUALIFIER_WORDS.contains(token.getText())
				&& !MODIFIERS.contains(token.getType()) && !MODIFIER_WORDS.contains(token.getText()));
		if (typed) {
			return last;
		}
		return -1;
	}

	/** Splits the tokens at the separators that are not nested in brackets. */
	private static List<List<IToken>> splitTopLevel(List<IToken> tokens, ETokenType separator) {
		List<List<IToken>> parts = new ArrayList<>();
		int nesting = 0;
		int start = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			// "<" and ">" count as nesting here too, so commas between template arguments stay
			// within one part.
			if (OPENING.contains(type)) {
				nesting++;
			} else if (CLOSING.contains(type)) {
				nesting--;
			} else if (type == separator && nesting == 0) {
				parts.add(tokens.subList(start, i));
				start = i + 1;
			}
		}
		// The tail after the last separator is always added, so empty input yields one empty part.
		parts.add(tokens.subList(start, tokens.size()));
		return parts;
	}
}
