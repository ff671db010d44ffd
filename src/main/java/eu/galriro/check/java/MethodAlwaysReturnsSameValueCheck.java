package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionPredicates;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.conqat.lib.commons.collections.CollectionUtils;

/** Check for finding methods that always return the same constant value. This excludes constructors and overridden methods. */
@Check(id = "cqse-method-always-returns-same-value", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MethodAlwaysReturnsSameValueCheck extends CheckImplementationBase {

	/** Message of the findings. */
	private static final String METHOD_FINDINGS_MESSAGE = "Method always returns the same value ({0})";

	/** Whether methods always returning the same enum value are reported as well. */
	@CheckOption(name = "Include enum valued returns", description = "When enabled this includes methods that always return the same enum value in addition to constant literals in the findings.")
	boolean includeEnumValues = true;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			processEntity(method);
		}
	}

	/** Processes a method. */
	private void processEntity(ShallowEntity methodEntity) throws CheckException {
		// check if method should be ignored
		if (shouldBeIgnored(methodEntity)) {
			return;
		}

		// only flag if all returns return the same constant
		String returnValueText = getMethodReturnValueIfConstant(methodEntity);
		// An empty result means "no finding". It covers methods with no return statements, methods
		// with a valueless return, and methods whose returns are not all the same constant.
		if (!returnValueText.isEmpty()) {
			buildFinding(MessageFormat.format(METHOD_FINDINGS_MESSAGE, shortenIfNeeded(returnValueText)),
					buildLocation().forEntity(methodEntity)).createAndStore();
		}
	}

	/** Ensure finding message is not longer than 100 chars. If so shorten it. */
	private static String shortenIfNeeded(String message) {
		// Keeps the first 100 characters and appends "[...]", so a 150-character literal is shown
		// as 100 characters plus the marker.
		if (message.length() >= 100) {
			return message.substring(0, 100) + "[...]";
		}
		return message;
	}

	/** Gets the return value as {@link String} if the method only returns the same constant. */
	private String getMethodReturnValueIfConstant(ShallowEntity methodEntity) {
		// The empty string means both "no constant seen yet" and "not constant". A return whose
		// value text concatenates to nothing therefore never sets a value.
		String returnValueText = "";
		// Statements are gathered from the whole method entity, so returns inside nested blocks
		// are compared as well.
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(Collections.singleton(methodEntity),
				EShallowEntityType.STATEMENT)) {

			List<IToken> tokens = statement.ownStartTokens();
			if (!tokens.isEmpty() && tokens.get(0).getType() == ETokenType.RETURN) {

				// exclude returns that don't return anything (don't have a return value)
				if (tokens.size() == 1 || tokens.get(tokens.size() - 1).getType() == ETokenType.LPAREN) {
					// A single return without a value disqualifies the whole method, even if every
					// other return is constant.
					return "";
				}

				// remove "return" and the trailing ";"
				tokens = tokens.subList(1, tokens.size() - 1);

				// only flag returns returning constants and where all returns return the same value
				if (isLiteralReturn(tokens) || includeEnumValues && isEnumReturn(methodEntity, tokens)) {
					if (returnValueText.isEmpty()) {
						// Values are compared by their concatenated token text, so "1" and "0x1"
						// count as different values.
						returnValueText = TokenStreamTextUtils.concatTokenTexts(tokens);
					} else if (!returnValueText.equals(TokenStreamTextUtils.concatTokenTexts(tokens))) {
						// check if all return values are the same
						return "";
					}
				} else {
					// Any return that is neither a literal nor an accepted enum constant ends the
					// search for this method.
					return "";
				}
			}

		}

		// Stays empty when the method contains no return statement at all.
		return returnValueText;
	}

	/** Checks if the method should be ignored when searching for the method always returning the same value. */
	private static boolean shouldBeIgnored(ShallowEntity methodEntity) {
		// ignore constructors and overridden methods
		if ("constructor".equals(methodEntity.getSubtype()) ||
				EntitySelectionPredicates.annotated("Override").test(methodEntity)
						// ignore protected methods and methods returning void
						|| methodEntity.ownStartTokens().get(0).getType() == ETokenType.PROTECTED
						|| TokenStreamUtils.containsSequence(methodEntity.ownStartTokens(),
								ETokenType.VOID, ETokenType.IDENTIFIER)) {
			// Void methods are recognised by the token sequence "void" followed by an identifier
			// among the method's start tokens.
			return true;
		}

		// ignore suppressed override annotations
		if (EntitySelectionPredicates.annotated("@SuppressWarnings").test(methodEntity)) {
			// Only an annotation named exactly SuppressWarnings that contains the string literal
			// "override" or "Override" leads to skipping.
			List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(methodEntity);
			for (ShallowEntity annotation : annotations) {
				if ("SuppressWarnings".equals(annotation.getName()) && (
				TokenStreamTextUtils.contains(annotation.ownStartTokens(), "\"override\"")
						|| TokenStreamTextUtils.contains(annotation.ownStartTokens(), "\"Override\""))) {
					return true;
				}
			}
		}

		// ignore methods in interfaces and abstract classes
		Optional<ShallowEntity> parentClass = ShallowEntityTraversalUtils.findParentEntity(methodEntity,
				entity -> entity.getType() == EShallowEntityType.TYPE);
		// A method with no enclosing type is never skipped here.
		if (parentClass.isEmpty()) {
			return false;
		}
		// "&&" binds tighter than "||". The method is skipped for any interface, or for a class
		// whose start tokens contain "abstract".
		return "interface".equals(parentClass.get().getSubtype())
				|| "class".equals(parentClass.get().getSubtype())
						&& TokenStreamUtils.contains(parentClass.get().ownStartTokens(),
								ETokenType.ABSTRACT);
	}

	/** Checks if a {@link List} of {@link IToken}s is a literal. */
	private static boolean isLiteralReturn(List<IToken> returnValue) {
		// Operators are accepted so that values such as "-1" or "1 + 2" count as literals.
		return returnValue.stream().map(IToken::getType).allMatch(type -> type.isLiteral() || type.isOperator());
	}

	/**
	 * Checks if a {@link List} of {@link IToken}s is a return of an enum. This either needs to be declared as an static import
	 * of the enum class or the return value contains the enum class.
	 */
	private boolean isEnumReturn(ShallowEntity methodEntity, List<IToken> returnValue) {
		// check if it is an return of an enum member and not an String identifier
		boolean expectIdentifier = true;
		// Accepts only alternating identifier and dot, as in "a.b.C". A dot in the last position
		// is rejected, so the sequence ends on an identifier.
		for (int i = 0; i < returnValue.size(); i++) {
			IToken token = returnValue.get(i);
			if (expectIdentifier && token.getType().isIdentifier()) {
				expectIdentifier = false;
			} else if (!expectIdentifier && token.getType() == ETokenType.DOT && i != returnValue.size() - 1) {
				expectIdentifier = true;
			} else {
				return false;
			}
		}

		// check if the enum class is in the return already or is declared as static import
		String methodReturnType = LanguageFeatureParser.JAVA.getReturnType(methodEntity);
		// If the declared return type cannot be determined, the value is never treated as an enum
		// constant.
		if (methodReturnType == null) {
			return false;
		} else if (returnValue.size() >= 3) {
			// concat enum class name and compare to the defined method return type
			String returnType = TokenStreamTextUtils.concatTokenTexts(returnValue.subList(0, returnValue.size() - 2));
			// Drops the final dot and constant name. For example, "Color.RED" gives "Color", and
			// it must equal the declared return type text exactly.
			return methodReturnType.equals(returnType);
		}
		// Only a bare identifier reaches this point; two tokens cannot pass the alternation loop.
		return isImportedEnumType(methodReturnType, returnValue);
	}

	/** Checks if an enum or static import ({@link ShallowEntity} of type {@link EShallowEntityType#META}) is in the AST. */
	private boolean isImportedEnumType(String methodReturnType, List<IToken> returnValue) {
		if (returnValue.size() != 1 || methodReturnType == null) {
			return false;
		}

		List<ShallowEntity> importEntities;
		try {
			// Only top-level META entities with subtype "static import" are considered.
			importEntities = CollectionUtils.filter(
					context.getAbstractSyntaxTree(getCodeViewOption()),
					topLevelEntity -> topLevelEntity.getType() == EShallowEntityType.META
							&& "static import".equals(topLevelEntity.getSubtype()));
		} catch (CheckException e) {
			// If the tree cannot be built, the value is treated as not an enum constant.
			return false;
		}

		// iterate over all imports and compare the last parts of their name to the method declaration.
		// e.g. import static foo.bar.baz.MyEnum.NotVeryEnumerated; -> would match with declaration foo.bar.baz.MyEnum
		String[] returnType = methodReturnType.split("\\.");
		for (ShallowEntity entity : importEntities) {
			// Removes "import", "static" and the trailing ";". For example, "import static
			// foo.bar.MyEnum.RED;" gives [foo, bar, MyEnum, RED].
			String[] importType = TokenStreamTextUtils
					.concatTokenTexts(entity.ownStartTokens().subList(2, entity.ownStartTokens().size() - 1))
					.split("\\.");

			// The last import segment must be the returned identifier. At least two segments are
			// needed so that a type part remains.
			if (importType.length >= 2 && importType[importType.length - 1].equals(returnValue.get(0).getText())) {

				// return type may not be longer than the declared static import, otherwise it can't be declared in
				// the import
				if (importType.length >= returnType.length) {
					// The comparison starts at the segment just before the constant name and walks
					// both arrays backwards.
					int importIndex = importType.length - 2;
					int returnIndex = returnType.length - 1;
					for (; importIndex >= 0 && returnIndex >= 0; importIndex--, returnIndex--) {

						// compare the import declaration and the returned final class from end to start
						if (!importType[importIndex].equals(returnType[returnIndex])) {
							break;
						} else if (returnIndex == 0) {
							// Every segment of the return type matched a suffix of the import
							// path. For example, "MyEnum" or "bar.MyEnum" match
							// foo.bar.MyEnum.RED.
							return true;
						}
					}
				}
			}
		}

		return false;
	}

}
