package eu.galriro.check.java;

import static eu.galriro.check.framework.matcher.ITokenMatcher.hasText;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.IMPLEMENTS;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.STRING_LITERAL;
import static eu.galriro.check.framework.scanner.ETokenType.VAR;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;
import static eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils.listEntitiesOfType;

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
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Flags synchronous invoke calls that a Lambda handler makes directly or through methods of its
 * own class that it calls.
 */
@Check(id = "java:S6246", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AwsLambdaSyncInvokeCheck extends CheckImplementationBase {

	/** The message for the finding. */
	private static final String FINDING_MESSAGE = "Avoid synchronous calls to other lambdas to prevent scalability issues.";

	/**
	 * Both patterns using these indices define only one group, so index 0 is the only valid value.
	 */
	private static final int HANDLER_TYPE_GROUP = 0;
	private static final int METHOD_NAME_GROUP = 0;

	/** Matches all tokens that may appear in the "implements" list of a class. */
	private static final ITokenMatcher TOKEN_IN_IMPLEMENTS_LIST = ITokenMatcher
			.anyOfType(ETokenType.IDENTIFIER, ETokenType.COMMA, ETokenType.DOT, ETokenType.LT,
					ETokenType.GT, ETokenType.QUESTION, ETokenType.EXTENDS, ETokenType.SUPER)
			/* The handler names are excluded so that the repetition stops at the first handler type. */
			.except(hasText("RequestHandler", "RequestStreamHandler"));

	/** Pattern to find an "implements" list that contains the "RequestHandler" or "RequestStreamHandler" identifiers.*/
	private static final TokenPattern LAMBDA_HANDLER_IMPLEMENTS_PATTERN = TokenPattern.of()
			.sequence(IMPLEMENTS)
			.repeated(TOKEN_IN_IMPLEMENTS_LIST).sequence(hasText(
			"RequestHandler", "RequestStreamHandler")).group(HANDLER_TYPE_GROUP);

	/** Matches one segment of a (possibly generic) type name, e.g. {@code Map<String, Object>}. */
	private static final TokenPattern TYPE_NAME_SEGMENT = TokenPattern.of().sequence(IDENTIFIER,
			TokenPattern.of().skipNested(LT, GT, true));
	/**
	 * Matches handleRequest(Type name, Context name) with no further parameters; the request type
	 * may be qualified and generic, e.g. java.util.Map<String, Object>.
	 */
	private static final TokenPattern REQUEST_HANDLER_SIGNATURE_PATTERN = TokenPattern.of().sequence(
			IDENTIFIER.and(hasText("handleRequest")),
			LPAREN, /* datatype */
			TokenPattern.of().sequence(TYPE_NAME_SEGMENT)
					.repeated(DOT, TYPE_NAME_SEGMENT),
			/* variable for request */ IDENTIFIER, COMMA,
			IDENTIFIER.and(hasText("Context")), IDENTIFIER, // parameters for context
			RPAREN
					/* exclude arbitrary parameters at the end */
	);

	/**
	 * Matches handleRequest(InputStream in, OutputStream out, Context ctx) exactly; qualified
	 * stream types such as java.io.InputStream are not matched.
	 */
	private static final TokenPattern REQUEST_STREAM_HANDLER_SIGNATURE_PATTERN = TokenPattern.of().sequence(
			/* signature pattern for handleRequest in RequestStreamHandler*/
			IDENTIFIER.and(hasText("handleRequest")),
			LPAREN,
			IDENTIFIER.and(hasText("InputStream")),
				/* name for input stream */ IDENTIFIER,
			COMMA,
			IDENTIFIER.and(hasText("OutputStream")),
				/* name for output stream */ IDENTIFIER,
			COMMA,
			IDENTIFIER.and(hasText("Context")),
				/* name for context */ IDENTIFIER,
			RPAREN
	);

	/**
	 * Pattern to find calls of the form {@code .invoke(idVar)}. The group captures the name of the request variable
	 * passed to {@code invoke}.
	 */
	private static final TokenPattern LAMBDA_INVOKE_PATTERN = TokenPattern.of()
			.sequence(DOT, hasText("invoke"), LPAREN).sequence(IDENTIFIER).group(0)
			.sequence(RPAREN);

	/** Matches a method invocation, e.g. `foo(...)`, and identifies the name.
	 *
	 * <p>Possible improvement: this could be able to match more complex structures: <code>foo.bar().score</code></p>
	 */
	private static final TokenPattern METHOD_CALL_PATTERN = TokenPattern.of().sequence(
					IDENTIFIER).group(METHOD_NAME_GROUP)
			.sequence(LPAREN);

	/** The possible states a {@code InvokeRequest} can be in. */
	private enum EInvocationState {
		/**
		 * An InvokeRequest is SYNC from its declaration unless an invocation type of "Event" or
		 * "DryRun" is given as a string literal.
		 */
		SYNC,
		ASYNC,
		/** Use conservative approach and assume that calling {@code invoke} may be problematic.*/
		UNKNOWN
	}

	@Override
	public void execute() throws CheckException {
		// Only class entities are inspected; interfaces, enums and records are skipped by the
		// subtype filter below.
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());

		listEntitiesOfType(ast, TYPE).stream()
				.filter(type -> "class".equals(type.getSubtype()))
				.forEach(this::analyzeIfLambdaHandler);
	}

	private void analyzeIfLambdaHandler(ShallowEntity classEntity) {
		// Classes without a handler interface or without a matching handleRequest produce no
		// findings at all.
		findHandlerMethod(classEntity).ifPresent(handlerMethod -> {
			// Overloaded methods share a name, so only the first overload is kept and calls to the
			// others resolve to it.
			Map<String, ShallowEntity> methodsInClass = classEntity.getChildren().stream()
					.filter(child -> child.getType() == METHOD)
					.collect(Collectors.toMap(ShallowEntity::getName, it -> it, (a, b) -> a));
			analyzeReachableMethods(handlerMethod, methodsInClass);
		});
	}

	/**
	 * If the class implements {@code RequestHandler} or {@code RequestStreamHandler}, it will find the
	 * {@code handleRequest} method.
	 */
	private static Optional<ShallowEntity> findHandlerMethod(ShallowEntity classEntity) {
		// Only the class's own start tokens are searched, so the implements clause must be written
		// on this class itself.
		return Optional.ofNullable(LAMBDA_HANDLER_IMPLEMENTS_PATTERN.findFirstMatch(classEntity.ownStartTokens()))
				.map(match -> match.groupString(HANDLER_TYPE_GROUP))
				.flatMap(handlerType -> locateHandlerMethod(classEntity, handlerType));
	}

	/**
	 * The handler type is the text captured by the implements pattern, which can only be one of
	 * the two names below.
	 */
	private static @NonNull Optional<ShallowEntity> locateHandlerMethod(ShallowEntity classEntity, String handlerType) {
		/* use the correct signature pattern to search for the matching function signature */
		TokenPattern signaturePattern = switch (handlerType) {
			case "RequestHandler" -> REQUEST_HANDLER_SIGNATURE_PATTERN;
			case "RequestStreamHandler" -> REQUEST_STREAM_HANDLER_SIGNATURE_PATTERN;
			// Unreachable with the current implements pattern, but it keeps the switch total if
			// more handler names are added.
			default -> null; };

		/* unknown handler type */
		if (signaturePattern == null) {
			return Optional.empty();
		}

		// Only direct children are searched, so a handleRequest in a nested class is never treated
		// as the entry point.
		return classEntity.getChildren().stream()
				/* immediate children with type method and name handleRequest */
				.filter(child -> EShallowEntityType.METHOD == child.getType() &&
									"handleRequest".equals(child.getName()))
				/* with matching signature pattern */
				.filter(method -> signaturePattern.matchesAnywhere(method.ownStartTokens()))
				/* select first matching handleRequest match */
				.findFirst();
	}

	/**
	 * Breadth-first search over calls resolved by simple name from the entry point; the set stops
	 * recursion and call cycles.
	 */
	private void analyzeReachableMethods(
			ShallowEntity entryPoint,
			Map<String, ShallowEntity> methodsInClass) {
		Set<ShallowEntity> reachableMethods = new HashSet<>();
		Queue<ShallowEntity> worklist = new ArrayDeque<>();
		worklist.add(entryPoint);

		while (!worklist.isEmpty()) {
			// get first element of worklist and remove it
			ShallowEntity currentMethod = worklist.poll();

			// A method is expanded only on first visit, so each reachable method is analyzed
			// exactly once.
			if (reachableMethods.add(currentMethod)) {
				// if currentMethod is a new addition to the set, search for other referenced
				// methods inside currentMethod
				worklist.addAll(findInternalCallees(currentMethod, methodsInClass));
			}
		}

		// analyze each reachable method individually for intra-method state, that always resets at the start of every
		// method
		reachableMethods.forEach(this::analyzeMethodForSyncInvokes);
	}

	/**
	 * Each method gets a fresh tracker, so a request built in one method and invoked in another is
	 * never flagged.
	 */
	private void analyzeMethodForSyncInvokes(ShallowEntity methodEntity) {
		StateTracker stateTracker = new StateTracker();

		/* split the method body into atomic statements */
		List<ShallowEntity> statements =
				listEntitiesOfType(List.of(methodEntity), STATEMENT);

		/* process all statements in the order they appear in the scope of this method
		 * use the order step updateState() after checks to ensure in order processing */
		for (ShallowEntity statement : statements) {
			// The check runs before the update so that the invoke statement is judged by the state
			// left by earlier statements.
			checkForViolation(statement, stateTracker);
			stateTracker.updateState(statement.ownStartTokens());
		}
	}

	private void checkForViolation (ShallowEntity statement, StateTracker stateTracker) {
		TokenPatternMatch invokeMatch = LAMBDA_INVOKE_PATTERN.findFirstMatch(statement.ownStartTokens());
		if (invokeMatch != null) {
			String invokedVar = invokeMatch.groupString(0);

			// An untracked variable returns null, and UNKNOWN and ASYNC requests are not reported
			// either; only a proven SYNC produces a finding.
			if (stateTracker.get(invokedVar) == EInvocationState.SYNC) {
				buildFinding(FINDING_MESSAGE, buildLocation().forEntity(statement)).createAndStore();
			}
		}
	}

	/** Finds the names of all methods that are called from inside the body of one method. */
	private static Set<ShallowEntity> findInternalCallees(
			ShallowEntity methodEntity,
			Map<String, ShallowEntity> allMethods) {
		/* Should we also handle internal statements of nested methods? Unclear, simpler for now. */
		List<ShallowEntity> statements = listEntitiesOfType(List.of(methodEntity), STATEMENT);

		// Any identifier followed by a parenthesis counts as a call, so a name such as obj.helper(
		// also resolves to this class's helper method.
		return statements.stream()
				.flatMap(statement -> METHOD_CALL_PATTERN.findAll(statement.ownStartTokens()).stream())
				.map(match -> match.groupString(METHOD_NAME_GROUP))
				/* check if the match actually belongs to a methodOfClass */
				.filter(allMethods::containsKey)
				/* resolve the name to corresponding entity */
				.map(allMethods::get)
				.collect(Collectors.toSet());
	}

	/**
	 * Track the state of objects based on tokens.
	 *
	 * <p>A stateTracker must be used per method body since it should reset at the start of each method to avoid false
	 * negative. This prevents mixing different variables with the same name across separate functions</p>
	 */
	private static class StateTracker {

		/**
		 * Group indices are separate for each pattern: declaration and start patterns use 0, the
		 * setter pattern uses 1 for its second group.
		 */
		private static final int VAR_NAME_GROUP = 0;
		private static final int VALUE_GROUP = 1;

		/** Matches a variable declaration of type {@code InvokeRequest} or declared with {@code var}. */
		private static final TokenPattern INVOKE_REQUEST_DECL_PATTERN = TokenPattern.of()
				.alternative(
						/* accept `InvokeRequest <variable>` */
						IDENTIFIER.and(hasText("InvokeRequest")),
						/* accept `var <variable>` as a local variable declaration */
						VAR)
				.sequence(IDENTIFIER).group(VAR_NAME_GROUP);

		/** Matches a variable defined at the start of a statement. */
		private static final TokenPattern STATEMENT_START_VAR_PATTERN = TokenPattern.of().beginningOfStream()
				.optional(LPAREN)
				.sequence(IDENTIFIER).group(VAR_NAME_GROUP);

		/**
		 * Matches a call to a setter or a with method with a string literal parameter to set the
		 * <code>invocationType</code> field.
		 */
		private static final TokenPattern INVOCATION_TYPE_SETTER_PATTERN = TokenPattern.of()
				.sequence(DOT, hasText(
						"setInvocationType", "withInvocationType"), LPAREN)
				.sequence(STRING_LITERAL).group(VALUE_GROUP)
				.sequence(RPAREN);

		/**
		 * Matches a call to a setter or a with method where the parameter is not a string literal. The
		 * <code>invocationType</code> is treated as unknown in this case.
		 */
		private static final TokenPattern UNKNOWN_SETTER_PATTERN = TokenPattern.of()
				.sequence(DOT, hasText(
						"setInvocationType", "withInvocationType"), LPAREN)
				.notFollowedBy(STRING_LITERAL);

		/** Simply matches any identifier. */
		private static final TokenPattern IDENTIFIER_PATTERN = TokenPattern.of()
				.sequence(IDENTIFIER).group(VAR_NAME_GROUP);

		/**
		 * Keyed by simple variable name; a later declaration with the same name overwrites the
		 * earlier state.
		 */
		private final Map<String, EInvocationState> requestStates = new HashMap<>();

		/** Update method-wide state based on token list from one statement. */
		public void updateState(List<IToken> tokens) {
			// try out each pattern until we find a matching one
			if (handleVariableDeclaration(tokens)
					/* Right now we assume the tokens contain one statement only.
					 * We may have to extend handling to tokens with multiple statements on one line. */
					|| isInvokeCall(tokens)
					|| handleKnownSetters(tokens)) {
				// The first matching handler wins, so a declaration that also calls invoke is
				// treated only as a declaration.
				return; // a pattern matched and was handled
			}

			// revert to default handler if no pattern matches
			handleUnknownSideEffects(tokens);
		}

		/**
		 * Returns null for names that were never declared as InvokeRequest or var.
		 */
		public EInvocationState get(String varName) {
			return requestStates.get(varName);
		}

		/**
		 * Any var declaration is tracked as a request too, so unrelated var locals enter the map
		 * as SYNC.
		 */
		private boolean handleVariableDeclaration(List<IToken> tokens) {
			TokenPatternMatch declMatch = INVOKE_REQUEST_DECL_PATTERN.findFirstMatch(tokens);
			if (declMatch != null) {
				String varName = declMatch.groupString(VAR_NAME_GROUP);

				// InvokeRequest can currently be a Builder Object -> determine state based on chained functions
				requestStates.put(varName, determineInitialStateFromChain(tokens));
				return true; // we handled the tokens
			}
			return false;
		}

		/** Checks if tokens contain a call to {@code invoke(...)}. */
		private static boolean isInvokeCall(List<IToken> tokens) {
			// Invoke statements do not change state, which keeps the request reusable for later
			// checks in the same method.
			return LAMBDA_INVOKE_PATTERN.matchesAnywhere(tokens);
		}

		/**
		 * Applies only when the statement begins with a tracked variable, optionally after one
		 * opening parenthesis, e.g. req.setInvocationType(...).
		 */
		private boolean handleKnownSetters(List<IToken> tokens) {
			return Optional.ofNullable(STATEMENT_START_VAR_PATTERN.findFirstMatch(tokens))
					.map(match -> match.groupString(VAR_NAME_GROUP))
					.filter(requestStates::containsKey)
					.map(varName -> updateStateFromKnownSetters(tokens, varName))
					.orElse(false);
		}

		/**
		 * Fallback: any tracked variable mentioned in an unrecognized statement, e.g. passed to a
		 * helper, becomes UNKNOWN and is no longer reported.
		 */
		private void handleUnknownSideEffects(List<IToken> tokens) {
			IDENTIFIER_PATTERN.findAll(tokens)
					.stream()
					.map(match -> match.groupString(VAR_NAME_GROUP))
					.filter(requestStates::containsKey)
					.forEach(varName -> requestStates.put(varName, EInvocationState.UNKNOWN));
		}

		/**
		 * Returns false when the statement starts with the variable but sets no invocation type,
		 * so the caller falls back to the unknown handler.
		 */
		private boolean updateStateFromKnownSetters(List<IToken> tokens, String varName) {
			TokenPatternMatch setterMatch = INVOCATION_TYPE_SETTER_PATTERN.findFirstMatch(tokens);
			if (setterMatch != null) {
				String type = setterMatch.groupString(VALUE_GROUP);
				// The token text keeps its quotes, so the comparison includes them; other literals
				// such as "RequestResponse" count as SYNC.
				if ("\"Event\"".equals(type) || "\"DryRun\"".equals(type)) {
					requestStates.put(varName, EInvocationState.ASYNC);
				} else {
					requestStates.put(varName, EInvocationState.SYNC);
				}
				return true;
			}

			// A non-literal argument, e.g. a constant or variable, cannot be evaluated, so it is
			// marked UNKNOWN instead of being guessed.
			if (UNKNOWN_SETTER_PATTERN.matchesAnywhere(tokens)) {
				requestStates.put(varName, EInvocationState.UNKNOWN);
				return true;
			}
			return false;
		}

		/** Initial state is sync and may be updated based on chained functions.
		 *
		 * Only asynchronous invocation types ("Event" or "DryRun") set via a string literal lead to the ASYNC state;
		 * everything else is treated as SYNC. */
		private static EInvocationState determineInitialStateFromChain(List<IToken> tokens) {
			// Only the first invocation-type call in the chain is considered; a non-literal
			// argument does not match and leaves the state SYNC.
			return Optional.ofNullable(INVOCATION_TYPE_SETTER_PATTERN.findFirstMatch(tokens))
					.map(match -> match.groupString(VALUE_GROUP))
					.filter(type -> "\"Event\"".equals(type) || "\"DryRun\"".equals(type))
					.map(type -> EInvocationState.ASYNC)
					.orElse(EInvocationState.SYNC);
		}
	}
}
