package eu.galriro.check.framework.util;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.typetracker.java.WildcardImportResolver;

/**
 * Infers the type of simple Java expressions: literals, variables and fields (with the declared type, or for "var"
 * the type of the initializer), instance and array creations, casts, class literals, string concatenations and
 * boolean operations. Types are fully qualified as far as the imports of the file tell; other expressions (e.g.
 * method calls) have no inferred type.
 */
public final class JavaExpressionTypeExtractor {

	/** The type of the null literal. */
	private static final String NULL_TYPE = "null";

	/** The fully qualified name of String. */
	private static final String STRING_TYPE = "java.lang.String";

	/** The boxed types of the primitive types. */
	private static final Map<String, String> BOXED_TYPES = Map.of("boolean", "java.lang.Boolean", "byte",
			"java.lang.Byte", "char", "java.lang.Character", "short", "java.lang.Short", "int", "java.lang.Integer",
			"long", "java.lang.Long", "float", "java.lang.Float", "double", "java.lang.Double");

	/** The types of dates and times. */
	private static final Set<String> DATE_TYPES = Set.of("java.util.Date", "java.util.Calendar", "java.sql.Date",
			"java.sql.Time", "java.sql.Timestamp", "java.time.Instant", "java.time.LocalDate", "java.time.LocalTime",
			"java.time.LocalDateTime", "java.time.OffsetDateTime", "java.time.OffsetTime", "java.time.ZonedDateTime");

	/** Operators whose result is a boolean. */
	private static final Set<ETokenType> BOOLEAN_OPERATORS = EnumSet.of(ETokenType.EQEQ, ETokenType.NOTEQ,
			ETokenType.LE, ETokenType.GE, ETokenType.ANDAND, ETokenType.OROR, ETokenType.INSTANCEOF);

	/** Operators of expressions whose type is not inferred: conditionals, lambdas and method references. */
	private static final Set<ETokenType> UNKNOWN_TYPE_OPERATORS = EnumSet.of(ETokenType.QUESTION, ETokenType.ARROW,
			ETokenType.DOUBLE_COLON);

	/** The maximal depth of following variables to their initializers. */
	private static final int MAX_DEPTH = 5;

	private JavaExpressionTypeExtractor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Infers the type of the expression that stands in the given entity (whose scope is used to look up variables).
	 * Returns an empty optional if the type cannot be inferred.
	 */
	public static Optional<InferTypeResult> inferExpressionResultType(ShallowEntity entity, List<IToken> expression,
			ITypeResolution typeResolution, JavaImportSensitiveTypeResolver typeResolver) {
		// Each hop to a variable initializer and each operand of a + uses one level, so at most
		// five levels are followed.
		return infer(entity, expression, typeResolution, typeResolver, MAX_DEPTH);
	}

