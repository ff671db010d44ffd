package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.cpp.CppTypeInfoExtractor;

/**
 * Language features of C and C++, read from the entities of the C-family shallow parser. Keywords without a token
 * type of their own (e.g. virtual, constexpr, template) are identifiers there.
 */
public class CppLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** A C/C++ identifier. */
	private static final String VALID_IDENTIFIER_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*";

	/** Identifiers that start an attribute with a parenthesized argument. */
	private static final Set<String> ATTRIBUTE_WORDS = Set.of("__attribute__", "__attribute", "__declspec", "alignas",
			"_Alignas");

	/** Keywords that may precede the return type of a function or the type of a variable. */
	private static final Set<ETokenType> DECLARATION_MODIFIERS = EnumSet.of(ETokenType.STATIC, ETokenType.EXTERN,
			ETokenType.INLINE, ETokenType.EXPLICIT);

	/** Identifiers that may precede the return type of a function or the type of a variable. */
	private static final Set<String> DECLARATION_MODIFIER_WORDS = Set.of("virtual", "constexpr", "consteval",
			"constinit", "mutable", "register", "thread_local", "_Thread_local", "_Noreturn", "__inline",
			"__inline__", "__forceinline", "friend");

	/** Words of a type that are no part of its plain name. */
	private static final Set<String> TYPE_QUALIFIER_WORDS = Set.of("const", "volatile", "struct", "class", "enum",
			"union", "typename");

	/** Identifiers that make a function inline. */
	private static final Set<String> INLINE_WORDS = Set.of("__inline", "__inline__", "__forceinline");

	/** Access labels of class bodies. */
	private static final Set<String> ACCESS_LABELS = Set.of("public", "protected", "private");

	/** Returns the regular expression of an identifier. */
	public String getValidIdentifierPattern() {
		return VALID_IDENTIFIER_PATTERN;
	}

	/**
	 * Returns the tokens of each parameter of the function (or lambda), split at the commas of the parameter list.
	 * Empty for "()" and "(void)".
	 */
	public List<List<IToken>> getSplitParameterTokens(ShallowEntity function) {
		List<IToken> tokens = function.ownStartTokens();
		List<List<IToken>> parameters = new ArrayList<>();
		int open = getParameterListStart(tokens);
		if (open == -1) {
			return parameters;
		}
		// If the list is unclosed, closingIndex gives the last index, which is then excluded from
		// the parameters.
		int close = closingIndex(tokens, open);
		List<IToken> current = new ArrayList<>();
		int nesting = 0;
		for (IToken token : tokens.subList(open + 1, close)) {
			ETokenType type = token.getType();
			// Only top-level commas split: "std::map<int, int> m, int n" gives two parameters.
			if (type == ETokenType.COMMA && nesting == 0) {
				parameters.add(current);
				current = new ArrayList<>();
				continue;
			}
			if (EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE, ETokenType.LT).contains(type)) {
				nesting++;
			} else if (EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.GT)
					.contains(type)) {
				nesting--;
			}
			current.add(token);
		}
		// "()" leaves current empty. "(void)" is dropped only when VOID is the sole token of the
		// only parameter.
		if (!current.isEmpty() && !(parameters.isEmpty() && current.size() == 1
				&& current.getFirst().getType() == ETokenType.VOID)) {
			parameters.add(current);
		}
		return parameters;
	}

	/**
	 * Returns the type of each parameter of the function as written (without name and default value), empty where
	 * it cannot be determined (e.g. for "...").
	 */
	public List<Optional<String>> getParameterTypeNames(ShallowEntity function) {
		// One entry per parameter, in order.
		return getSplitParameterTokens(function).stream().map(CppTypeInfoExtractor::getParameterTypeName).toList();
	}

	/**
	 * Returns the return type of the function as written (without modifiers, template prefix and qualification of
	 * the name), or null if it has none (constructors, destructors, lambdas).
	 */
	public String getReturnType(ShallowEntity function) {
		List<IToken> tokens = function.ownStartTokens();
		int open = getParameterListStart(tokens);
		if (open == -1) {
			return null;
		}
		int nameStart = open - 1;
		if (function.getName() == null) {
			return null;
		}
		// An operator function's name starts at "operator", e.g. "bool operator==(" gives "bool".
		int operatorIndex = indexOfIdentifier(tokens, "operator", open);
		if (operatorIndex != -1) {
			nameStart = operatorIndex;
		} else if (nameStart > 0 && tokens.get(nameStart - 1).getType() == ETokenType.COMP) {
			nameStart--;
		}
		// Walks back over the qualification, e.g. "int Foo<T>::bar(": from "bar" to ">" to "Foo",
		// leaving "int". An unmatched ">" stops at index 0. nameStart > 1 keeps nameStart - 2 in
		// range.
		while (nameStart > 1 && tokens.get(nameStart - 1).getType() == ETokenType.SCOPE) {
			nameStart -= 2;
			if (tokens.get(nameStart).getType() == ETokenType.GT) {
				nameStart = Math.max(0, TokenStreamUtils.findMatchingOpeningToken(tokens, nameStart - 1,
						ETokenType.LT, ETokenType.GT) - 1);
			}
		}
		int typeStart = skipDeclarationPrefix(tokens, 0, nameStart);
		// Constructors have nothing between the prefix and the name, e.g. "explicit Foo(".
		if (typeStart >= nameStart) {
			return null;
		}
		return CppTypeInfoExtractor.typeText(tokens.subList(typeStart, nameStart));
	}

	/**
	 * Returns the names of the types used as template arguments in the tokens, e.g. "std::string" and "Foo" for
	 * {@code std::map<std::string, Foo*> m;}. The list may be modified.
	 */
	public List<String> getGenericTypeNames(List<IToken> tokens) {
		List<String> names = new ArrayList<>();
		// Starts at 1 because a "<" only opens template arguments after an identifier.
		for (int i = 1; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.LT || tokens.get(i - 1).getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			int close = TokenStreamUtils.findMatchingClosingToken(tokens, i + 1, ETokenType.LT, ETokenType.GT);
			if (close == -1) {
				continue;
			}
			StringBuilder name = new StringBuilder();
			// The closing ">" is included so the last name is flushed. Nested "<" are handled in
			// this pass because i then jumps past the close.
			for (IToken token : tokens.subList(i + 1, close + 1)) {
				if (token.getType() == ETokenType.IDENTIFIER && !TYPE_QUALIFIER_WORDS.contains(token.getText())
						|| token.getType() == ETokenType.SCOPE) {
					name.append(token.getText());
				} else if (!name.isEmpty()) {
					names.add(name.toString());
					name.setLength(0);
				}
			}
			i = close;
		}
		return names;
	}

	/**
	 * Returns the plain name of a type: without template arguments, qualifiers (const, volatile, struct, ...), pointer
	 * and reference declarators and array brackets, e.g. "std::string" for "const std::string &".
	 */
	public String getPlainTypeName(String typeName) {
		StringBuilder plain = new StringBuilder();
		int nesting = 0;
		// Splits before and after each of < > * & [ ] and whitespace, so each becomes its own
		// part. "::" stays inside a name part.
		for (String part : typeName.split("(?<=[<>*&\\[\\]\\s])|(?=[<>*&\\[\\]\\s])")) {
			if (part.equals("<")) {
				nesting++;
			} else if (part.equals(">")) {
				nesting--;
			} else if (nesting == 0 && !part.isBlank() && !TYPE_QUALIFIER_WORDS.contains(part)
					&& !"*&[]".contains(part)) {
				// Adjacent words are joined by one space, e.g. "unsigned  long *" gives "unsigned
				// long".
				if (!plain.isEmpty() && Character.isJavaIdentifierPart(part.charAt(0))
						&& Character.isJavaIdentifierPart(plain.charAt(plain.length() - 1))) {
					plain.append(' ');
				}
				plain.append(part);
			}
		}
		return plain.toString();
	}

	/**
	 * Returns whether the type name (as written, possibly unqualified or partly qualified) denotes the fully qualified
	 * type, directly or through one of the namespaces imported with "using namespace".
	 */
	public boolean matchesFullQualifiedTypeName(String typeName, Set<String> importedNamespaces,
			String fullQualifiedTypeName) {
		String name = removeLeadingScope(typeName);
		String expected = removeLeadingScope(fullQualifiedTypeName);
		if (name.equals(expected)) {
			return true;
		}
		// A name written with a leading "::" is global, so imported namespaces do not apply. E.g.
		// "string" with "std" imported matches "std::string".
		return !typeName.startsWith("::") && importedNamespaces.stream()
				.anyMatch(namespace -> (removeLeadingScope(namespace) + "::" + name).equals(expected));
	}

	/**
	 * Returns the visibility ("public", "protected" or "private") of the member of the type: the last access label
	 * before it, else the default of structs (public) or classes (private).
	 */
	public String getVisibility(ShallowEntity type, ShallowEntity member, boolean isStruct) {
		String visibility = isStruct ? "public" : "private";
		for (ShallowEntity child : type.getChildren()) {
			// Only labels before the member count, and the last one wins.
			if (child == member) {
				break;
			}
			if (child.getType() == EShallowEntityType.META && ACCESS_LABELS.contains(child.getSubtype())) {
				visibility = child.getSubtype();
			}
		}
		return visibility;
	}

	/** Returns whether the function is declared "virtual". */
	public boolean isVirtual(ShallowEntity function) {
		return indexOfIdentifier(function.ownStartTokens(), "virtual", headerEnd(function)) != -1;
	}

	/** Returns whether the function is declared inline. */
	public boolean isInline(ShallowEntity function) {
		// Both the INLINE token and compiler-specific identifiers such as "__forceinline" count.
		List<IToken> header = function.ownStartTokens().subList(0, headerEnd(function));
		return TokenStreamUtils.contains(header, ETokenType.INLINE)
				|| header.stream().anyMatch(token -> INLINE_WORDS.contains(token.getText()));
	}

	/** Returns whether the function is declared "constexpr". */
	public boolean isConstExpr(ShallowEntity function) {
		return indexOfIdentifier(function.ownStartTokens(), "constexpr", headerEnd(function)) != -1;
	}

	/** Returns whether the function is a template (starts with "template"). */
	public boolean isTemplated(ShallowEntity function) {
		List<IToken> tokens = function.ownStartTokens();
		// "template" must be the very first token. A preceding attribute makes this false.
		return !tokens.isEmpty() && tokens.getFirst().getType() == ETokenType.IDENTIFIER
				&& tokens.getFirst().getText().equals("template");
	}

	/** Returns whether the function or constructor is defined as deleted ("= delete") after its parameters. */
	public boolean isCpp11DeletedFunctionOrConstructor(ShallowEntity function) {
		List<IToken> tokens = function.ownStartTokens();
		int open = getParameterListStart(tokens);
		if (open == -1) {
			return false;
		}
		// The search starts after the parameter list, so "=" of default arguments is not mistaken
		// for "= delete".
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, closingIndex(tokens, open), ETokenType.EQ,
				ETokenType.DELETE);
		return index != -1;
	}

	/**
	 * Returns whether the parameters are those of a copy constructor of the class: a (cv-qualified) lvalue reference
	 * to the class, any further parameters having default values.
	 */
	public boolean isCopyConstructor(List<List<IToken>> parameters, String className) {
		return isSpecialConstructor(parameters, className, ETokenType.AND);
	}

	/**
	 * Returns whether the parameters are those of a move constructor of the class: a (cv-qualified) rvalue reference
	 * to the class, any further parameters having default values.
	 */
	public boolean isMoveConstructor(List<List<IToken>> parameters, String className) {
		return isSpecialConstructor(parameters, className, ETokenType.ANDAND);
	}

	/**
	 * Returns whether the entity (a variable or function at namespace scope) has internal linkage: it is declared
	 * static, lies in an unnamed namespace or (in C++) is a const variable not declared extern.
	 */
	public boolean entityHasInternalLinkage(ShallowEntity entity) {
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			// An unnamed namespace anywhere among the ancestors gives internal linkage.
			if (parent.getType() == EShallowEntityType.MODULE && "namespace".equals(parent.getSubtype())
					&& parent.getName() == null) {
				return true;
			}
		}
		List<IToken> tokens = entity.ownStartTokens();
		List<IToken> header = tokens.subList(0, headerEnd(entity));
		if (TokenStreamUtils.contains(header, ETokenType.STATIC)) {
			return true;
		}
		// Functions only get internal linkage from static. C has no const rule, and extern or a
		// reference "&" rules it out.
		if (entity.getType() == EShallowEntityType.METHOD || tokens.isEmpty()
				|| tokens.getFirst().getLanguage() == ELanguage.C || TokenStreamUtils.contains(header, ETokenType.EXTERN)
				|| TokenStreamUtils.contains(header, ETokenType.AND)) {
			return false;
		}
		boolean isConst = false;
		// A "*" after const moves const to the pointee. "const char* p" is false; "char* const p"
		// is true.
		for (IToken token : header) {
			if (token.getType() == ETokenType.CONST) {
				isConst = true;
			} else if (token.getType() == ETokenType.MULT) {
				isConst = false;
			}
		}
		return isConst;
	}

	/**
	 * Returns the index of the opening parenthesis of the parameter list in the tokens of a function, skipping
	 * attributes, template arguments and the parentheses of "operator()"; -1 if there is none.
	 */
	private static int getParameterListStart(List<IToken> tokens) {
		int i = 0;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			// Skips a "[[...]]" attribute by matching the outer "[".
			if (type == ETokenType.LBRACK && i + 1 < tokens.size()
					&& tokens.get(i + 1).getType() == ETokenType.LBRACK) {
				i = closingIndex(tokens, i) + 1;
			} else if (type == ETokenType.IDENTIFIER && ATTRIBUTE_WORDS.contains(token.getText())
					&& i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				i = closingIndex(tokens, i + 1) + 1;
			} else if (type == ETokenType.LT && i > 0 && tokens.get(i - 1).getType() == ETokenType.IDENTIFIER
					&& !tokens.get(i - 1).getText().equals("operator")) {
				int close = TokenStreamUtils.findMatchingClosingToken(tokens, i + 1, ETokenType.LT, ETokenType.GT);
				i = close == -1 ? i + 1 : close + 1;
			} else if (type == ETokenType.LPAREN) {
				// The first parentheses of "operator()(" are the operator's name.
				if (i > 0 && tokens.get(i - 1).getText().equals("operator")) {
					i = closingIndex(tokens, i) + 1;
				} else {
					return i;
				}
			} else if (type == ETokenType.LBRACE || type == ETokenType.SEMICOLON) {
				return -1;
			} else {
				i++;
			}
		}
		return -1;
	}

	/** Returns the index of the token closing the bracket at the index, or the last index if it is not closed. */
	private static int closingIndex(List<IToken> tokens, int openIndex) {
		ETokenType opening = tokens.get(openIndex).getType();
		// The token at openIndex must be one of STANDARD_OPENING_TOKEN_TYPES. Its closing type
		// sits at the same index of the closing list.
		ETokenType closing = TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES
				.get(TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.indexOf(opening));
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, openIndex + 1, opening, closing);
		if (close == -1) {
			return tokens.size() - 1;
		}
		return close;
	}

	/**
	 * Returns the end of the declaration head of the entity: the start of the parameter list for functions, else the
	 * first "=", "{", "(" or ";" (or the end of its tokens).
	 */
	private static int headerEnd(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (entity.getType() == EShallowEntityType.METHOD) {
			// For functions the end is the parameter list start, which skips attributes and
			// "operator()" parentheses.
			int open = getParameterListStart(tokens);
			return open == -1 ? tokens.size() : open;
		}
		int end = TokenStreamUtils.firstTokenMatching(tokens,
				ETokenType.EQ.or(ETokenType.LBRACE).or(ETokenType.LPAREN).or(ETokenType.SEMICOLON));
		return end == -1 ? tokens.size() : end;
	}

	/** Returns the index of the identifier with the text before the end index, or -1. */
	private static int indexOfIdentifier(List<IToken> tokens, String text, int endIndex) {
		for (int i = 0; i < endIndex && i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER && tokens.get(i).getText().equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first token at or after the start index that belongs to no template prefix, modifier
	 * or attribute.
	 */
	private static int skipDeclarationPrefix(List<IToken> tokens, int startIndex, int endIndex) {
		int i = startIndex;
		while (i < endIndex) {
			IToken token = tokens.get(i);
			if (token.getType() == ETokenType.IDENTIFIER && token.getText().equals("template") && i + 1 < endIndex
					&& tokens.get(i + 1).getType() == ETokenType.LT) {
				int close = TokenStreamUtils.findMatchingClosingToken(tokens, i + 2, ETokenType.LT, ETokenType.GT);
				// An unclosed template prefix consumes everything up to endIndex.
				i = close == -1 ? endIndex : close + 1;
			} else if (token.getType() == ETokenType.LBRACK && i + 1 < endIndex
					&& tokens.get(i + 1).getType() == ETokenType.LBRACK) {
				i = closingIndex(tokens, i) + 1;
			} else if (token.getType() == ETokenType.IDENTIFIER && ATTRIBUTE_WORDS.contains(token.getText())
					&& i + 1 < endIndex) {
				i = closingIndex(tokens, i + 1) + 1;
			} else if (DECLARATION_MODIFIERS.contains(token.getType()) || token.getType() == ETokenType.IDENTIFIER
					&& DECLARATION_MODIFIER_WORDS.contains(token.getText())) {
				i++;
			} else {
				return i;
			}
		}
		return endIndex;
	}

	/** See {@link #isCopyConstructor(List, String)} and {@link #isMoveConstructor(List, String)}. */
	private static boolean isSpecialConstructor(List<List<IToken>> parameters, String className,
			ETokenType referenceType) {
		// Every parameter after the first needs a default value ("="). An empty list is never a
		// special constructor.
		if (parameters.isEmpty() || parameters.stream().skip(1)
				.anyMatch(parameter -> !TokenStreamUtils.contains(parameter, ETokenType.EQ))) {
			return false;
		}
		List<IToken> tokens = new ArrayList<>();
		int nesting = 0;
		for (IToken token : parameters.getFirst()) {
			// Stops at the default value of the first parameter.
			if (token.getType() == ETokenType.EQ && nesting == 0) {
				break;
			}
			if (token.getType() == ETokenType.LT) {
				nesting++;
			} else if (token.getType() == ETokenType.GT) {
				nesting--;
			} else if (nesting == 0 && token.getType() != ETokenType.CONST && token.getType() != ETokenType.VOLATILE) {
				tokens.add(token);
			}
		}
		// Removes the parameter name when an operator such as "&" precedes it. size > 2 keeps an
		// unnamed "Foo&" intact.
		if (!tokens.isEmpty() && tokens.getLast().getType() == ETokenType.IDENTIFIER && tokens.size() > 2
				&& tokens.get(tokens.size() - 2).getType().getTokenClass() == ETokenClass.OPERATOR) {
			tokens.removeLast();
		}
		// "Foo& other" is a copy constructor, "Foo&& other" a move constructor, for className
		// "Foo".
		return tokens.size() >= 2 && tokens.getLast().getType() == referenceType
				&& tokens.get(tokens.size() - 2).getType() == ETokenType.IDENTIFIER
				&& tokens.get(tokens.size() - 2).getText().equals(className);
	}

	/** Returns the name without a leading "::". */
	private static String removeLeadingScope(String name) {
		if (name.startsWith("::")) {
			return name.substring(2);
		}
		return name;
	}
}
