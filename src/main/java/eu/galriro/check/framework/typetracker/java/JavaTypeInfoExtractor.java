package eu.galriro.check.framework.typetracker.java;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypedVariable;

/**
 * Extracts the variables declared by Java entities: fields and enum literals, local variables, the parameters of
 * methods, constructors and lambdas, record components, the variables of for headers and try resources, and caught
 * exceptions. Lambda parameters without a type get the type "var".
 */
public class JavaTypeInfoExtractor implements ITypeInfoExtractor {

	/** The modifier keywords of declarations. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE, ETokenType.STATIC, ETokenType.FINAL, ETokenType.ABSTRACT, ETokenType.TRANSIENT,
			ETokenType.VOLATILE, ETokenType.SYNCHRONIZED, ETokenType.NATIVE, ETokenType.STRICTFP);

	/** The keywords that are types on their own ("var" included). */
	private static final Set<ETokenType> PRIMITIVE_TYPES = EnumSet.of(ETokenType.BOOLEAN, ETokenType.BYTE,
			ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE,
			ETokenType.VAR);

	/** Brackets that nest expressions. */
	private static final Set<ETokenType> OPENING = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE);

	/** Brackets that close nested expressions. */
	private static final Set<ETokenType> CLOSING = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE);

	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		return switch (entity.getType()) {
		case ATTRIBUTE -> extractFromAttribute(entity);
		case METHOD -> extractFromMethod(entity);
		case TYPE -> {
			// Of the types, only records declare variables, namely their components.
			if (!"record".equals(entity.getSubtype())) {
				yield List.of();
			}
			List<IToken> startTokens = entity.ownStartTokens();
			// For "record Box<T>(T value)" the name is followed by "<", so the type parameters are
			// skipped to reach "(". If they are not closed, the index stays -1 and no components
			// are returned.
			int openingIndex = indexOfNameFollowedBy(startTokens, entity.getName(), ETokenType.LPAREN);
			if (openingIndex == -1) {
				int typeParametersIndex = indexOfNameFollowedBy(startTokens, entity.getName(), ETokenType.LT);
				if (typeParametersIndex != -1) {
					openingIndex = skipTypeArguments(startTokens, typeParametersIndex, startTokens.size());
				}
			}
			yield extractFromParameterList(entity, openingIndex);
		}
		case STATEMENT -> switch (entity.getSubtype()) {
		case "local variable" -> extractDeclarators(tokens, 0, tokens.size(), entity);
		case "for" -> extractFromForHeader(entity);
		// Try resources are separated by semicolons, while a catch header declares exactly one
		// variable.
		case "try" -> extractFromHeader(entity, ETokenType.SEMICOLON);
		case "catch" -> extractFromHeader(entity, null);
		default -> List.<TypedVariable> of();
		};
		default -> List.of();
		};
	}

	/**
	 * Returns the parameters of a method, constructor or lambda (none for initializers and other entities), in
	 * declaration order.
	 */
	public List<TypedVariable> extractFromMethod(ShallowEntity method) {
		if (method.getType() != EShallowEntityType.METHOD) {
			return List.of();
		}
		List<IToken> tokens = method.ownStartTokens();
		if ("lambda".equals(method.getSubtype())) {
			// A lambda "x -> ..." has one parameter without parentheses or type.
			if (!tokens.isEmpty() && tokens.getFirst().getType() == ETokenType.IDENTIFIER) {
				return List.of(new TypedVariable(tokens.getFirst().getText(), "var", List.of(), method));
			}
			return extractFromParameterList(method, 0);
		}
		// Initializers have no name and no parameters.
		if (method.getName() == null) {
			return List.of();
		}
		return extractFromParameterList(method, indexOfNameFollowedBy(tokens, method.getName(), ETokenType.LPAREN));
	}

	/** Returns the fields of an attribute, or the enum literal typed with its enum. */
	private List<TypedVariable> extractFromAttribute(ShallowEntity attribute) {
		if ("enum literal".equals(attribute.getSubtype())) {
			// An enum literal is typed with its enclosing enum, and without a named parent it
			// yields nothing.
			String enumName = attribute.getParent() == null ? null : attribute.getParent().getName();
			if (enumName == null) {
				return List.of();
			}
			return List.of(new TypedVariable(attribute.getName(), enumName, List.of(), attribute));
		}
		List<IToken> tokens = attribute.includedTokens();
		return extractDeclarators(tokens, 0, tokens.size(), attribute);
	}

	/**
	 * Returns the parameters in the parenthesized list that starts at the given index of the entity's own start
	 * tokens. Parameters without a type (lambda parameters) get the type "var".
	 */
	private static List<TypedVariable> extractFromParameterList(ShallowEntity entity, int openingIndex) {
		List<IToken> tokens = entity.ownStartTokens();
		List<TypedVariable> parameters = new ArrayList<>();
		// Also covers the -1 returned when no opening parenthesis is found.
		if (openingIndex < 0 || openingIndex >= tokens.size() || tokens.get(openingIndex).getType() != ETokenType.LPAREN) {
			return parameters;
		}
		int closingIndex = TokenStreamUtils.findMatchingClosingToken(tokens, openingIndex + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		// An unclosed list runs to the end of the start tokens.
		if (closingIndex == -1) {
			closingIndex = tokens.size();
		}
		int start = openingIndex + 1;
		for (int end : topLevelIndices(tokens, start, closingIndex, ETokenType.COMMA)) {
			// A lone identifier is an untyped lambda parameter, so "(a, b)" gives a and b typed
			// "var". An empty list "()" gives one empty range and no parameters.
			if (end - start == 1 && tokens.get(start).getType() == ETokenType.IDENTIFIER) {
				parameters.add(new TypedVariable(tokens.get(start).getText(), "var", List.of(), entity));
			} else {
				parameters.addAll(extractDeclarators(tokens, start, end, entity));
			}
			start = end + 1;
		}
		return parameters;
	}

	/** Returns the variables of the header of a for loop (classic or enhanced). */
	private static List<TypedVariable> extractFromForHeader(ShallowEntity forStatement) {
		List<IToken> tokens = forStatement.ownStartTokens();
		int closingIndex = headerEnd(tokens);
		// Tokens 0 and 1 are "for" and "(". The returned list always ends with the closing index,
		// so a second entry means a top-level ":" exists, as in "for (String s : list)".
		List<Integer> colons = topLevelIndices(tokens, 2, closingIndex, ETokenType.COLON);
		if (colons.size() > 1) {
			return extractDeclarators(tokens, 2, colons.getFirst(), forStatement);
		}
		List<Integer> semicolons = topLevelIndices(tokens, 2, closingIndex, ETokenType.SEMICOLON);
		// In a classic header only the part before the first ";" declares variables; without one,
		// the whole header is read.
		return extractDeclarators(tokens, 2, semicolons.getFirst(), forStatement);
	}

	/**
	 * Returns the variables declared in the parenthesized header of a try (resources separated by semicolons) or
	 * catch (the caught exception; a union type is kept as written).
	 */
	private static List<TypedVariable> extractFromHeader(ShallowEntity statement, ETokenType separator) {
		List<IToken> tokens = statement.ownStartTokens();
		// The header must open at index 1, so a try without resources declares nothing.
		if (tokens.size() < 2 || tokens.get(1).getType() != ETokenType.LPAREN) {
			return List.of();
		}
		int closingIndex = headerEnd(tokens);
		if (separator == null) {
			int nameIndex = closingIndex - 1;
			// The name is the last token before ")". At index 2 or lower, no type precedes it.
			if (nameIndex <= 2 || tokens.get(nameIndex).getType() != ETokenType.IDENTIFIER) {
				return List.of();
			}
			// Annotations and modifiers are skipped here, and modifiersOf keeps only the modifier
			// keywords.
			int typeStart = skipModifiers(tokens, 2, new ArrayList<>());
			String typeName = TokenStreamTextUtils.concatTokenTexts(tokens.subList(typeStart, nameIndex));
			return List.of(new TypedVariable(tokens.get(nameIndex).getText(), typeName,
					modifiersOf(tokens, 2, typeStart), statement));
		}
		List<TypedVariable> variables = new ArrayList<>();
		int start = 2;
		// A trailing ";" leaves an empty range, and a resource that only names an existing
		// variable has no type, so both yield nothing.
		for (int end : topLevelIndices(tokens, start, closingIndex, separator)) {
			variables.addAll(extractDeclarators(tokens, start, end, statement));
			start = end + 1;
		}
		return variables;
	}

	/** Returns the index of the parenthesis closing the header that opens at index 1 (or the number of tokens). */
	private static int headerEnd(List<IToken> tokens) {
		// The header opens at index 1, so the search starts inside it at index 2.
		int closingIndex = TokenStreamUtils.findMatchingClosingToken(tokens, 2, ETokenType.LPAREN, ETokenType.RPAREN);
		if (closingIndex == -1) {
			return tokens.size();
		}
		return closingIndex;
	}

	/**
	 * Returns the variables of a declaration (modifiers and annotations, a type and declarators with optional array
	 * dimensions and initializers separated by commas) in the range, or none if the range holds no declaration.
	 */
	private static List<TypedVariable> extractDeclarators(List<IToken> tokens, int start, int end,
			ShallowEntity entity) {
		List<TypedVariable> variables = new ArrayList<>();
		List<IToken> modifiers = new ArrayList<>();
		int typeStart = skipModifiers(tokens, start, modifiers);
		int typeEnd = skipType(tokens, typeStart, end);
		// No type, or nothing after it (e.g. "foo;"), means the range holds no declaration.
		if (typeEnd == typeStart || typeEnd >= end) {
			return variables;
		}
		String typeName = TokenStreamTextUtils.concatTokenTexts(tokens.subList(typeStart, typeEnd));
		// Varargs "String... args" is typed "String[]".
		if (tokens.get(typeEnd).getType() == ETokenType.ELLIPSIS) {
			typeName += "[]";
			typeEnd++;
		}
		int declaratorStart = typeEnd;
		// The type is shared by all declarators, and each adds its own brackets. "int a, b[]"
		// types a as "int" and b as "int[]".
		for (int declaratorEnd : topLevelIndices(tokens, typeEnd, end, ETokenType.COMMA)) {
			// Stops at the first declarator that does not start with a name.
			if (declaratorStart >= end || tokens.get(declaratorStart).getType() != ETokenType.IDENTIFIER) {
				break;
			}
			StringBuilder dimensions = new StringBuilder();
			for (int i = declaratorStart + 1; i + 1 < declaratorEnd && tokens.get(i).getType() == ETokenType.LBRACK
					&& tokens.get(i + 1).getType() == ETokenType.RBRACK; i += 2) {
				dimensions.append("[]");
			}
			variables.add(new TypedVariable(tokens.get(declaratorStart).getText(), typeName + dimensions, modifiers,
					entity));
			declaratorStart = declaratorEnd + 1;
		}
		return variables;
	}

	/** Returns the index after the modifiers and annotations at the start index; adds the modifiers to the list. */
	private static int skipModifiers(List<IToken> tokens, int start, List<IToken> modifiers) {
		int index = start;
		while (index < tokens.size()) {
			ETokenType type = tokens.get(index).getType();
			if (MODIFIERS.contains(type)) {
				modifiers.add(tokens.get(index));
				index++;
			} else if (type == ETokenType.AT_OPERATOR && index + 1 < tokens.size()
					&& tokens.get(index + 1).getType() == ETokenType.IDENTIFIER) {
				index += 2;
				// Skips the rest of a qualified annotation name, e.g. "@a.b.Foo".
				while (index + 1 < tokens.size() && tokens.get(index).getType() == ETokenType.DOT) {
					index += 2;
				}
				if (index < tokens.size() && tokens.get(index).getType() == ETokenType.LPAREN) {
					int closing = TokenStreamUtils.findMatchingClosingToken(tokens, index + 1, ETokenType.LPAREN,
							ETokenType.RPAREN);
					// An unclosed annotation argument list consumes all remaining tokens.
					index = closing == -1 ? tokens.size() : closing + 1;
				}
			} else {
				return index;
			}
		}
		return index;
	}

	/** Returns the modifier tokens in the range. */
	private static List<IToken> modifiersOf(List<IToken> tokens, int start, int end) {
		return tokens.subList(start, end).stream().filter(token -> MODIFIERS.contains(token.getType())).toList();
	}

	/**
	 * Returns the index after the type (primitive, "var" or qualified name with type arguments and array dimensions)
	 * starting at the index, or the index itself if no type starts there.
	 */
	private static int skipType(List<IToken> tokens, int start, int end) {
		int index = start;
		if (index >= end) {
			return start;
		}
		if (PRIMITIVE_TYPES.contains(tokens.get(index).getType())) {
			index++;
		} else if (tokens.get(index).getType() == ETokenType.IDENTIFIER) {
			index++;
			while (index < end) {
				if (tokens.get(index).getType() == ETokenType.LT) {
					index = skipTypeArguments(tokens, index, end);
					if (index == -1) {
						return start;
					}
				}
				// Follows ".Name" segments, each optionally with type arguments, e.g.
				// "Outer<A>.Inner<B>".
				if (index + 1 >= end || tokens.get(index).getType() != ETokenType.DOT
						|| tokens.get(index + 1).getType() != ETokenType.IDENTIFIER) {
					break;
				}
				index += 2;
			}
		} else {
			return start;
		}
		// Array dimensions written after the type, e.g. "int[][]".
		while (index + 1 < end && tokens.get(index).getType() == ETokenType.LBRACK
				&& tokens.get(index + 1).getType() == ETokenType.RBRACK) {
			index += 2;
		}
		return index;
	}

	/** Returns the index after the type arguments starting at the index, or -1 if they are not closed. */
	private static int skipTypeArguments(List<IToken> tokens, int start, int end) {
		int nesting = 0;
		for (int index = start; index < end; index++) {
			ETokenType type = tokens.get(index).getType();
			if (type == ETokenType.LT) {
				nesting++;
			} else if (type == ETokenType.GT && --nesting == 0) {
				return index + 1;
			} else if (type == ETokenType.SEMICOLON || type == ETokenType.EQ || type == ETokenType.LPAREN) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns the indices of the tokens of the given type in the range that are not nested in brackets or type
	 * arguments, followed by the end of the range.
	 */
	private static List<Integer> topLevelIndices(List<IToken> tokens, int start, int end, ETokenType type) {
		List<Integer> indices = new ArrayList<>();
		int nesting = 0;
		int angleNesting = 0;
		for (int index = start; index < end; index++) {
			ETokenType current = tokens.get(index).getType();
			if (current == type && nesting == 0 && angleNesting == 0) {
				indices.add(index);
			} else if (OPENING.contains(current)) {
				nesting++;
			} else if (CLOSING.contains(current)) {
				nesting--;
			} else if (current == ETokenType.LT && index > start && nesting == 0
					&& tokens.get(index - 1).getType() == ETokenType.IDENTIFIER && index + 1 < end
					&& skipTypeArguments(tokens, index, end) != -1) {
				angleNesting++;
			} else if (current == ETokenType.GT && angleNesting > 0) {
				angleNesting--;
			} else if (current == ETokenType.EQ) {
				// An initializer starts at "=", so no angle-bracket imbalance from before it can
				// keep the later commas from splitting.
				angleNesting = 0;
			}
		}
		// The end is always appended, so the list is never empty and every range ends at an entry.
		indices.add(end);
		return indices;
	}

	/** Returns the index of the token after the identifier with the given name that is followed by the given type. */
	private static int indexOfNameFollowedBy(List<IToken> tokens, String name, ETokenType followerType) {
		for (int index = 0; index + 1 < tokens.size(); index++) {
			if (tokens.get(index).getType() == ETokenType.IDENTIFIER && tokens.get(index).getText().equals(name)
					&& tokens.get(index + 1).getType() == followerType
					&& (index == 0 || tokens.get(index - 1).getType() != ETokenType.AT_OPERATOR)) {
				return index + 1;
			}
		}
		return -1;
	}
}
