package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;

/**
 * Finds calls of methods (or constructors) of given types in Java code. A method call matches if its name matches one
 * of the target method name patterns (regular expressions), its number of arguments is in the configured range and
 * it is called
 * <ul>
 * <li>on one of the types (e.g. {@code Assertions.assertThat(x)} or fully qualified), resolved with the imports of the
 * file,</li>
 * <li>without qualifier, but statically imported from one of the types (e.g. {@code assertThat(x)}),</li>
 * <li>on a variable (field, local variable or parameter) declared with one of the types, or on a new instance of one
 * of the types, or</li>
 * <li>if chaining is allowed, at the end of a call chain that starts with one of the above (e.g.
 * {@code Builder.create().name(x)}).</li>
 * </ul>
 * Constructor calls ({@code new Type(...)}) match in the constructor modes, in which {@code getInstance} calls on the
 * types may match as well. Matchers are configured once, e.g. as constants, and then used for any number of files.
 */
public class JavaMethodCallMatcher {

	/** The name of the factory methods matched with {@link #constructorsAndGetInstanceCalls()}. */
	private static final String GET_INSTANCE = "getInstance";

	/** Token types that may appear in type arguments. */
	private static final Set<ETokenType> TYPE_ARGUMENT_TOKENS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.DOT,
			ETokenType.COMMA, ETokenType.QUESTION, ETokenType.EXTENDS, ETokenType.SUPER, ETokenType.AND,
			ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.AT_OPERATOR, ETokenType.LT, ETokenType.GT,
			ETokenType.BOOLEAN, ETokenType.BYTE, ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG,
			ETokenType.FLOAT, ETokenType.DOUBLE);

	/** Token types before an identifier and parenthesis that make them a declaration rather than a call. */
	private static final Set<ETokenType> DECLARATION_PREDECESSORS = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.AT_OPERATOR, ETokenType.VOID, ETokenType.BOOLEAN, ETokenType.BYTE, ETokenType.CHAR,
			ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.VAR);

	/** The fully qualified names of the types whose methods are matched. */
	private final Set<String> types = new LinkedHashSet<>();

	/** The patterns of the method names to match. */
	private final List<Pattern> methodNamePatterns = new ArrayList<>();

	/** Whether constructor calls match. */
	private boolean matchConstructors;

	/** Whether calls of getInstance on the types match. */
	private boolean matchGetInstanceCalls;

	/** The minimal number of arguments. */
	private int minParameterCount;

	/** The maximal number of arguments. */
	private int maxParameterCount = Integer.MAX_VALUE;

	/** Whether a call may be made on the result of a call chain that starts with an object of one of the types. */
	private boolean chainingAllowed;

	/** The tag given to the matched calls. */
	private Object tag;

	/** Use {@link #create()}. */
	private JavaMethodCallMatcher() {
	}

	/** Creates a matcher without types and method names. */
	public static JavaMethodCallMatcher create() {
		return new JavaMethodCallMatcher();
	}

	/** Adds fully qualified names of the types whose methods are matched (nested types separated by dots). */
	public JavaMethodCallMatcher onTypes(String... typeNames) {
		return onTypes(List.of(typeNames));
	}

	/** Adds fully qualified names of the types whose methods are matched (nested types separated by dots). */
	public JavaMethodCallMatcher onTypes(Collection<String> typeNames) {
		types.addAll(typeNames);
		return this;
	}

	/** Adds regular expressions that (entire) names of matched methods match. */
	public JavaMethodCallMatcher withTargetMethodNames(String... methodNames) {
		return withTargetMethodNames(List.of(methodNames));
	}

	/** Adds regular expressions that (entire) names of matched methods match. */
	public JavaMethodCallMatcher withTargetMethodNames(Collection<String> methodNames) {
		// Each string is compiled here, so an invalid expression fails with a
		// PatternSyntaxException while configuring, not while searching. Names are later tested
		// with matches(), so "assert.*" matches "assertThat" but "assert" does not.
		methodNames.forEach(name -> methodNamePatterns.add(Pattern.compile(name)));
		return this;
	}

	/** Makes constructor calls of the types match. */
	public JavaMethodCallMatcher constructors() {
		matchConstructors = true;
		return this;
	}

	/** Makes constructor calls of the types and calls of their static {@code getInstance} methods match. */
	public JavaMethodCallMatcher constructorsAndGetInstanceCalls() {
		// The flag is set before delegating, so this mode always implies constructor matching as
		// well.
		matchGetInstanceCalls = true;
		return constructors();
	}

	/** Only matches calls with exactly the given number of arguments. */
	public JavaMethodCallMatcher withParameterCount(int count) {
		return withParameterCount(count, count);
	}

	/** Only matches calls with a number of arguments in the given (inclusive) range. */
	public JavaMethodCallMatcher withParameterCount(int minCount, int maxCount) {
		// The range is not checked. With a minimum above the maximum, no call matches.
		minParameterCount = minCount;
		maxParameterCount = maxCount;
		return this;
	}

	/** Only matches calls with at least the given number of arguments. */
	public JavaMethodCallMatcher withParameterMinCount(int minCount) {
		// Also resets any maximum set earlier to unbounded.
		return withParameterCount(minCount, Integer.MAX_VALUE);
	}

	/** Sets whether calls on the result of a call chain that starts with an object of the types match. */
	public JavaMethodCallMatcher withChainingAllowed(boolean allowed) {
		chainingAllowed = allowed;
		return this;
	}

	/** Sets the tag the matched calls carry (e.g. to tell which of several matchers found them). */
	public JavaMethodCallMatcher withTag(Object tag) {
		this.tag = tag;
		return this;
	}

	/** Returns the matching calls in the file of the context, ordered by position. */
	public List<MethodCall> find(ICheckContext context, JavaImportSensitiveTypeResolver typeResolver)
			throws CheckException {
		// Root entity and type resolution both come from the filtered code view, so variable
		// lookups refer to the same entities whose tokens are scanned.
		return find(context.getRootEntity(ECodeViewOption.FILTERED), context.getTypeResolution(ECodeViewOption.FILTERED),
				typeResolver);
	}

	/** Returns the matching calls in the entity and its descendants, ordered by position. */
	public List<MethodCall> find(ShallowEntity entity, ITypeResolution typeResolution,
			JavaImportSensitiveTypeResolver typeResolver) {
		List<MethodCall> calls = new ArrayList<>();
		findInSubtree(entity, typeResolution, typeResolver, calls);
		// Sorting is needed because the traversal reports all of a parent's own tokens before its
		// children's. A call after a nested block would otherwise come before the calls inside it.
		calls.sort(Comparator.comparingInt(call -> call.token().getOffset()));
		return calls;
	}

	/** Adds the matching calls in the entity and its descendants. */
	private void findInSubtree(ShallowEntity entity, ITypeResolution typeResolution,
			JavaImportSensitiveTypeResolver typeResolver, List<MethodCall> calls) {
		findInOwnTokens(entity, typeResolution, typeResolver, calls);
		for (ShallowEntity child : entity.getChildren()) {
			findInSubtree(child, typeResolution, typeResolver, calls);
		}
	}

	/** Adds the matching calls whose name token belongs to the entity itself (not to a child). */
	private void findInOwnTokens(ShallowEntity entity, ITypeResolution typeResolution,
			JavaImportSensitiveTypeResolver typeResolver, List<MethodCall> calls) {
		// Each entity scans only the token ranges not covered by its children, so every name token
		// is examined by exactly one entity and no call is reported twice.
		List<IToken> tokens = entity.includedTokens();
		int start = entity.getStartTokenIndex();
		int ownStart = 0;
		List<int[]> ownRanges = new ArrayList<>();
		for (ShallowEntity child : entity.getChildren()) {
			// Ranges are relative to the entity start and end-exclusive. Example: an entity
			// starting at 10 with 20 tokens and one child spanning 13 to 17 gives [0, 3) and [7,
			// 20).
			ownRanges.add(new int[] { ownStart, child.getStartTokenIndex() - start });
			ownStart = child.getEndTokenIndex() - start;
		}
		ownRanges.add(new int[] { ownStart, tokens.size() });
		for (int[] range : ownRanges) {
			for (int index = range[0]; index < range[1]; index++) {
				// Only the name position is restricted. Matching gets the entity's full token
				// list, so a receiver or argument may reach into child tokens.
				matchCallAt(entity, tokens, index, typeResolution, typeResolver).ifPresent(calls::add);
			}
		}
	}

	/** Returns the matching call whose name (or "new") is at the index, if any. */
	private Optional<MethodCall> matchCallAt(ShallowEntity entity, List<IToken> tokens, int index,
			ITypeResolution typeResolution, JavaImportSensitiveTypeResolver typeResolver) {
		if (tokens.get(index).getType() == ETokenType.NEW) {
			if (!matchConstructors) {
				return Optional.empty();
			}
			// constructedTypeEnd returns the index after the type name, so this is its last
			// identifier. Example: "new a.Foo<>(x)" gives the index of "Foo", and the parenthesis
			// index skips the "<>".
			int nameIndex = constructedTypeEnd(tokens, index) - 1;
			int parenIndex = skipTypeArguments(tokens, nameIndex + 1);
			// nameIndex <= index means no identifier followed "new", as in an array creation of a
			// primitive type.
			if (nameIndex <= index || !isAt(tokens, parenIndex, ETokenType.LPAREN) || !typeResolver
					.getPossibleFullyQualifiedTypeNames(qualifiedNameBefore(tokens, nameIndex)).toSet().stream()
					.anyMatch(types::contains)) {
				return Optional.empty();
			}
			// The call's token is the simple type name, not "new".
			return createCall(entity, tokens, nameIndex, parenIndex);
		}
		// Generic calls such as "x.<T>foo()" still have the name directly before the parenthesis.
		if (!isAt(tokens, index, ETokenType.IDENTIFIER) || !isAt(tokens, index + 1, ETokenType.LPAREN)
				|| isDeclaration(entity, tokens, index)) {
			return Optional.empty();
		}
		String name = tokens.get(index).getText();
		// A getInstance call is a candidate even if no name pattern matches it.
		boolean isGetInstanceCall = matchGetInstanceCalls && name.equals(GET_INSTANCE);
		if (!isGetInstanceCall && methodNamePatterns.stream().noneMatch(pattern -> pattern.matcher(name).matches())) {
			return Optional.empty();
		}
		boolean onType;
		if (isAt(tokens, index - 1, ETokenType.DOT)) {
			// index - 2 is the last token of the receiver. getInstance calls match only directly
			// on a type name: chaining is disabled and variables or instances are rejected.
			onType = isReceiverOfTypes(entity, tokens, index - 2, chainingAllowed && !isGetInstanceCall,
					isGetInstanceCall, typeResolution, typeResolver);
		} else {
			// An unqualified getInstance never matches, even if statically imported.
			onType = !isGetInstanceCall && isStaticallyImported(name, typeResolver);
		}
		if (!onType) {
			return Optional.empty();
		}
		return createCall(entity, tokens, index, index + 1);
	}

	/**
	 * Returns whether the identifier followed by a parenthesis at the index declares a method, constructor, record or
	 * enum literal, or names an annotation.
	 */
	private static boolean isDeclaration(ShallowEntity entity, List<IToken> tokens, int index) {
		// An identifier, primitive type, void, var or "@" before the name makes it a declaration
		// ("Foo bar(", "@Foo(") rather than a call. "yield" is scanned as an identifier, but
		// "yield foo(x)" is a call.
		if (index > 0 && DECLARATION_PREDECESSORS.contains(tokens.get(index - 1).getType())
				&& !tokens.get(index - 1).getText().equals("yield")) {
			return true;
		}
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			// In an enum literal with arguments such as "RED(1)", the first token is the declared
			// constant. In other attributes, such as field initializers, calls are matched.
			return index == 0 && "enum literal".equals(entity.getSubtype());
		}
		// Constructors have only modifiers before their name, so the first identifier-parenthesis
		// pair of the method header is taken as its declared name. Both token lists start at the
		// entity start, so the indices compare directly.
		return entity.getType() == EShallowEntityType.METHOD && index == TokenStreamUtils
				.firstTokenOfTypeSequence(entity.ownStartTokens(), 0, ETokenType.IDENTIFIER, ETokenType.LPAREN);
	}

	/**
	 * Returns whether the receiver expression ending at the index has one of the types: a (qualified) type name, a
	 * variable or field ({@code this.x}), or an instance creation; or, if chaining is allowed, a call chain that starts
	 * with one of these.
	 */
	private boolean isReceiverOfTypes(ShallowEntity entity, List<IToken> tokens, int endIndex, boolean allowChain,
			boolean staticOnly, ITypeResolution typeResolution, JavaImportSensitiveTypeResolver typeResolver) {
		int end = endIndex;
		// Walks back over a chain such as "Builder.create().name(x)". Each step goes from a
		// closing parenthesis to the name of that call, then to its receiver.
		while (isAt(tokens, end, ETokenType.RPAREN)) {
			int opening = TokenStreamUtils.findMatchingOpeningToken(tokens, end - 1, ETokenType.LPAREN,
					ETokenType.RPAREN);
			int nameIndex = nameBeforeTypeArguments(tokens, opening - 1);
			if (!isAt(tokens, nameIndex, ETokenType.IDENTIFIER)) {
				return false;
			}
			// The chain starts with an instance creation. It matches only if its type is one of
			// the types and either chaining is allowed or it is the direct receiver, as in "new
			// Foo().bar()".
			if (isAt(tokens, qualifiedNameStart(tokens, nameIndex) - 1, ETokenType.NEW)) {
				return !staticOnly && (allowChain || end == endIndex)
						&& resolvesToTypes(qualifiedNameBefore(tokens, nameIndex), typeResolver);
			}
			// Any other call in receiver position needs chaining.
			if (!allowChain) {
				return false;
			}
			if (!isAt(tokens, nameIndex - 1, ETokenType.DOT)) {
				// An unqualified call starts the chain, e.g. "assertThat(x).isEqualTo(y)". It
				// counts only if statically imported from one of the types.
				return isStaticallyImported(tokens.get(nameIndex).getText(), typeResolver);
			}
			// Skips the name and its dot to the end of the previous receiver.
			end = nameIndex - 2;
		}
		// A name preceded by a dot hangs off an expression that is not a qualified name (e.g. a
		// call result), whose type is not known here.
		if (!isAt(tokens, end, ETokenType.IDENTIFIER) || isAt(tokens, qualifiedNameStart(tokens, end) - 1, ETokenType.DOT)) {
			return false;
		}
		String receiver = qualifiedNameBefore(tokens, end);
		TypedVariable variable = findVariable(entity, receiver, typeResolution);
		if (variable == null) {
			// A name that is no variable is treated as a type name. An unknown "this.x" is not a
			// type.
			return !receiver.startsWith("this.") && resolvesToTypes(receiver, typeResolver);
		}
		// getInstance calls on variables never match.
		if (staticOnly) {
			return false;
		}
		String typeName = variable.getTypeNameWithoutGenericTypeParameter();
		// For "var" the declared type is unknown, so the receiver's type is inferred. The inferred
		// name is compared directly with the fully qualified types, without import resolution.
		if (typeName.equals("var")) {
			return JavaExpressionTypeExtractor
					.inferExpressionResultType(entity, tokens.subList(qualifiedNameStart(tokens, end), end + 1),
							typeResolution, typeResolver)
					.map(result -> types.contains(result.inferredType())).orElse(false);
		}
		return resolvesToTypes(typeName, typeResolver);
	}

	/** Returns the variable or field ({@code this.x}) the receiver names, or null if it names none. */
	private static TypedVariable findVariable(ShallowEntity entity, String receiver, ITypeResolution typeResolution) {
		String variableName = receiver;
		if (receiver.startsWith("this.")) {
			variableName = receiver.substring("this.".length());
		}
		// Longer qualified names are taken as type names rather than variables.
		if (variableName.contains(".")) {
			return null;
		}
		return typeResolution.getTypeLookup(entity).getTypeInfo(variableName);
	}

	/** Returns whether the method is statically imported from one of the types. */
	private boolean isStaticallyImported(String methodName, JavaImportSensitiveTypeResolver typeResolver) {
		// Matches a single static import ("Type.method") or an on-demand one ("Type.*").
		return types.stream().anyMatch(type -> typeResolver.getStaticImports().contains(type + "." + methodName)
				|| typeResolver.getStaticImports().contains(type + ".*"));
	}

	/** Returns whether the type name may stand for one of the types. */
	private boolean resolvesToTypes(String typeName, JavaImportSensitiveTypeResolver typeResolver) {
		return typeResolver.getPossibleFullyQualifiedTypeNames(typeName).toSet().stream().anyMatch(types::contains);
	}

	/** Creates the call with the name at the index and the arguments in the parentheses opening at the index. */
	private Optional<MethodCall> createCall(ShallowEntity entity, List<IToken> tokens, int nameIndex, int parenIndex) {
		int closing = TokenStreamUtils.findMatchingClosingToken(tokens, parenIndex + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		// -1 means no matching closing parenthesis in the entity's tokens, and no call is
		// reported.
		if (closing == -1) {
			return Optional.empty();
		}
		List<List<IToken>> parameters = splitArguments(tokens.subList(parenIndex + 1, closing));
		// Empty parentheses count as zero arguments, so a range starting at 1 excludes them.
		if (parameters.size() < minParameterCount || parameters.size() > maxParameterCount) {
			return Optional.empty();
		}
		return Optional.of(new MethodCall(entity, tokens.get(nameIndex), parameters, tag, tokens, closing));
	}

	/** Splits arguments at the commas that are not nested in brackets or type arguments. */
	private static List<List<IToken>> splitArguments(List<IToken> tokens) {
		List<List<IToken>> arguments = new ArrayList<>();
		// Empty parentheses give no arguments rather than one empty argument.
		if (tokens.isEmpty()) {
			return arguments;
		}
		int nesting = 0;
		int argumentStart = 0;
		for (int index = 0; index < tokens.size(); index++) {
			ETokenType type = tokens.get(index).getType();
			// A "<" after an identifier or dot is skipped as type arguments, so the comma in
			// "Map.<K, V>of()" does not split. If no closing ">" follows over type-argument
			// tokens, it is handled as an ordinary token.
			if (type == ETokenType.LT && isAt(tokens, index - 1, ETokenType.IDENTIFIER, ETokenType.DOT)) {
				int end = skipTypeArguments(tokens, index);
				if (end > index) {
					index = end - 1;
					continue;
				}
			}
			// Braces count as well, so commas inside lambda bodies and array initializers do not
			// split.
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				nesting++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				nesting--;
			} else if (type == ETokenType.COMMA && nesting == 0) {
				arguments.add(tokens.subList(argumentStart, index));
				argumentStart = index + 1;
			}
		}
		// The tokens after the last top-level comma form the last argument.
		arguments.add(tokens.subList(argumentStart, tokens.size()));
		return arguments;
	}

	/** Returns the index after the type arguments starting at the index, or the index itself if there are none. */
	private static int skipTypeArguments(List<IToken> tokens, int index) {
		if (!isAt(tokens, index, ETokenType.LT)) {
			return index;
		}
		int nesting = 0;
		// Any token outside TYPE_ARGUMENT_TOKENS before the closing ">" means these are not type
		// arguments, and the index is returned unchanged. Example: "<String, List<Integer>>" with
		// separate ">" tokens ends after the second ">".
		for (int current = index; current < tokens.size(); current++) {
			ETokenType type = tokens.get(current).getType();
			if (!TYPE_ARGUMENT_TOKENS.contains(type)) {
				return index;
			}
			if (type == ETokenType.LT) {
				nesting++;
			} else if (type == ETokenType.GT && --nesting == 0) {
				return current + 1;
			}
		}
		return index;
	}

	/** Returns the index after the qualified type name following the "new" at the index (annotations skipped). */
	private static int constructedTypeEnd(List<IToken> tokens, int newIndex) {
		int index = newIndex + 1;
		// Each annotation is skipped as "@" plus one name token.
		while (isAt(tokens, index, ETokenType.AT_OPERATOR)) {
			index += 2;
		}
		while (isAt(tokens, index, ETokenType.IDENTIFIER)) {
			index++;
			if (!isAt(tokens, index, ETokenType.DOT)) {
				break;
			}
			index++;
		}
		return index;
	}

	/** Returns the index of the first identifier of the qualified name that ends at the index. */
	private static int qualifiedNameStart(List<IToken> tokens, int endIndex) {
		int start = endIndex;
		// "this" is accepted as a segment, so "this.x" and "Outer.this.x" form one name.
		while (isAt(tokens, start - 1, ETokenType.DOT) && isAt(tokens, start - 2, ETokenType.IDENTIFIER, ETokenType.THIS)) {
			start -= 2;
		}
		return start;
	}

	/** Returns the index of the name before the type arguments ending at the index (or the index itself). */
	private static int nameBeforeTypeArguments(List<IToken> tokens, int endIndex) {
		if (!isAt(tokens, endIndex, ETokenType.GT)) {
			return endIndex;
		}
		// Returns -1 when the ">" does not close type arguments. isAt treats -1 as no token.
		int nesting = 0;
		for (int index = endIndex; index >= 0; index--) {
			ETokenType type = tokens.get(index).getType();
			if (!TYPE_ARGUMENT_TOKENS.contains(type)) {
				return -1;
			}
			if (type == ETokenType.GT) {
				nesting++;
			} else if (type == ETokenType.LT && --nesting == 0) {
				return index - 1;
			}
		}
		return -1;
	}

	/** Returns the text of the qualified name that ends at the index. */
	private static String qualifiedNameBefore(List<IToken> tokens, int endIndex) {
		return TokenStreamTextUtils.concatTokenTexts(tokens.subList(qualifiedNameStart(tokens, endIndex), endIndex + 1));
	}

	/** Returns whether the token at the index has one of the types. */
	private static boolean isAt(List<IToken> tokens, int index, ETokenType... types) {
		// The bounds check lets callers pass indices before the start or past the end, e.g. index
		// - 1 at 0.
		if (index < 0 || index >= tokens.size()) {
			return false;
		}
		ETokenType actual = tokens.get(index).getType();
		for (ETokenType type : types) {
			if (actual == type) {
				return true;
			}
		}
		return false;
	}

	/** A call found by a {@link JavaMethodCallMatcher}. */
	public static final class MethodCall {

		/** The entity the name of the called method belongs to. */
		private final ShallowEntity entity;

		/** The name of the called method (for constructors: of the type). */
		private final IToken token;

		/** The tokens of the arguments. */
		private final List<List<IToken>> parameters;

		/** The tag of the matcher that found the call. */
		private final Object tag;

		/** The tokens of the entity. */
		private final List<IToken> entityTokens;

		/** The index of the closing parenthesis of the call in the tokens of the entity. */
		private final int closingIndex;

		/** Constructor. */
		private MethodCall(ShallowEntity entity, IToken token, List<List<IToken>> parameters, Object tag,
				List<IToken> entityTokens, int closingIndex) {
			this.entity = entity;
			this.token = token;
			this.parameters = parameters;
			this.tag = tag;
			this.entityTokens = entityTokens;
			this.closingIndex = closingIndex;
		}

		/** Returns the innermost entity that contains the call (e.g. a statement or attribute). */
		public ShallowEntity entity() {
			return entity;
		}

		/** Returns the token of the name of the called method (for constructors: the simple name of the type). */
		public IToken token() {
			return token;
		}

		/** Returns the name of the called method. */
		public String methodName() {
			return token.getText();
		}

		/** Returns the tokens of the arguments (none for an empty argument list). */
		public List<List<IToken>> parameters() {
			return parameters;
		}

		/** Returns the tag of the matcher that found the call (null if it has none). */
		public Object tag() {
			return tag;
		}

		/** Returns the calls chained directly to this call, e.g. "as" and "isEqualTo" in "assertThat(x).as(d).isEqualTo(y)". */
		public List<ChainedCall> findChainedCalls() {
			List<ChainedCall> chainedCalls = new ArrayList<>();
			int end = closingIndex;
			// Follows the chain only while each link is a call ".name(...)", optionally with type
			// arguments, with a matching closing parenthesis. A field access ends it.
			while (isAt(entityTokens, end + 1, ETokenType.DOT)) {
				int nameIndex = skipTypeArguments(entityTokens, end + 2);
				if (!isAt(entityTokens, nameIndex, ETokenType.IDENTIFIER)
						|| !isAt(entityTokens, nameIndex + 1, ETokenType.LPAREN)) {
					break;
				}
				int closing = TokenStreamUtils.findMatchingClosingToken(entityTokens, nameIndex + 2, ETokenType.LPAREN,
						ETokenType.RPAREN);
				if (closing == -1) {
					break;
				}
				// The arguments of a chained call are not split; the list holds all tokens between
				// its parentheses.
				chainedCalls.add(new ChainedCall(entityTokens.get(nameIndex).getText(), entityTokens.get(nameIndex),
						entityTokens.subList(nameIndex + 2, closing)));
				end = closing;
			}
			return chainedCalls;
		}
	}

	/**
	 * A call chained to a {@link MethodCall}.
	 *
	 * @param methodName
	 *            the name of the called method
	 * @param callToken
	 *            the token of the name
	 * @param parameters
	 *            the tokens between the parentheses (all arguments)
	 */
	public record ChainedCall(String methodName, IToken callToken, List<IToken> parameters) {
	}
}
