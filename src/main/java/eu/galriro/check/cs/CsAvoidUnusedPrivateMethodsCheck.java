package eu.galriro.check.cs;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateMethodsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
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
import eu.galriro.check.framework.util.cs.CsCheckUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * Finds and reports private, non-protected methods that are not used.
 * 
 * Limitations:
 * 
 * Short-cut evaluation of method calls in an if conditional reduces the number of calls which are actually evaluated.
 * 
 * <pre>
 * if (false &amp;&amp; this.someMethod()) {
 * }
 * </pre>
 * 
 * Example:
 * 
 * <pre>
 * public class BaseConverter
 * {
 *     public int baseConverterCall()
 *     {
 *         # The private method foo() is called and considered as 'used', even though  
 *         # it is not considered because of the shortcut evaluation introduced by the &&-operator
 *         if (DateTime.now != null && foo() == 0) 
 *         {
 *             return DateTime.now();
 *         }
 *         return 7;
 *     }
 *     
 *     private foo()
 *     {
 *         return 8;
 *     }
 * }
 * </pre>
 */
@Check(id = "cqse-cs-avoid-unused-private-methods", languages = ELanguage.CS,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CsAvoidUnusedPrivateMethodsCheck extends CLikeAvoidUnusedPrivateMethodsCheckBase {

	/** Method that is implicitly implemented when creating a record and overriding ToString. */
	private static final String PRINT_MEMBERS = "PrintMembers";

	/** Constructor. */
	public CsAvoidUnusedPrivateMethodsCheck() {
		// The base constructor receives the C# parser and the field is set again here, so both
		// hold the same parser for the lookups the base class makes.
		super(LanguageFeatureParser.CS);
		this.languageFeatureParser = LanguageFeatureParser.CS;
	}

	/**
	 * Collects every name that counts as a use; a private method is reported only when no entry
	 * here matches it. Duplicates are harmless because only presence matters.
	 */
	@Override
	protected List<MethodDescription> getMethodCalls() throws CheckException {
		List<MethodDescription> methodCalls = new ArrayList<>();

		// Determine method calls in already identified entities
		for (ShallowEntity methodCallEntity : getUnfilteredStatementAndAttributeEntities()) {
			// Search method calls in .Net-specific tokens
			methodCalls.addAll(extractMethodCallsFromEntity(methodCallEntity, methodCallEntity.includedTokens()));
			// Interpolated strings are scanned separately because calls inside them are not
			// visible as ordinary call tokens of the entity.
			methodCalls.addAll(extractMethodCallsFromInterpolatedCallTokens(methodCallEntity));
			methodCalls.addAll(extractMethodCallsFromMethodReferences(methodCallEntity));
		}

		// Calls in constructor parameters and in this or base initializers are not part of the
		// statement entities scanned above, so they are added here.
		methodCalls.addAll(extractMethodCallsFromConstructorEntities());

		methodCalls.addAll(extractSuperClassConstructorCalls());

		// Attribute arguments that name methods by string or nameof are uses too, although no call
		// syntax appears for them.
		methodCalls.addAll(extractMethodReferencesFromNunitTestCaseSourceAnnotations());
		methodCalls.addAll(extractIdentifiersFromDynamicDataAttributes());

		return methodCalls;
	}

	/**
	 * Handles the super class constructor call case. For example in the following code snippet <code>Dispose</code> is
	 * called; {@code A()} is not but this should not raise a finding with this check. Therefore all droped super class
	 * constructor calls must be added manually:
	 * 
	 * <pre>
	 * private class A : Stream
	 * {
	 *   private void Dispose()
	 *   {}
	 * }
	 * </pre>
	 */
	private List<MethodDescription> extractSuperClassConstructorCalls() throws CheckException {

		List<ShallowEntity> entities = ShallowEntityTraversalUtils
				.listEntitiesOfType(getAbstractSyntaxTree(), EShallowEntityType.TYPE);

		// Each type declaration may contribute zero or more base constructor calls; an empty
		// stream adds nothing.
		return entities.stream().flatMap(CsAvoidUnusedPrivateMethodsCheck::createCallsForTypeEntity).toList();
	}

	private static Stream<MethodDescription> createCallsForTypeEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// Only tokens after the colon of the base list are searched, so identifiers in the type's
		// own name or generic parameters are not taken as calls.
		int start = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.COLON);

		// Every identifier directly followed by an opening parenthesis after the colon counts as a
		// call, with unknown arity (-1).
		return TokenStreamUtils
				.firstTokenOfTypeSequences(tokens, start, ETokenType.IDENTIFIER, ETokenType.LPAREN).stream()
				.map(i -> tokens.get(i).getText())
				.map(n -> createMethodCall(n, entity));
	}

	/**
	 * Candidates must be private, not protected, not constructors, directly inside a non-partial
	 * type, and not a record's PrintMembers or a Main method.
	 */
	@Override
	protected List<MethodDescription> getMethodDefinitionsToCheck()
			throws CheckException {
		// Select methods as candidates for checking
		List<ShallowEntity> methodDefinitions = ShallowEntityTraversalUtils
				.selectEntities(context.getAbstractSyntaxTree(getCodeViewOption()),
						nestedEntity -> parentEntityIsNonPartialType(nestedEntity)
								&& isPrivateNonProtectedMethod(nestedEntity)
								&& !isRecordPrintMembers(nestedEntity));

		return extractMethodDefinitions(CollectionUtils.filter(methodDefinitions,
				m -> !CsCheckUtils.isMainMethod(m)));
	}

	/**
	 * We skip the <code>PrintMembers</code> method of records. This method is implicitly added by the compiler to create
	 * the <code>ToString</code> method.
	 */
	private static boolean isRecordPrintMembers(ShallowEntity methodEntity) {
		// A method with this name outside a record is still checked normally.
		if (!PRINT_MEMBERS.equals(methodEntity.getName())) {
			return false;
		}

		ShallowEntity parent = methodEntity.getParent();

		// A method whose parent is missing is never treated as the record member.
		return parent != null && "record".equals(parent.getSubtype());

	}

	private static boolean isPrivateNonProtectedMethod(ShallowEntity nestedEntity) {
		// A method counts as private only when the private keyword appears in its own start
		// tokens; a protected private method is excluded.
		return nestedEntity.getType() == EShallowEntityType.METHOD
				&& !nestedEntity.getSubtype().equals("constructor")
				&& TokenStreamUtils.contains(nestedEntity.ownStartTokens(), ETokenType.PRIVATE)
				&& !TokenStreamUtils.contains(nestedEntity.ownStartTokens(), ETokenType.PROTECTED);
	}

	/**
	 * Partial types are skipped because other parts of the type can call the method from another
	 * file.
	 */
	private static boolean parentEntityIsNonPartialType(ShallowEntity nestedEntity) {
		return nestedEntity.getParent() != null
				&& nestedEntity.getParent().getType() == EShallowEntityType.TYPE
				&& !TokenStreamUtils.contains(nestedEntity.getParent().ownStartTokens(), ETokenType.PARTIAL);
	}

	/**
	 * Retrieve a list of all tokens which represents the possible method or constructor calls in interpolated strings.
	 * 
	 * @param entity
	 *            The entity with the interpolated calls.
	 * @return A list with token lists. Each token list represents one interpolated call.
	 */
	private static List<List<IToken>> getInterpolatedCallTokens(ShallowEntity entity) {
		return CsCheckUtils.tokenizeInterpolatedCalls(CsCheckUtils.extractInterpolatedCalls(entity.includedTokens()));
	}

	/**
	 * Retrieve a list of all method descriptions which contains the possible method or constructor calls in
	 * interpolated strings.
	 * 
	 * @param entity
	 *            The entity with the interpolated calls.
	 * @return A list with message descriptions. Each message description represents one interpolated call.
	 */
	private List<MethodDescription> extractMethodCallsFromInterpolatedCallTokens(ShallowEntity entity) {
		List<MethodDescription> methodCalls = new ArrayList<>();
		// Each token list is scanned twice: once for method references and once, without its
		// braces, for ordinary calls.
		for (List<IToken> tokens : getInterpolatedCallTokens(entity)) {
			// Parameter/Code length
			// Check is not able to check parameter length yet 
			// but interpolated parameter may not be a feasible faulty call
			methodCalls.addAll(extractMethodCallsFromTokens(entity, tokens));

			// Without open and closed curly brace
			tokens = tokens.subList(1, tokens.size() - 1);
			// The sublist assumes each token list starts and ends with a brace and has at least
			// two tokens.
			methodCalls.addAll(super.extractMethodCallsFromEntity(entity, tokens));
		}

		return methodCalls;
	}

	private static List<MethodDescription> extractMethodCallsFromMethodReferences(ShallowEntity entity) {
		return extractMethodCallsFromTokens(entity, entity.includedTokens());
	}

	private static List<MethodDescription> extractMethodCallsFromTokens(ShallowEntity entity,
			List<IToken> tokens) {
		List<MethodDescription> methodCalls = new ArrayList<>();

		// Only the first recorded arity per name is used, so a name referenced with several
		// arities yields a single description.
		SetMap<String, Integer> methodReferencesWithArities = CsCheckUtils.retrieveMethodReferences(tokens);

		// The class name is taken from position 0 of the given tokens, so all references are
		// attributed to the same class.
		String className = getClassName(entity, tokens, 0);

		for (String methodName : methodReferencesWithArities.getKeys()) {
			int numberOfParameters = methodReferencesWithArities.getCollection(methodName).iterator().next();

			methodCalls.add(new MethodDescription(methodName, className, numberOfParameters, false, entity));
		}

		return methodCalls;
	}

	/**
	 * Retrieves all calls to methods or constructors in or as part of the
	 * constructor call parameters or in this or base calls.
	 */
	private List<MethodDescription> extractMethodCallsFromConstructorEntities()
			throws CheckException {
		List<MethodDescription> methodCalls = new ArrayList<>();

		// Only method entities with the subtype "constructor" are visited.
		List<ShallowEntity> entities = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				getAbstractSyntaxTree(), Collections.singleton(EShallowEntityType.METHOD),
				Collections.singleton("constructor"));

		for (ShallowEntity constructorEntity : entities) {
			// Retrieve calls in constructor call parameters
			List<IToken> parameterTokens = LanguageFeatureParser.CS
					.getConstructorCallParameterTokens(constructorEntity);
			methodCalls.addAll(extractMethodCallsFromEntity(constructorEntity, parameterTokens));

			// Retrieve calls or function references in this or base calls
			extractMethodCallsFromFunctionReferencesInThisOrBaseCallsInConstructorEntities(constructorEntity,
					methodCalls);
		}

		return methodCalls;
	}

	/**
	 * Searches for method calls or function references in this or base calls and add these to the
	 * method calls.
	 */
	private static void extractMethodCallsFromFunctionReferencesInThisOrBaseCallsInConstructorEntities(
			ShallowEntity constructorEntity, List<MethodDescription> methodCalls) {
		ShallowEntity parentEntity = ShallowEntityTraversalUtils
				.findParentEntity(constructorEntity, EntitySelectionPredicates.type()).orElse(null);

		// Without an enclosing type the class name stays empty.
		String className = "";
		if (parentEntity != null) {
			className = parentEntity.getName();
		}

		UnmodifiableList<IToken> ownStartTokens = constructorEntity.ownStartTokens();

		for (int i = 0; i < ownStartTokens.size(); i++) {
			// An identifier followed by ")" or "," is taken as a function reference passed to this
			// or base, e.g. base(Handler) or base(a, Handler); its arity is recorded as 0.
			if (ownStartTokens.get(i).getType() == ETokenType.IDENTIFIER
					&& i < ownStartTokens.size() - 1
					&& (ownStartTokens.get(i + 1).getType() == ETokenType.RPAREN
					|| ownStartTokens.get(i + 1).getType() == ETokenType.COMMA)) {
				methodCalls.add(new MethodDescription(
						ownStartTokens.get(i).getText(),
						className,
						0,
						false,
						constructorEntity));
			}
		}
	}

	/**
	 * Detects and extracts the function references in NunitTestCase source annotations, e.g.:
	 * 
	 * <pre>
	 * [TestCaseSource(nameof(CreateFirstBeachScenario))]
	 * </pre>
	 */
	private List<MethodDescription> extractMethodReferencesFromNunitTestCaseSourceAnnotations()
			throws CheckException {
		List<MethodDescription> result = new ArrayList<>();
		for (ShallowEntity annotation : getMetaAttributeAnnotations()) {
			UnmodifiableList<IToken> annotationTokens = annotation.ownStartTokens();
			int index = TokenStreamTextUtils.findFirst(annotationTokens, "TestCaseSource");
			// Skips attributes without TestCaseSource or where it is the last token, since no
			// argument list can follow.
			if (index == -1 || index + 1 >= annotationTokens.size()) {
				continue;
			}
			List<IToken> tokens = TokenStreamUtils.tokensBetweenWithNesting(annotationTokens,
					index + 1, ETokenType.LPAREN, ETokenType.RPAREN);
			for (IToken token : tokens) {
				// String literals name the method directly; quotes are stripped so "Foo" becomes
				// Foo.
				if (token.getType() == ETokenType.STRING_LITERAL) {
					String text = token.getText().replaceAll("\"", "");
					result.add(createMethodCall(text, annotation));
					continue;
				}
				// Every identifier inside the parentheses is recorded, including nameof itself,
				// which only adds an unused name.
				if (token.getType() == ETokenType.IDENTIFIER) {
					result.add(createMethodCall(token.getText(), annotation));
				}
			}
		}
		return result;
	}

	/**
	 * Detects and extracts the function references in dynamic data annotations, e.g.:
	 * 
	 * <pre>
	 * [DynamicData(nameof(InvalidAddresses))]
	 * </pre>
	 */
	private List<MethodDescription> extractIdentifiersFromDynamicDataAttributes() throws CheckException {
		// Retrieve all annotations with DynamicData attributes
		List<ShallowEntity> attributes = getMetaAttributeAnnotations().stream()
				.filter(attribute -> attribute.ownStartTokens().size() > 4
						&& attribute.ownStartTokens().get(1).getText().equals("DynamicData"))
				.toList();

		// Check each extract each given token which represents a possible method usage 
		//    except `nameof` looking like `nameof(MethodName)`
		List<MethodDescription> result = new ArrayList<>();
		for (ShallowEntity attribute : attributes) {
			List<IToken> tokens = attribute.ownStartTokens();
			// Scanning starts at index 2, past the bracket and the DynamicData name checked by the
			// filter, which needs more than four tokens.
			for (int i = 2; i < tokens.size(); i++) {
				IToken token = tokens.get(i);
				if (token.getType() != ETokenType.IDENTIFIER) {
					continue;
				}

				// `nameof` looking like `nameof(MethodName)` has to be ignored
				if (!token.getText().equals("nameof")
						|| i + 1 >= tokens.size()
						|| tokens.get(i + 1).getType() != ETokenType.LPAREN) {
					// Arity -1 marks the call count as unknown.
					result.add(new MethodDescription(token.getText(), "", -1, false, attribute));
				}
			}
		}

		return result;
	}

	private List<ShallowEntity> getMetaAttributeAnnotations() throws CheckException {
		return ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				getAbstractSyntaxTree(),
				Collections.singleton(EShallowEntityType.META),
				Collections.singleton("attribute annotation"));
	}

	/** Creates a {@link MethodDescription} */
	private static MethodDescription createMethodCall(String methodName, ShallowEntity entity) {
		// Empty class name and arity -1 mean the call is matched by name alone.
		return new MethodDescription(methodName, "", -1, false, entity);
	}

}
