package eu.galriro.check.java;

import static eu.galriro.check.framework.matcher.ITokenMatcher.hasText;
import static eu.galriro.check.framework.scanner.ETokenType.BYTE;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.NEW;
import static eu.galriro.check.framework.scanner.ETokenType.STRING_LITERAL;
import static eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils.getPreviousEntity;
import static eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils.getSubsequentSiblingEntity;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Check for S3329.
 */
@Check(id = "java:S3329", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CipherBlockChainingCheck extends CheckImplementationBase {
	/** Name of the {@code IvParameterSpec} class. */
	private static final String IV_PARAMETER_SPEC_NAME = "IvParameterSpec";
	/** Fully-qualified name of the {@code IvParameterSpec} class. */
	private static final String FULL_QUALIFIER = "javax.crypto.spec.IvParameterSpec";

	/** Matcher for the {@code IvParameterSpec} class name. */
	private static final ITokenMatcher IV_PARAMETER_MATCHER = IDENTIFIER.and(hasText(IV_PARAMETER_SPEC_NAME));
	/** Matcher for the {@code generateSeed} method name. */
	private static final ITokenMatcher GENERATE_SEED_MATCHER = IDENTIFIER.and(hasText("generateSeed"));
	/** Matcher for the {@code nextBytes} method name. */
	private static final ITokenMatcher NEXT_BYTES_MATCHER = IDENTIFIER.and(hasText("nextBytes"));
	/** Matcher for the {@code get} method name. */
	private static final ITokenMatcher GET_MATCHER = IDENTIFIER.and(hasText("get"));

	/** Token pattern for the creation of a {@code IvParameterSpec} instance. */
	private static final TokenPattern IV_CONSTRUCTOR_PATTERN = new TokenPattern()
			.sequence(IV_PARAMETER_MATCHER, LPAREN)
			.sequence(IDENTIFIER, new TokenPattern().repeated(DOT, IDENTIFIER)).group(0);

	/** Token pattern for the dynamic {@code IvParameterSpec} creation. */
	private static final TokenPattern DYNAMIC_IV_CONSTRUCTOR_PATTERN = new TokenPattern()
			.sequence(IV_PARAMETER_MATCHER, LPAREN)
			.sequence(IDENTIFIER, DOT, GENERATE_SEED_MATCHER);

	/** Token pattern for the static {@code IvParameterSpec} creation. */
	private static final TokenPattern STATIC_IV_PATTERN = new TokenPattern()
			.alternative(
					new TokenPattern()
							.sequence(
									new TokenPattern().alternative(STRING_LITERAL, IDENTIFIER),
									DOT, IDENTIFIER.and(hasText("getBytes")), LPAREN
							),
					new TokenPattern()
							.sequence(NEW, BYTE)
			);

	/** Constructor call matcher. */
	private static final JavaMethodCallMatcher CONSTRUCTOR_CALL_MATCHER = JavaMethodCallMatcher
			.create()
			.constructors()
			.onTypes(FULL_QUALIFIER)
			.withParameterMinCount(1);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Flags IvParameterSpec constructions whose IV looks fixed, e.g. from a string's
		// getBytes() or a new byte array.
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());

		// Files without an import of javax.crypto.spec.IvParameterSpec are skipped entirely,
		// including ones that use the fully qualified name inline.
		boolean noCryptoImport = containsNoCryptoImport(ast);

		if (noCryptoImport) {
			return;
		}

		// The resolver allows only constructors of the qualified type to match, not other classes
		// that share the simple name.
		JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(
				context.getRootEntity(getCodeViewOption()));
		List<JavaMethodCallMatcher.MethodCall> constructorCalls = CONSTRUCTOR_CALL_MATCHER.find(context, typeResolver);

		for (JavaMethodCallMatcher.MethodCall constructorCall : constructorCalls) {
			// Calls in field initializers or other non-statement entities are ignored.
			if (constructorCall.entity().getType() != EShallowEntityType.STATEMENT) {
				continue;
			}
			analyzeConstructorCall(constructorCall.entity());
		}
	}

	/** Check whether the AST does not import {@code IvParameterSpec}. */
	private static boolean containsNoCryptoImport(List<ShallowEntity> ast) {
		return LanguageFeatureParser.JAVA.getImportsByPrefix(ast, FULL_QUALIFIER).isEmpty();
	}

	/** Analyze the constructor call. */
	private void analyzeConstructorCall(ShallowEntity constructorCall) {
		// The exclusions are checked in order and any one of them suppresses the finding; the
		// cheap token checks come before the sibling scans.
		if (isDynamicConstructor(constructorCall)) {
			return;
		}

		if (isMethodParameter(constructorCall)) {
			return;
		}

		if (hasDynamicAssignment(constructorCall)) {
			return;
		}

		if (isUsedForDecryption(constructorCall)) {
			return;
		}

		createFinding(constructorCall);
	}

	/** Check if the statement is used for decryption, i.e. it contains {@code DECRYPT_MODE} itself or it is assigned
	 * to a variable which later appears in a statement containing {@code DECRYPT_MODE}, e.g. <code>
	 *     cipher.init(Cipher.DECRYPT_MODE, key, iv);
	 * </code>. Other usages of the variable, e.g.
	 * <code>
	 *     logger.info("decryption iv: " + iv);
	 * </code> will not be recognized.
	 *
	 * @param statementWithConstructorCall The {@link ShallowEntity} of type STATEMENT containing the constructor call.
	 * @return {@code true} if the IV construction should not be flagged
	 */
	private static boolean isUsedForDecryption(ShallowEntity statementWithConstructorCall) {
		// Copied so that subList below refers to a stable list.
		List<IToken> tokens = new ArrayList<>(statementWithConstructorCall.includedTokens());

		if (statementContainsDecryption(tokens)) {
			return true;
		}

		// extract variable from assignment; the index of the first equals sign indicates the end of assignment
		int eqIndex = CollectionUtils.indexOfFirstMatch(
				tokens,
				token -> token.getType() == ETokenType.EQ
		);
		// Without an assignment there is no variable to follow into later statements.
		if (eqIndex == -1) {
			return false;
		}
		List<IToken> variableTokens = tokens.subList(0, eqIndex);
		// The entity name, not the tokens before '=', is what later statements are compared
		// against.
		String variableName = statementWithConstructorCall.getName();
		if (variableTokens.isEmpty()) {
			return false;
		}

		ShallowEntity nextStatement = getSubsequentSiblingEntity(statementWithConstructorCall);
		// Only later siblings in the same block are searched; uses inside nested blocks or other
		// methods are not seen.
		while (nextStatement != null) {
			// try to separate decryption case from logging or other usages
			if (statementContainsDecryption(nextStatement.includedTokens()) &&
				nextStatement.includedTokens().stream()
						.anyMatch(t -> t.getType() == ETokenType.IDENTIFIER && t.getText().equals(variableName))) {
				return true;
			}
			nextStatement = getSubsequentSiblingEntity(nextStatement);
		}
		return false;
	}

	private static boolean statementContainsDecryption(List<IToken> tokens) {
		return tokens.stream().anyMatch(t -> t.getType() == ETokenType.IDENTIFIER && t.getText().equals("DECRYPT_MODE"));
	}

	/** Returns whether the given constructor call is dynamic,
	 * i.e. IV calls <code>generateSeed()</code> directly within the constructor call. */
	private static boolean isDynamicConstructor(ShallowEntity constructor) {
		// Recognizes only the form new IvParameterSpec(rnd.generateSeed(...)) with a single
		// identifier as receiver.
		return DYNAMIC_IV_CONSTRUCTOR_PATTERN.matchesAnywhere(constructor.ownStartTokens());
	}

	/** Returns whether the given constructor call uses its IV as the method parameter. */
	private static boolean isMethodParameter(ShallowEntity constructor) {
		// getting variable name; name group marks variable
		TokenPatternMatch match = IV_CONSTRUCTOR_PATTERN.findFirstMatch(constructor.ownStartTokens());
		// No match when the argument is not a dotted identifier, e.g. a literal or a call
		// expression.
		if (match == null) {
			return false;
		}
		TokenPattern qualifierPattern = buildQualifierPattern(match.groupTokens(0));

		// looking at the enclosing method
		Optional<ShallowEntity> method =
				ShallowEntityTraversalUtils.findEntityOrParentEntity(
						constructor,
						entity -> entity.getType() == EShallowEntityType.METHOD
		);

		// A match in the method's own start tokens means the IV source appears in the signature,
		// i.e. it is a parameter.
		return method.isPresent() && qualifierPattern.matchesAnywhere(method.get().ownStartTokens());
	}

	/** Returns whether the given constructor call has a dynamically assigned IV,
	 * e.g. <code>random.nextBytes(iv)</code>. */
	private static boolean hasDynamicAssignment(ShallowEntity constructor) {
		TokenPatternMatch match = IV_CONSTRUCTOR_PATTERN.findFirstMatch(constructor.ownStartTokens());
		if (match == null) {
			return false;
		}

		// variable is group of name
		TokenPattern qualifierPattern = buildQualifierPattern(match.groupTokens(0));

		// Walks backwards up to the enclosing method header; the nearest assignment or use decides
		// the result.
		ShallowEntity predecessor = ShallowEntityTraversalUtils.getPreviousEntity(constructor);
		while (predecessor != null && predecessor.getType() != EShallowEntityType.METHOD) {
			// A static assignment is checked first because it would also match the generic "iv ="
			// alternative of the dynamic pattern.
			if (staticAssignment(qualifierPattern).matchesAnywhere(predecessor.ownStartTokens())) {
				return false;
			}else if (dynamicAssignment(qualifierPattern).matchesAnywhere(predecessor.ownStartTokens())) {
				return true;
			}
			// Stops with false at the start of the method or block when no assignment is found.
			predecessor = getPreviousEntity(predecessor);
		}

		return false;
	}

	/** Token pattern for the static assignment of an iv. */
	private static TokenPattern staticAssignment(TokenPattern qualifierPattern) {
		return new TokenPattern().sequence(qualifierPattern, EQ, STATIC_IV_PATTERN);
	}

	/** Token pattern for the dynamic assignment of an iv. */
	private static TokenPattern dynamicAssignment(TokenPattern iv) {
		// The third alternative uses skipUntil, so iv may appear anywhere after get(, e.g.
		// buffer.get(offset, iv).
		return new TokenPattern()
				.alternative(
						new TokenPattern().sequence(iv, EQ),
						new TokenPattern().sequence(DOT, NEXT_BYTES_MATCHER, LPAREN, iv),
						new TokenPattern().sequence(DOT, GET_MATCHER, LPAREN).skipUntil(iv)
				);
	}

	/** Build a qualifier for the given tokens. */
	private static TokenPattern buildQualifierPattern(List<IToken> tokens) {
		// An empty group cannot describe a variable, so a pattern that never matches keeps both
		// callers returning false.
		if (tokens.isEmpty()) {
			return TokenPattern.NEVER_MATCHING_PATTERN;
		}
		TokenPattern pattern = new TokenPattern();
		// Only identifiers and dots are copied, e.g. this.iv becomes IDENTIFIER("this") DOT
		// IDENTIFIER("iv").
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.IDENTIFIER) {
				pattern.sequence(IDENTIFIER.and(hasText(token.getText())));
			} else if (token.getType() == ETokenType.DOT) {
				pattern.sequence(DOT);
			}
		}
		return pattern;
	}

	/** Create finding for the given constructor. */
	private void createFinding(ShallowEntity constructor) {
		buildFinding(
				"Use a dynamically-generated, random IV",
				buildLocation().forEntity(constructor)
		).createAndStore();
	}
}