	/** Infers the type, following variables to their initializers up to the given depth. */
	private static Optional<InferTypeResult> infer(ShallowEntity entity, List<IToken> expression,
			ITypeResolution typeResolution, JavaImportSensitiveTypeResolver typeResolver, int depth) {
		// Stripping comes before the checks, so "(a)" is handled like "a", and "()" becomes empty.
		List<IToken> tokens = stripParentheses(expression);
		// Depth 0 ends recursion through chains of var initializers and nested concatenations.
		if (tokens.isEmpty() || depth == 0) {
			return Optional.empty();
		}
		// These are checked before the boolean operators, so "a == b ? x : y" and "x -> x == 1"
		// get no type rather than boolean.
		if (UNKNOWN_TYPE_OPERATORS.stream().anyMatch(operator -> containsTopLevel(tokens, operator))) {
			return Optional.empty();
		}
		// Only these operators and a leading ! give boolean; a comparison with < or > gets no
		// inferred type.
		if (tokens.getFirst().getType() == ETokenType.NOT
				|| BOOLEAN_OPERATORS.stream().anyMatch(operator -> containsTopLevel(tokens, operator))) {
			return Optional.of(new InferTypeResult("boolean", false, false));
		}
		List<List<IToken>> operands = TokenStreamUtils.splitWithNesting(tokens, ETokenType.PLUS,
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		// Requiring non-empty operands excludes unary plus. "+5" splits into an empty operand and
		// "5", and is left to inferCompound.
		if (operands.size() > 1 && operands.stream().allMatch(operand -> !operand.isEmpty())) {
			// A + concatenates when any operand is a String, as in 1 + "a". "1 + 2" gets no type
			// because numeric sums are not inferred.
			boolean isConcatenation = operands.stream().anyMatch(operand -> infer(entity, operand, typeResolution,
					typeResolver, depth - 1).map(InferTypeResult::isString).orElse(false));
			if (isConcatenation) {
				return Optional.of(new InferTypeResult(STRING_TYPE, false, false));
			}
			return Optional.empty();
		}
		if (tokens.size() == 1) {
			return inferSingleToken(entity, tokens.getFirst(), typeResolution, typeResolver, depth);
		}
		return inferCompound(entity, tokens, typeResolution, typeResolver, depth);
	}

	/** Infers the type of a literal or a variable. */
	private static Optional<InferTypeResult> inferSingleToken(ShallowEntity entity, IToken token,
			ITypeResolution typeResolution, JavaImportSensitiveTypeResolver typeResolver, int depth) {
		String text = token.getText();
		return switch (token.getType()) {
		case STRING_LITERAL -> Optional.of(new InferTypeResult(STRING_TYPE, true, false));
		case CHARACTER_LITERAL -> Optional.of(new InferTypeResult("char", true, false));
		case BOOLEAN_LITERAL -> Optional.of(new InferTypeResult("boolean", true, false));
		// The null literal is the only case here that is not a literal but can be null.
		case NULL_LITERAL -> Optional.of(new InferTypeResult(NULL_TYPE, false, true));
		// Only the suffix decides: "10L" is long and "0x1F" is int.
		case INTEGER_LITERAL -> Optional.of(new InferTypeResult(text.matches(".*[lL]") ? "long" : "int", true, false));
		// "1.5f" is float; "1.5" and "1.5d" are double.
		case FLOATING_POINT_LITERAL -> Optional
				.of(new InferTypeResult(text.matches(".*[fF]") ? "float" : "double", true, false));
		case IDENTIFIER -> inferVariable(entity, text, typeResolution, typeResolver, depth);
		default -> Optional.empty();
		};
	}

	/**
	 * Infers the type of a signed number, a field access via "this", a class literal, an instance or array creation or
	 * a cast.
	 */
	private static Optional<InferTypeResult> inferCompound(ShallowEntity entity, List<IToken> tokens,
			ITypeResolution typeResolution, JavaImportSensitiveTypeResolver typeResolver, int depth) {
		ETokenType first = tokens.getFirst().getType();
		// "-5" keeps the literal flag. The filter drops a sign before a non-primitive, such as -s
		// for a String s.
		if (tokens.size() == 2 && (first == ETokenType.MINUS || first == ETokenType.PLUS)) {
			return inferSingleToken(entity, tokens.get(1), typeResolution, typeResolver, depth)
					.filter(InferTypeResult::isPrimitive);
		}
		if (tokens.size() == 3 && first == ETokenType.THIS && tokens.get(1).getType() == ETokenType.DOT
				&& tokens.get(2).getType() == ETokenType.IDENTIFIER) {
			return inferVariable(entity, tokens.get(2).getText(), typeResolution, typeResolver, depth);
		}
		// Any expression ending in a class literal gives the raw type java.lang.Class.
		if (tokens.getLast().getType() == ETokenType.CLASS_LITERAL) {
			return Optional.of(new InferTypeResult("java.lang.Class", false, false));
		}
		if (first == ETokenType.NEW) {
			return inferCreation(tokens, typeResolver);
		}
		if (first == ETokenType.LPAREN) {
			int closing = TokenStreamUtils.findMatchingClosingToken(tokens, 1, ETokenType.LPAREN, ETokenType.RPAREN);
			// closing > 1 demands a non-empty type, and closing < size - 1 demands an operand. "(
			// int ) x" has closing 2 among 4 tokens.
			if (closing > 1 && closing < tokens.size() - 1 && isType(tokens.subList(1, closing))) {
				String typeName = TokenStreamTextUtils.concatTokenTexts(tokens.subList(1, closing));
				// Type arguments are removed before resolving, so "List<String>" becomes "List".
				String resolved = resolve(typeName.replaceAll("<.*>", ""), typeResolver);
				// A cast to a reference type may yield null; a primitive cast cannot.
				return Optional.of(new InferTypeResult(resolved, false, !isPrimitiveType(resolved)));
			}
		}
		return Optional.empty();
	}

	/** Infers the type of "new T(...)" (with an optional class body) or of an array creation "new T[...]...". */
	private static Optional<InferTypeResult> inferCreation(List<IToken> tokens, JavaImportSensitiveTypeResolver typeResolver) {
		int index = 1;
		StringBuilder typeName = new StringBuilder();
		// Collects the qualified name: "new java.util.ArrayList<>()" gives "java.util.ArrayList".
		while (index < tokens.size() && (tokens.get(index).getType() == ETokenType.IDENTIFIER
				|| tokens.get(index).getType() == ETokenType.DOT || isPrimitiveType(tokens.get(index).getText()))) {
			typeName.append(tokens.get(index).getText());
			index++;
		}
		if (typeName.isEmpty()) {
			return Optional.empty();
		}
		if (index < tokens.size() && tokens.get(index).getType() == ETokenType.LT) {
			// Skips type arguments. An unmatched "<" yields -1 + 1 = 0, which the index check
			// below rejects.
			index = TokenStreamUtils.findMatchingClosingToken(tokens, index + 1, ETokenType.LT, ETokenType.GT) + 1;
		}
		String resolved = resolve(typeName.toString(), typeResolver);
		// This also rejects "new Foo" with nothing after the type.
		if (index <= 0 || index >= tokens.size()) {
			return Optional.empty();
		}
		if (tokens.get(index).getType() == ETokenType.LPAREN) {
			int closing = TokenStreamUtils.findMatchingClosingToken(tokens, index + 1, ETokenType.LPAREN, ETokenType.RPAREN);
			// The call must end the expression, so "new Foo().bar()" gets no type.
			boolean endsWithCall = closing == tokens.size() - 1;
			// An anonymous class body gives the named base type.
			boolean endsWithClassBody = closing != -1 && closing + 1 < tokens.size()
					&& tokens.get(closing + 1).getType() == ETokenType.LBRACE
					&& tokens.getLast().getType() == ETokenType.RBRACE;
			if (endsWithCall || endsWithClassBody) {
				// Instance creations are never null.
				return Optional.of(new InferTypeResult(resolved, false, false));
			}
			return Optional.empty();
		}
		StringBuilder dimensions = new StringBuilder();
		// Each bracket pair adds "[]", so "new int[3][]" gives "int[][]".
		while (index < tokens.size() && tokens.get(index).getType() == ETokenType.LBRACK) {
			dimensions.append("[]");
			index = TokenStreamUtils.findMatchingClosingToken(tokens, index + 1, ETokenType.LBRACK, ETokenType.RBRACK)
					+ 1;
			// Index 0 means an unmatched "[".
			if (index == 0) {
				return Optional.empty();
			}
		}
		boolean endsWithInitializer = index < tokens.size() && tokens.get(index).getType() == ETokenType.LBRACE
				&& tokens.getLast().getType() == ETokenType.RBRACE;
		// Anything after the brackets other than an array initializer, as in "new int[3].length",
		// gives no type.
		if (dimensions.isEmpty() || (index < tokens.size() && !endsWithInitializer)) {
			return Optional.empty();
		}
		return Optional.of(new InferTypeResult(resolved + dimensions, false, false));
	}

	/** Infers the type of the variable from its declaration (or its initializer for "var"). */
	private static Optional<InferTypeResult> inferVariable(ShallowEntity entity, String name,
			ITypeResolution typeResolution, JavaImportSensitiveTypeResolver typeResolver, int depth) {
		// Names not found in the scope have no type info and no inferred type.
		TypedVariable variable = typeResolution.getTypeLookup(entity).getTypeInfo(name);
		if (variable == null) {
			return Optional.empty();
		}
		String typeName = variable.getTypeNameWithoutGenericTypeParameter();
		if (typeName.equals("var")) {
			// The initializer is inferred one level deeper, in the declaring entity's scope. The
			// variable itself is never a literal, but its nullness comes from the initializer.
			return findInitializer(variable).flatMap(
					initializer -> infer(variable.getDeclaringEntity(), initializer, typeResolution, typeResolver,
							depth - 1))
					.map(result -> new InferTypeResult(result.inferredType(), false, result.canBeNull()));
		}
		String resolved = resolve(typeName, typeResolver);
		// Declared reference types may be null; primitive ones cannot.
		return Optional.of(new InferTypeResult(resolved, false, !isPrimitiveType(resolved)));
	}

	/**
	 * Returns the tokens of the initializer of a field or local variable (up to the next comma or semicolon that is
	 * not nested), if it has one.
	 */
	public static Optional<List<IToken>> findInitializer(TypedVariable variable) {
		ShallowEntity declaration = variable.getDeclaringEntity();
		// Other declarations, such as parameters, have no initializer here.
		if (declaration.getType() != EShallowEntityType.ATTRIBUTE
				&& declaration.getType() != EShallowEntityType.STATEMENT) {
			return Optional.empty();
		}
		List<IToken> tokens = declaration.includedTokens();
		// Finds "name =". For b in "int a = 1, b = 2", the initializer is "2".
		for (int index = 0; index + 1 < tokens.size(); index++) {
			if (tokens.get(index).getType() == ETokenType.IDENTIFIER
					&& tokens.get(index).getText().equals(variable.getVariableName())
					&& tokens.get(index + 1).getType() == ETokenType.EQ) {
				List<IToken> rest = tokens.subList(index + 2, tokens.size());
				// Only the part before the first unnested separator is kept: "f(1, 2), c = 3"
				// gives "f(1, 2)".
				List<List<IToken>> parts = TokenStreamUtils.splitWithNesting(rest,
						Set.of(ETokenType.COMMA, ETokenType.SEMICOLON), TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, 2);
				return Optional.of(parts.getFirst());
			}
		}
		return Optional.empty();
	}

	/** Resolves a (possibly qualified) type name with array dimensions to a fully qualified name if possible. */
	private static String resolve(String typeName, JavaImportSensitiveTypeResolver typeResolver) {
		// "String[][]" splits into "String" and "[][]"; the dimensions are assumed to end the
		// name.
		String baseName = typeName.replace("[]", "");
		String dimensions = typeName.substring(baseName.length());
		// Primitives and union types of multi-catch parameters, such as
		// "IOException|SQLException", stay as written.
		if (isPrimitiveType(baseName) || baseName.contains("|")) {
			return typeName;
		}
		Set<String> candidates = typeResolver.getPossibleFullyQualifiedTypeNames(baseName).toSet();
		// A platform candidate wins. Otherwise a single candidate is used; with none or several,
		// the name stays as written.
		String resolved = candidates.stream().filter(JavaExpressionTypeExtractor::isPlatformType).findFirst()
				.orElse(candidates.size() == 1 ? candidates.iterator().next() : baseName);
		return resolved + dimensions;
	}

	/** Returns whether the fully qualified name is a (top-level) type of the Java platform. */
	private static boolean isPlatformType(String qualifiedName) {
		// "java.util.Map" looks up "Map" among the types of "java.util". dot > 0 rejects
		// unqualified names.
		int dot = qualifiedName.lastIndexOf('.');
		return dot > 0 && WildcardImportResolver.getTypesInPackage(qualifiedName.substring(0, dot))
				.contains(qualifiedName.substring(dot + 1));
	}

	/** Returns whether the tokens form a type (as in a cast). */
	private static boolean isType(List<IToken> tokens) {
		// Commas and "?" allow type arguments such as Map<String, ?>; brackets allow array types.
		return tokens.stream().allMatch(token -> token.getType() == ETokenType.IDENTIFIER
				|| token.getType() == ETokenType.DOT || token.getType() == ETokenType.LBRACK
				|| token.getType() == ETokenType.RBRACK || token.getType() == ETokenType.LT
				|| token.getType() == ETokenType.GT || token.getType() == ETokenType.COMMA
				|| token.getType() == ETokenType.QUESTION || isPrimitiveType(token.getText()))
				&& (tokens.getFirst().getType() == ETokenType.IDENTIFIER || isPrimitiveType(tokens.getFirst().getText()));
	}

	/** Returns whether the name is a primitive type. */
	private static boolean isPrimitiveType(String typeName) {
		// The primitive types are exactly the keys of BOXED_TYPES, so "void" is not one.
		return BOXED_TYPES.containsKey(typeName);
	}

	/** Returns whether the tokens contain a token of the type that is not nested in brackets. */
	private static boolean containsTopLevel(List<IToken> tokens, ETokenType type) {
		return TokenStreamUtils.findFirstTopLevel(tokens, type, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
				TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES) != -1;
	}

	/** Removes parentheses that enclose the whole expression. */
	private static List<IToken> stripParentheses(List<IToken> tokens) {
		List<IToken> result = tokens;
		// Repeats for "((a))". "(a) + (b)" stays as it is, since the first parenthesis closes
		// before the end.
		while (result.size() >= 2 && result.getFirst().getType() == ETokenType.LPAREN && TokenStreamUtils
				.findMatchingClosingToken(result, 1, ETokenType.LPAREN, ETokenType.RPAREN) == result.size() - 1) {
			result = result.subList(1, result.size() - 1);
		}
		return result;
	}

	/**
	 * The inferred type of an expression.
	 *
	 * @param inferredType
	 *            the fully qualified (as far as known) type, a primitive type or "null" for the null literal; arrays
	 *            end with "[]"
	 * @param isLiteral
	 *            whether the expression is a literal other than null
	 * @param canBeNull
	 *            whether the value of the expression may be null (false e.g. for primitives, literals and instance
	 *            creations)
	 */
	public record InferTypeResult(String inferredType, boolean isLiteral, boolean canBeNull) {

		/** Returns whether the expression is the null literal. */
		public boolean isNull() {
			return NULL_TYPE.equals(inferredType);
		}

		/** Returns whether the type is primitive. */
		public boolean isPrimitive() {
			return isPrimitiveType(inferredType);
		}

		/** Returns whether the type is an array type. */
		public boolean isArray() {
			return inferredType.endsWith("[]");
		}

		/** Returns whether the type is an array of a primitive type. */
		public boolean isPrimitiveArray() {
			// "int[][]" counts as a primitive array.
			return isArray() && isPrimitiveType(inferredType.replace("[]", ""));
		}

		/** Returns whether the type is String. */
		public boolean isString() {
			return STRING_TYPE.equals(inferredType);
		}

		/** Returns whether the type is a (Java or SQL) date or time type. */
		public boolean isDate() {
			// Only exact qualified names match; an unresolved simple "Date" does not.
			return DATE_TYPES.contains(inferredType);
		}

		/** Returns the type with primitive types replaced by their boxed types. */
		public String getKnownBaseType() {
			// "int" gives "java.lang.Integer"; other types, including "int[]", are returned
			// unchanged.
			return BOXED_TYPES.getOrDefault(inferredType, inferredType);
		}
	}
}
