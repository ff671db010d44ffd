package eu.galriro.check.clike;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.assertion.CCSMAssert;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

/**
 * Base class for checks that report private methods that are never called. Subclasses provide the method definitions
 * to check and the method calls (and other references) of the file; a definition is unused if no call outside of
 * its own body matches it by name, class and number of arguments.
 */
public abstract class CLikeAvoidUnusedPrivateMethodsCheckBase extends CheckImplementationBase {

	/** Token types that may appear in type arguments, between "&lt;" and "&gt;". */
	private static final Set<ETokenType> TYPE_ARGUMENT_TOKENS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.DOT,
			ETokenType.COMMA, ETokenType.QUESTION, ETokenType.EXTENDS, ETokenType.SUPER, ETokenType.LBRACK,
			ETokenType.RBRACK, ETokenType.LT, ETokenType.GT, ETokenType.AND, ETokenType.BOOLEAN, ETokenType.BYTE,
			ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE,
			ETokenType.STRING, ETokenType.BOOL);

	/** The feature parser of the language. */
	protected CLikeLanguageFeatureParserBase languageFeatureParser;

	/** Constructor. */
	protected CLikeAvoidUnusedPrivateMethodsCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
		CCSMAssert.isNotNull(languageFeatureParser);
		this.languageFeatureParser = languageFeatureParser;
	}

	@Override
	public void execute() throws CheckException {
		List<MethodDescription> calls = getMethodCalls();
		for (MethodDescription definition : getMethodDefinitionsToCheck()) {
			// A definition is reported only if no call of the whole file matches it.
			if (calls.stream().noneMatch(call -> call.calls(definition))) {
				buildFinding("Unused private method `" + definition.getName() + "`",
						buildLocation().forEntityFirstLine(definition.entity)).createAndStore();
			}
		}
	}

	/** Returns the calls of (and other references to) methods in the file. */
	protected abstract List<MethodDescription> getMethodCalls() throws CheckException;

	/** Returns the private method definitions that are reported if unused. */
	protected abstract List<MethodDescription> getMethodDefinitionsToCheck() throws CheckException;

	/** Returns the top-level entities in the check's code view. */
	protected List<ShallowEntity> getAbstractSyntaxTree() throws CheckException {
		return context.getAbstractSyntaxTree(getCodeViewOption());
	}

	/** Returns all statements and attributes (at any depth) in the unfiltered code view. */
	protected List<ShallowEntity> getUnfilteredStatementAndAttributeEntities() throws CheckException {
		// Always the unfiltered view, independent of getCodeViewOption().
		return ShallowEntityTraversalUtils.listEntitiesOfTypes(context.getAbstractSyntaxTree(ECodeViewOption.UNFILTERED),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));
	}

	/** Returns the method descriptions of the given method definitions. */
	protected List<MethodDescription> extractMethodDefinitions(List<ShallowEntity> methods) {
		List<MethodDescription> definitions = new ArrayList<>();
		for (ShallowEntity method : methods) {
			List<IToken> tokens = method.ownStartTokens();
			// The name is the first identifier directly followed by "(". Definitions without one,
			// or without an entity name, are never reported.
			int nameIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, ETokenType.IDENTIFIER,
					ETokenType.LPAREN);
			if (nameIndex == -1 || method.getName() == null) {
				continue;
			}
			// Index 0 holds no separator, so the class is the enclosing type's name.
			definitions.add(new MethodDescription(method.getName(), getClassName(method, tokens, 0),
					getNumberOfParametersForMethodCall(tokens, nameIndex),
					hasVariableLengthArgumentList(tokens, nameIndex), method));
		}
		return definitions;
	}

	/** Returns the calls in the tokens (of the entity): identifiers followed by an argument list. */
	protected List<MethodDescription> extractMethodCallsFromEntity(ShallowEntity entity, List<IToken> tokens) {
		List<MethodDescription> calls = new ArrayList<>();
		// Calls are never marked as having a variable number of arguments; only definitions are.
		for (int index : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
				ETokenType.LPAREN)) {
			calls.add(new MethodDescription(tokens.get(index).getText(), getClassName(entity, tokens, index),
					getNumberOfParametersForMethodCall(tokens, index), false, entity));
		}
		return calls;
	}

	/**
	 * Returns the name of the class whose method is accessed at the index: the type name (an identifier starting with
	 * an upper case letter) qualifying the access ("Foo.bar(" or "Foo::bar", the index at the name or at the
	 * separator), else the name of the type enclosing the entity ("" if there is none).
	 */
	protected static String getClassName(ShallowEntity entity, List<IToken> tokens, int index) {
		int separatorIndex = index;
		if (index < tokens.size() && !isMemberSeparator(tokens.get(index))) {
			// With the index at the name, the separator is the token before it: in "Foo.bar(" the
			// index of "bar" is 2, so the separator is at 1.
			separatorIndex = index - 1;
		}
		if (separatorIndex >= 1 && separatorIndex < tokens.size() && isMemberSeparator(tokens.get(separatorIndex))) {
			IToken qualifier = tokens.get(separatorIndex - 1);
			// Only a capitalized qualifier counts as a class; "foo.bar(" falls back to the
			// enclosing type.
			if (qualifier.getType() == ETokenType.IDENTIFIER && Character.isUpperCase(qualifier.getText().charAt(0))) {
				return qualifier.getText();
			}
		}
		return ShallowEntityTraversalUtils
				.findParentEntity(entity, parent -> parent.getType() == EShallowEntityType.TYPE && parent.getName() != null)
				.map(ShallowEntity::getName).orElse("");
	}

	/** Returns whether the token separates a qualifier from a member ("." or "::"). */
	private static boolean isMemberSeparator(IToken token) {
		return token.getType() == ETokenType.DOT || token.getType() == ETokenType.DOUBLE_COLON;
	}

	/**
	 * Returns the number of arguments (or parameters) in the first parenthesized list at or after the index, or -1 if
	 * there is none.
	 */
	protected static int getNumberOfParametersForMethodCall(List<IToken> tokens, int index) {
		int opening = TokenStreamUtils.firstTokenMatching(tokens, index, ETokenType.LPAREN);
		if (opening == -1) {
			return -1;
		}
		int closing = TokenStreamUtils.findMatchingClosingToken(tokens, opening + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (closing == -1) {
			return -1;
		}
		// An empty list has 0 arguments, and a non-empty one starts at 1.
		if (closing == opening + 1) {
			return 0;
		}
		int count = 1;
		int nesting = 0;
		for (int i = opening + 1; i < closing; i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				nesting++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				nesting--;
			} else if (type == ETokenType.LT && isTypeArgumentStart(tokens, i, closing)) {
				i = TokenStreamUtils.findMatchingClosingToken(tokens, i + 1, ETokenType.LT, ETokenType.GT);
			} else if (type == ETokenType.COMMA && nesting == 0) {
				count++;
			}
		}
		return count;
	}

	/** Returns whether the "&lt;" at the index opens type arguments that are closed before the end index. */
	private static boolean isTypeArgumentStart(List<IToken> tokens, int ltIndex, int endIndex) {
		// The search is cut at the end index, so a ">" after the list does not count.
		int closing = TokenStreamUtils.findMatchingClosingToken(tokens.subList(0, endIndex), ltIndex + 1,
				ETokenType.LT, ETokenType.GT);
		return closing != -1 && tokens.subList(ltIndex + 1, closing).stream()
				.allMatch(token -> TYPE_ARGUMENT_TOKENS.contains(token.getType()));
	}

	/**
	 * Returns whether the first parenthesized list at or after the index declares a variable number of arguments
	 * ("..." in Java, "params" in C#).
	 */
	protected static boolean hasVariableLengthArgumentList(List<IToken> tokens, int index) {
		int opening = TokenStreamUtils.firstTokenMatching(tokens, index, ETokenType.LPAREN);
		if (opening == -1) {
			return false;
		}
		int closing = TokenStreamUtils.findMatchingClosingToken(tokens, opening + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (closing == -1) {
			closing = tokens.size();
		}
		return tokens.subList(opening + 1, closing).stream().anyMatch(
				token -> token.getType() == ETokenType.ELLIPSIS || "params".equals(token.getText()));
	}

	/** A method definition or a call of (or other reference to) a method. */
	public static class MethodDescription {

		/** The name of the method. */
		private final String name;

		/** The name of the class of the method; "" if unknown. */
		private final String className;

		/** The number of parameters (arguments); -1 if unknown. */
		private final int numberOfParameters;

		/** Whether the method takes a variable number of arguments. */
		private final boolean hasVariableLengthArgumentList;

		/** The entity of the definition or containing the call. */
		private final ShallowEntity entity;

		/** Constructor. */
		public MethodDescription(String name, String className, int numberOfParameters,
				boolean hasVariableLengthArgumentList, ShallowEntity entity) {
			this.name = name;
			this.className = className;
			this.numberOfParameters = numberOfParameters;
			this.hasVariableLengthArgumentList = hasVariableLengthArgumentList;
			this.entity = entity;
		}

		/** Returns the name of the method. */
		public String getName() {
			return name;
		}

		/** Returns the number of parameters (arguments); -1 if unknown. */
		public int getNumberOfParameters() {
			return numberOfParameters;
		}

		/**
		 * Returns whether this call may call the definition: the names are equal, the numbers of arguments fit and
		 * the call is not within the definition itself; the class is unknown, the same, or (for a call not qualified
		 * by another class) a type that encloses the call encloses the definition.
		 */
		private boolean calls(MethodDescription definition) {
			// Calls inside the definition itself do not count, so a method called only by itself
			// is reported.
			if (!name.equals(definition.name) || isWithin(entity, definition.entity) || !fitsArguments(definition)) {
				return false;
			}
			// An empty class name, i.e. no enclosing type, matches any class.
			if (className.isEmpty() || className.equals(definition.className)) {
				return true;
			}
			// Otherwise the call must be in the declaring type and inside a type of that name. A
			// call from a nested class to its outer class's method matches; "Other.foo()" with no
			// enclosing type named "Other" does not.
			ShallowEntity declaringType = definition.entity.getParent();
			return isWithin(entity, declaringType) && ShallowEntityTraversalUtils
					.findParentEntity(entity, parent -> className.equals(parent.getName())).isPresent();
		}

		/** Returns whether the number of arguments of this call fits the parameters of the definition. */
		private boolean fitsArguments(MethodDescription definition) {
			// An unknown count (-1) fits any number.
			if (numberOfParameters == -1 || definition.numberOfParameters == -1
					|| numberOfParameters == definition.numberOfParameters) {
				return true;
			}
			// Rest parameters may be empty: a definition with 2 parameters, the last variable,
			// fits calls with 1 or more arguments.
			return definition.hasVariableLengthArgumentList && numberOfParameters >= definition.numberOfParameters - 1;
		}

		/** Returns whether the entity is (within) the container. */
		private static boolean isWithin(ShallowEntity entity, ShallowEntity container) {
			// An entity counts as within itself.
			for (ShallowEntity current = entity; current != null; current = current.getParent()) {
				if (current == container) {
					return true;
				}
			}
			return false;
		}
	}
}
