package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.Pair;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.tokens.TokenPattern;

/**
 * Language features of Java: imports, annotations, signatures, type hierarchies and test framework conventions, read
 * from the entities of the Java shallow parser (imports are top-level META entities named by the imported name,
 * annotations precede the annotated entity as siblings).
 */
public class JavaLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Simple names of the annotations that mark test methods in JUnit 4, JUnit 5 and TestNG. */
	private static final Set<String> TEST_ANNOTATION_SIMPLE_NAMES = Set.of("Test", "ParameterizedTest",
			"RepeatedTest", "TestFactory", "TestTemplate");

	/** Packages of the test annotations. */
	private static final Set<String> TEST_ANNOTATION_PACKAGES = Set.of("org.junit", "org.junit.jupiter.api",
			"org.junit.jupiter.params", "org.testng.annotations");

	/** The annotation that marks nested test classes in JUnit 5. */
	private static final Set<String> NESTED_ANNOTATION = Set.of("Nested", "org.junit.jupiter.api.Nested");

	/** Exception classes that are too general to be caught. */
	private static final Set<String> GENERIC_EXCEPTION_CLASSES = namesOf(Exception.class, RuntimeException.class,
			Throwable.class, Error.class);

	/** Names of the methods that a wildcard static import of an assertion class makes available as assertions. */
	private static final Pattern ASSERTION_METHOD_NAME = Pattern.compile("assert\\w*|fail\\w*");

	/** Marker in the set of statically imported assertions for a wildcard static import of an assertion class. */
	private static final String WILDCARD = "*";

	/** Token types that open a nesting level in parameter lists. */
	private static final List<ETokenType> OPENING_TYPES = List.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE, ETokenType.LT);

	/** Token types that close a nesting level in parameter lists. */
	private static final List<ETokenType> CLOSING_TYPES = List.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.GT);

	/** Pattern for a setter name. */
	private static final Pattern SETTER_NAME = Pattern.compile("set[A-Z_$].*");

	/** Returns a pattern for the start of the superclass of a class declaration (the "extends"). */
	public TokenPattern classExtendsPattern() {
		return TokenPattern.of().sequence(ETokenType.EXTENDS);
	}

	/** Returns a pattern for one annotation: "@", its (qualified) name and optional arguments in parentheses. */
	public TokenPattern getAnnotationPattern() {
		return TokenPattern.of().sequence(ETokenType.AT_OPERATOR).repeated(ETokenType.IDENTIFIER, ETokenType.DOT)
				.sequence(ETokenType.IDENTIFIER).skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true);
	}

	/** Returns whether the (simple or qualified) exception class name is too general to be caught. */
	public boolean isGenericExceptionClass(String className) {
		return GENERIC_EXCEPTION_CLASSES.contains(className);
	}

	/** Returns the simple and the fully qualified names of the given exception classes. */
	public Set<String> generateExceptionNamesSet(Class<?>... exceptionClasses) {
		return namesOf(exceptionClasses);
	}

	/** Returns the simple and the fully qualified names of the given classes. */
	private static Set<String> namesOf(Class<?>... classes) {
		// Holds both spellings, so checks accept "Exception" as well as "java.lang.Exception".
		Set<String> names = new HashSet<>();
		for (Class<?> clazz : classes) {
			names.add(clazz.getSimpleName());
			names.add(clazz.getCanonicalName());
		}
		return names;
	}

	/** Returns the import entities (including static imports) among the given (top-level) entities. */
	public List<ShallowEntity> getImportStatements(List<ShallowEntity> entities) {
		return entities.stream().filter(JavaLanguageFeatureParser::isImport).toList();
	}

	/** Returns the package declared among the given (top-level) entities. */
	public Optional<String> getPackageName(List<ShallowEntity> entities) {
		return entities.stream().filter(entity -> entity.getType() == EShallowEntityType.META
				&& "package".equals(entity.getSubtype())).map(ShallowEntity::getName).findFirst();
	}

	/**
	 * Returns the imports that import something starting with one of the prefixes: imports whose name starts with a
	 * prefix, and wildcard imports of the package of a prefix (e.g. "a.b.*" for the prefix "a.b.C").
	 */
	public List<ShallowEntity> getImportsByPrefix(List<ShallowEntity> entities, String... prefixes) {
		return getImportStatements(entities).stream()
				.filter(entity -> Arrays.stream(prefixes).anyMatch(prefix -> importsPrefix(entity.getName(), prefix)))
				.toList();
	}

	/** Returns whether an import with the given name imports something starting with the prefix. */
	private static boolean importsPrefix(String importName, String prefix) {
		if (importName.startsWith(prefix)) {
			return true;
		}
		if (!importName.endsWith(".*")) {
			return false;
		}
		// Only the "*" is dropped and the dot is kept, so that "a.b.*" cannot match prefixes of a
		// sibling package such as "a.bc".
		String packagePrefix = importName.substring(0, importName.length() - 1);
		// The prefix must extend the package by one more segment only. For "a.b.*" the package
		// prefix is "a.b.", so "a.b.C" matches (rest "C"), while "a.b.c.D" (rest "c.D") and
		// "a.bc.D" (no "a.b." start) do not.
		return prefix.startsWith(packagePrefix) && !prefix.substring(packagePrefix.length()).contains(".");
	}

	/** Returns the imports of the given (top-level) entities by the test framework they belong to. */
	public ListMap<EJavaTestFramework, ShallowEntity> getTestFrameworkImports(List<ShallowEntity> entities) {
		ListMap<EJavaTestFramework, ShallowEntity> imports = new ListMap<>();
		for (ShallowEntity importEntity : getImportStatements(entities)) {
			// Each import goes to at most one framework: among those whose namespace prefix the
			// import name starts with, the one with the longest prefix wins, so a more specific
			// namespace beats a shorter one it starts with.
			Arrays.stream(EJavaTestFramework.values())
					.filter(framework -> importEntity.getName().startsWith(framework.getNamespacePrefix()))
					.max((first, second) -> Integer.compare(first.getNamespacePrefix().length(),
							second.getNamespacePrefix().length()))
					.ifPresent(framework -> imports.add(framework, importEntity));
		}
		return imports;
	}

	/** Returns whether none of the given (top-level) entities imports from JUnit 5. */
	public static boolean hasNoJUnit5Import(List<ShallowEntity> entities) {
		return JAVA.getTestFrameworkImports(entities).getCollectionOrEmpty(EJavaTestFramework.JUNIT_5).isEmpty();
	}

	/** Returns the import information of the given (top-level) entities. */
	public JavaImportInfo computeImportIndex(List<ShallowEntity> entities) {
		Set<String> explicitImports = new HashSet<>();
		Set<String> wildcardPackages = new HashSet<>();
		for (ShallowEntity importEntity : getImportStatements(entities)) {
			// Static imports bring members, not types, into scope, so they do not affect which
			// simple type names the file can use.
			if ("static import".equals(importEntity.getSubtype())) {
				continue;
			}
			if (importEntity.getName().endsWith(".*")) {
				// Cutting the last two characters drops ".*": "a.b.*" is stored as "a.b".
				wildcardPackages.add(importEntity.getName().substring(0, importEntity.getName().length() - 2));
			} else {
				explicitImports.add(importEntity.getName());
			}
		}
		// Without a package declaration the file is in the default package, recorded as "".
		return new JavaImportInfo(getPackageName(entities).orElse(""), explicitImports, wildcardPackages);
	}

	/** Returns whether the file of the given (top-level) entities can use the type by its simple name. */
	public boolean usesImportedType(List<ShallowEntity> entities, String fullyQualifiedTypeName) {
		return computeImportIndex(entities).usesImportedType(fullyQualifiedTypeName);
	}

	/**
	 * Returns the names of all imports of the given (top-level) entities and the qualified names (e.g. "Foo.BAR" or
	 * "a.b.C.D") used anywhere in their tokens.
	 */
	public Set<String> getImportsAndFullNamespaceVariables(List<ShallowEntity> entities) {
		Set<String> names = new LinkedHashSet<>();
		getImportStatements(entities).forEach(importEntity -> names.add(importEntity.getName()));
		for (ShallowEntity entity : entities) {
			// Imports are already added above, and the package name is not a use of a qualified
			// name.
			if (isImport(entity) || "package".equals(entity.getSubtype())) {
				continue;
			}
			List<IToken> tokens = entity.includedTokens();
			int i = 0;
			while (i < tokens.size()) {
				int end = i;
				// Greedily extends over "identifier . identifier" pairs; afterwards end is the
				// index of the last identifier of the chain, and end == i means no dot followed.
				// The end + 2 check keeps the lookahead inside the list.
				while (end + 2 < tokens.size() && tokens.get(end).getType() == ETokenType.IDENTIFIER
						&& tokens.get(end + 1).getType() == ETokenType.DOT
						&& tokens.get(end + 2).getType() == ETokenType.IDENTIFIER) {
					end += 2;
				}
				// A chain right after a dot is a member access on an expression (e.g.
				// "foo().a.b"), so it is not recorded as a qualified name of its own.
				boolean qualifiedStart = i == 0 || tokens.get(i - 1).getType() != ETokenType.DOT;
				if (end > i && qualifiedStart) {
					names.add(TokenStreamTextUtils.concatTokenTexts(tokens.subList(i, end + 1)));
				}
				// Continuing after the chain ensures that its tail ("b.c" of "a.b.c") is never
				// recorded separately; without a chain this advances by one token.
				i = end + 1;
			}
		}
		return names;
	}

	/** Returns the simple names of the assertion classes of all test frameworks that the imports import. */
	public Set<String> extractImportedAssertionsTypes(List<ShallowEntity> importStatements) {
		Set<String> types = new HashSet<>();
		for (ShallowEntity importEntity : importStatements) {
			if ("static import".equals(importEntity.getSubtype())) {
				continue;
			}
			for (String assertionType : getAllAssertionTypes()) {
				if (importEntity.getName().equals(assertionType) || importsPrefix(importEntity.getName(),
						assertionType)) {
					// The simple name is the part after the last dot; for a name without a dot,
					// lastIndexOf gives -1 and the whole name is kept.
					types.add(assertionType.substring(assertionType.lastIndexOf('.') + 1));
				}
			}
		}
		return types;
	}

	/**
	 * Returns the names of the assertion methods that the static imports import from assertion classes of test
	 * frameworks; a wildcard static import of an assertion class adds "*".
	 */
	public Set<String> extractStaticImportedAssertions(List<ShallowEntity> importStatements) {
		Set<String> methods = new HashSet<>();
		for (ShallowEntity importEntity : importStatements) {
			String name = importEntity.getName();
			int lastDot = name.lastIndexOf('.');
			// lastDot > 0 requires a class part before the member. "org.junit.Assert.*" gives the
			// class "org.junit.Assert" and the method "*", which is how the wildcard marker gets
			// into the set.
			if ("static import".equals(importEntity.getSubtype()) && lastDot > 0
					&& getAllAssertionTypes().contains(name.substring(0, lastDot))) {
				methods.add(name.substring(lastDot + 1));
			}
		}
		return methods;
	}

	/**
	 * Returns the name tokens of the calls of test framework assertions in the own tokens of the entity (not those of
	 * its children): calls qualified by an imported assertion class (simple name) or by the qualified name of an
	 * assertion class, and unqualified calls of statically imported assertions.
	 *
	 * @param importedAssertionTypes
	 *            see {@link #extractImportedAssertionsTypes(List)}
	 * @param staticImportedAssertions
	 *            see {@link #extractStaticImportedAssertions(List)}
	 */
	public List<IToken> getAssertionCalls(ShallowEntity entity, Set<String> importedAssertionTypes,
			Set<String> staticImportedAssertions) {
		List<IToken> calls = new ArrayList<>();
		for (List<IToken> tokens : entity.ownTokens()) {
			// Stops one token early so that the lookahead for "(" stays in bounds; a trailing
			// identifier cannot be a call.
			for (int i = 0; i + 1 < tokens.size(); i++) {
				IToken token = tokens.get(i);
				if (token.getType() != ETokenType.IDENTIFIER || tokens.get(i + 1).getType() != ETokenType.LPAREN) {
					continue;
				}
				// A dotted call counts when the qualifier is either the simple name of an imported
				// assertion class or the full qualified name of any assertion class.
				if (i > 0 && tokens.get(i - 1).getType() == ETokenType.DOT) {
					String qualifier = getQualifierBefore(tokens, i - 1);
					if (importedAssertionTypes.contains(qualifier) || getAllAssertionTypes().contains(qualifier)) {
						calls.add(token);
					}
				} else if ((i == 0 || tokens.get(i - 1).getType() != ETokenType.NEW)
						&& (staticImportedAssertions.contains(token.getText())
								|| staticImportedAssertions.contains(WILDCARD)
										&& ASSERTION_METHOD_NAME.matcher(token.getText()).matches())) {
					calls.add(token);
				}
			}
		}
		return calls;
	}

	/**
	 * Returns the qualified name (identifiers and dots) that ends before the dot at the given index, or "" if there
	 * is none or it is itself qualified by an expression.
	 */
	private static String getQualifierBefore(List<IToken> tokens, int dotIndex) {
		int start = dotIndex;
		// Walks back over alternating identifiers and dots. For "org . junit . Assert . assertTrue
		// (" with the dot before assertTrue, it stops at "org" and yields "org.junit.Assert".
		while (start >= 1 && tokens.get(start - 1).getType() == ETokenType.IDENTIFIER) {
			start--;
			if (start >= 1 && tokens.get(start - 1).getType() == ETokenType.DOT) {
				start--;
			} else {
				break;
			}
		}
		// start == dotIndex means no identifier precedes the dot. Ending on a dot means that the
		// chain itself follows an expression, as in "foo().Assert.x(", so it gives "".
		if (start == dotIndex || tokens.get(start).getType() != ETokenType.IDENTIFIER) {
			return "";
		}
		return TokenStreamTextUtils.concatTokenTexts(tokens.subList(start, dotIndex));
	}

	/** Returns the assertion classes of all test frameworks. */
	private static Set<String> getAllAssertionTypes() {
		Set<String> types = new HashSet<>();
		for (EJavaTestFramework framework : EJavaTestFramework.values()) {
			types.addAll(framework.getAssertionTypes());
		}
		return types;
	}

	/** Returns the try statement to which the catch (or finally) statement belongs, or null if there is none. */
	public ShallowEntity findTryStatement(ShallowEntity catchStatement) {
		ShallowEntity sibling = ShallowEntityTraversalUtils.getPreviousSiblingEntity(catchStatement);
		// Catch clauses are siblings between the try and this statement, so they are skipped. A
		// finally after several catches also reaches its try.
		while (sibling != null && "catch".equals(sibling.getSubtype())) {
			sibling = ShallowEntityTraversalUtils.getPreviousSiblingEntity(sibling);
		}
		if (sibling != null && "try".equals(sibling.getSubtype())) {
			return sibling;
		}
		return null;
	}

	/** Returns whether the annotation entity is a test annotation of JUnit 4, JUnit 5 or TestNG. */
	public static boolean isTestAnnotation(ShallowEntity annotation) {
		String name = annotation.getName();
		if (annotation.getType() != EShallowEntityType.META || name == null) {
			return false;
		}
		// Unqualified names are accepted without checking the imports. Qualified names must also
		// be in a known package: "org.junit.Test" matches, "com.x.Test" does not.
		int lastDot = name.lastIndexOf('.');
		if (lastDot == -1) {
			return TEST_ANNOTATION_SIMPLE_NAMES.contains(name);
		}
		return TEST_ANNOTATION_SIMPLE_NAMES.contains(name.substring(lastDot + 1))
				&& TEST_ANNOTATION_PACKAGES.contains(name.substring(0, lastDot));
	}

	/** Returns whether the method has a test annotation. */
	public boolean isTestMethod(ShallowEntity method) {
		return method.getType() == EShallowEntityType.METHOD
				&& getAnnotations(method).stream().anyMatch(JavaLanguageFeatureParser::isTestAnnotation);
	}

	/** Returns whether the entity is a class with test methods or with nested test classes (JUnit 5 "@Nested"). */
	public static boolean isTestClass(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.TYPE || !"class".equals(entity.getSubtype())) {
			return false;
		}
		// Precedence makes this "test method, or @Nested and itself a test class". The recursion
		// stops at classes without nested annotated children.
		return entity.getChildren().stream().anyMatch(child -> JAVA.isTestMethod(child)
				|| hasAnnotation(child, NESTED_ANNOTATION) && isTestClass(child));
	}

	/** Returns whether the entity has annotations. */
	public boolean isAnnotated(ShallowEntity entity) {
		return !getAnnotations(entity).isEmpty();
	}

	/** Returns the tokens of the annotations (from "@" to the name or the closing parenthesis) in the parameter. */
	public List<List<IToken>> extractAnnotationsFromParameter(List<IToken> parameterTokens) {
		List<List<IToken>> annotations = new ArrayList<>();
		for (int i = 0; i < parameterTokens.size(); i++) {
			if (parameterTokens.get(i).getType() == ETokenType.AT_OPERATOR) {
				int end = skipAnnotation(parameterTokens, i);
				annotations.add(parameterTokens.subList(i, end));
				// Because of the subList, end is exclusive; with the loop increment the scan
				// resumes right after the annotation, so an "@" inside its arguments is not
				// reported as an annotation of its own.
				i = end - 1;
			}
		}
		return annotations;
	}

	/**
	 * Returns whether the annotation tokens (see {@link #extractAnnotationsFromParameter(List)}) are one of the given
	 * annotations (names compared as written or by simple name).
	 */
	public boolean isSpecificAnnotation(List<IToken> annotationTokens, Set<String> annotationNames) {
		return isAnnotationNamedIgnoringImports(getAnnotationName(annotationTokens), annotationNames);
	}

	/**
	 * Returns, for each of the given annotations on the parameter, the tokens of its arguments including the
	 * enclosing parentheses (empty if it has none).
	 */
	public List<List<IToken>> getMethodParameterAnnotationParameters(List<IToken> parameterTokens,
			Set<String> annotationNames) {
		List<List<IToken>> parameters = new ArrayList<>();
		for (List<IToken> annotation : extractAnnotationsFromParameter(parameterTokens)) {
			if (isSpecificAnnotation(annotation, annotationNames)) {
				int parenthesis = TokenStreamUtils.firstTokenMatching(annotation, ETokenType.LPAREN);
				if (parenthesis == -1) {
					parameters.add(List.of());
				} else {
					// From "(" to the end of the annotation, so the parentheses are included.
					parameters.add(annotation.subList(parenthesis, annotation.size()));
				}
			}
		}
		return parameters;
	}

	/** Returns the (possibly qualified) name of the annotation tokens starting with "@". */
	private static String getAnnotationName(List<IToken> annotationTokens) {
		int end = TokenStreamUtils.firstTokenMatching(annotationTokens, ETokenType.LPAREN);
		if (end == -1) {
			end = annotationTokens.size();
		}
		// Index 1 skips the "@", and the name ends before "(": "@a.b.C(x)" gives "a.b.C". The
		// tokens must start with "@".
		return TokenStreamTextUtils.concatTokenTexts(annotationTokens.subList(1, end));
	}

	/**
	 * Returns the values of the given annotation parameters from the tokens between the parentheses of an
	 * annotation. A value without name is the parameter "value"; array values ("{a, b}") give several values.
	 * Parameters that are not given are missing in the map.
	 */
	public Map<String, List<ParameterValue>> extractAnnotationParameters(List<IToken> argumentTokens,
			Set<String> parameterNames) {
		Map<String, List<ParameterValue>> values = new LinkedHashMap<>();
		for (List<IToken> argument : TokenStreamUtils.splitWithNesting(argumentTokens, ETokenType.COMMA,
				OPENING_TYPES, CLOSING_TYPES)) {
			String name = "value";
			List<IToken> valueTokens = argument;
			// Only "identifier =" at the start marks a named argument. Anything else, e.g. "{a,
			// b}" or "X.class", is the unnamed "value".
			if (TokenStreamUtils.startsWith(argument, ETokenType.IDENTIFIER, ETokenType.EQ)) {
				name = argument.getFirst().getText();
				valueTokens = argument.subList(2, argument.size());
			}
			if (!parameterNames.contains(name)) {
				continue;
			}
			List<ParameterValue> parameterValues = new ArrayList<>();
			// A value in braces gives one value per element: "{a, b}" gives two values.
			if (TokenStreamUtils.startsWith(valueTokens, ETokenType.LBRACE)
					&& TokenStreamUtils.endsWith(valueTokens, ETokenType.RBRACE)) {
				for (List<IToken> element : TokenStreamUtils.splitWithNesting(
						valueTokens.subList(1, valueTokens.size() - 1), ETokenType.COMMA, OPENING_TYPES,
						CLOSING_TYPES)) {
					parameterValues.add(new ParameterValue(element));
				}
			} else {
				parameterValues.add(new ParameterValue(valueTokens));
			}
			// If a name occurs twice, the later argument replaces the earlier one.
			values.put(name, parameterValues);
		}
		return values;
	}

	/**
	 * Returns the tokens of the parameters of the method (or lambda), one list per parameter, without the separating
	 * commas. Empty for methods without parameters.
	 */
	public List<List<IToken>> getSplitParameterTokens(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		int opening = getMethodNameIndex(method) + 1;
		// No method name was found (index -1). A lambda whose tokens start with "(" keeps opening
		// 0, i.e. that parenthesis. A single-parameter lambda "x -> ..." gives the parameter [x].
		// Anything else has no parameters.
		if (opening == 0) {
			if (!"lambda".equals(method.getSubtype()) || !TokenStreamUtils.startsWith(tokens, ETokenType.LPAREN)) {
				if (TokenStreamUtils.startsWith(tokens, ETokenType.IDENTIFIER, ETokenType.ARROW)) {
					return List.of(tokens.subList(0, 1));
				}
				return new ArrayList<>();
			}
		}
		int closing = TokenStreamUtils.findMatchingClosingToken(tokens, opening + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (closing == -1) {
			return new ArrayList<>();
		}
		// Splits only at commas outside brackets and "<...>", so "Map<K, V> m" stays one
		// parameter.
		return TokenStreamUtils.splitWithNesting(tokens.subList(opening + 1, closing), ETokenType.COMMA,
				OPENING_TYPES, CLOSING_TYPES);
	}

	/**
	 * Returns the type names of the parameters of the method, without type arguments and with varargs as arrays
	 * (e.g. "List", "int[]", "String[]"); empty for parameters without a declared type.
	 */
	public List<Optional<String>> getParameterTypeNames(ShallowEntity method) {
		List<Optional<String>> typeNames = new ArrayList<>();
		for (List<IToken> parameter : getSplitParameterTokens(method)) {
			// The last identifier is the parameter name: in "final List<String> items" it is
			// "items". With no identifier the index is -1, which the Math.max calls clamp.
			int nameIndex = TokenStreamUtils.lastTokenMatching(parameter, ETokenType.IDENTIFIER);
			int typeStart = skipModifiersAndAnnotations(parameter, 0, Math.max(nameIndex, 0));
			StringBuilder typeName = new StringBuilder();
			int nesting = 0;
			// Type arguments are dropped by counting "<" and ">". "Map<String, Integer>... values"
			// gives "Map[]", and "int[] a" gives "int[]". A lambda parameter "x" has an empty type
			// span and gives empty.
			for (IToken token : parameter.subList(typeStart, Math.max(nameIndex, typeStart))) {
				if (token.getType() == ETokenType.LT) {
					nesting++;
				} else if (token.getType() == ETokenType.GT) {
					nesting--;
				} else if (nesting == 0 && token.getType() == ETokenType.ELLIPSIS) {
					typeName.append("[]");
				} else if (nesting == 0 && token.getType() != ETokenType.AT_OPERATOR) {
					typeName.append(token.getText());
				}
			}
			if (typeName.isEmpty()) {
				typeNames.add(Optional.empty());
			} else {
				typeNames.add(Optional.of(typeName.toString()));
			}
		}
		return typeNames;
	}

	/**
	 * Returns the modifier keywords and the return type (as written, "" for constructors) of the method, or null if
	 * the method has no name followed by a parameter list.
	 */
	public Pair<List<IToken>, String> getModifiersAndReturnType(ShallowEntity method) {
		int nameIndex = getMethodNameIndex(method);
		if (nameIndex == -1) {
			return null;
		}
		// Only modifier keywords before the name are kept; annotations and the return type are
		// dropped.
		List<IToken> modifiers = method.ownStartTokens().subList(0, nameIndex).stream()
				.filter(token -> MODIFIERS.contains(token.getType())).toList();
		return new Pair<>(modifiers, TokenStreamTextUtils.concatTokenTexts(getMethodReturnType(method)));
	}

	/** Returns the return type of the method as written (e.g. "List<String>"), or null if it has none. */
	public String getReturnType(ShallowEntity method) {
		List<IToken> returnType = getMethodReturnType(method);
		if (returnType.isEmpty()) {
			return null;
		}
		return TokenStreamTextUtils.concatTokenTexts(returnType);
	}

	/** Returns whether the method returns void. */
	public boolean hasVoidReturnType(ShallowEntity method) {
		// A missing return type (null, e.g. for constructors) gives false.
		return "void".equals(getReturnType(method));
	}

	/** Returns whether the method is a constructor of the given type. */
	public boolean isConstructorOfType(ShallowEntity type, ShallowEntity method) {
		return type != null && method.getType() == EShallowEntityType.METHOD
				&& "constructor".equals(method.getSubtype()) && method.getParent() == type
				&& Objects.equals(type.getName(), method.getName());
	}

	/** Returns whether the method is a setter: named "set...", with one parameter and returning void. */
	public boolean isSetterMethod(ShallowEntity method) {
		return "method".equals(method.getSubtype()) && method.getName() != null
				&& SETTER_NAME.matcher(method.getName()).matches() && getSplitParameterTokens(method).size() == 1
				&& hasVoidReturnType(method);
	}

	/**
	 * Returns the fully qualified name of the type: the package, the names of the enclosing named types and the
	 * type's name, separated by dots.
	 */
	public String resolveFullyQualifiedTypeName(ShallowEntity type) {
		List<String> names = new ArrayList<>();
		ShallowEntity current = type;
		// Collects the names of the named enclosing types from the inside out, up to the entity
		// without parent; types without a name are left out. For "package a.b; class Outer { class
		// Inner }", Inner gives "a.b.Outer.Inner".
		while (current.getParent() != null) {
			if (current.getType() == EShallowEntityType.TYPE && current.getName() != null) {
				names.addFirst(current.getName());
			}
			current = current.getParent();
		}
		getPackageName(current.getChildren()).ifPresent(names::addFirst);
		// The loop never ran if the type itself has no parent, so its own name is added here.
		if (current == type) {
			names.add(type.getName());
		}
		return String.join(".", names);
	}

	/**
	 * Returns the fully qualified names the type name (as written in the declaration of the entity, e.g. in its
	 * extends clause) may stand for: a type declared in the file and visible from the entity (a member of an
	 * enclosing type or a top-level type), otherwise the names the imports of the file allow.
	 */
	public Set<String> resolveFullyQualifiedTypeName(JavaImportSensitiveTypeResolver typeResolver, ShallowEntity entity,
			String typeName) {
		int dot = typeName.indexOf('.');
		// Only the first segment is looked up: "Outer.Inner" is searched as "Outer", and ".Inner"
		// is appended to the result.
		String first = dot == -1 ? typeName : typeName.substring(0, dot);
		String rest = dot == -1 ? "" : typeName.substring(dot);
		// Searches from the innermost enclosing scope outward, and the first match wins. The
		// entity's own children are not searched because the search starts at its parent.
		for (ShallowEntity scope = entity.getParent(); scope != null; scope = scope.getParent()) {
			for (ShallowEntity child : scope.getChildren()) {
				if (child.getType() == EShallowEntityType.TYPE && first.equals(child.getName())) {
					return Set.of(resolveFullyQualifiedTypeName(child) + rest);
				}
			}
		}
		return typeResolver.getPossibleFullyQualifiedTypeNames(typeName).toSet();
	}

	/** Returns the superclass of the class (without type arguments), or an empty list if it declares none. */
	public List<IToken> getSuperclass(ShallowEntity type) {
		if (!"class".equals(type.getSubtype())) {
			return new ArrayList<>();
		}
		List<List<IToken>> superclasses = getTypeList(type, ETokenType.EXTENDS);
		if (superclasses.isEmpty()) {
			return new ArrayList<>();
		}
		return superclasses.getFirst();
	}

	/** Returns the interfaces (as written, without type arguments) that the class, enum or record implements. */
	public List<String> getImplementedInterfacesOfClass(ShallowEntity type) {
		return getTypeList(type, ETokenType.IMPLEMENTS).stream().map(TokenStreamTextUtils::concatTokenTexts)
				.toList();
	}

	/** Returns the interfaces (as written, without type arguments) that the interface extends. */
	public List<String> getExtendedInterfacesOfInterface(ShallowEntity type) {
		if (!"interface".equals(type.getSubtype())) {
			return new ArrayList<>();
		}
		return getTypeList(type, ETokenType.EXTENDS).stream().map(TokenStreamTextUtils::concatTokenTexts).toList();
	}

	/** Returns the interfaces that the interface extends or the class, enum or record implements. */
	public List<String> getExtendedOrImplementedInterfaces(ShallowEntity type) {
		if ("interface".equals(type.getSubtype())) {
			return getExtendedInterfacesOfInterface(type);
		}
		return getImplementedInterfacesOfClass(type);
	}

	/**
	 * Returns the types listed after the keyword in the header of the type declaration, each without type arguments.
	 */
	private static List<List<IToken>> getTypeList(ShallowEntity type, ETokenType keyword) {
		List<IToken> header = type.ownStartTokens();
		// Only the header before the body is scanned, so "extends" in member declarations is never
		// seen.
		int bodyStart = TokenStreamUtils.firstTokenMatching(header, ETokenType.LBRACE);
		if (bodyStart != -1) {
			header = header.subList(0, bodyStart);
		}
		int keywordIndex = TokenStreamUtils.firstTokenMatching(header, keyword);
		List<List<IToken>> types = new ArrayList<>();
		if (keywordIndex == -1) {
			return types;
		}
		List<IToken> current = new ArrayList<>();
		int nesting = 0;
		for (IToken token : header.subList(keywordIndex + 1, header.size())) {
			ETokenType tokenType = token.getType();
			if (tokenType == ETokenType.LT) {
				nesting++;
			} else if (tokenType == ETokenType.GT) {
				nesting--;
			} else if (nesting > 0) {
				continue;
			} else if (tokenType == ETokenType.COMMA) {
				types.add(current);
				current = new ArrayList<>();
			} else if (tokenType == ETokenType.IDENTIFIER || tokenType == ETokenType.DOT) {
				// "permits" is scanned as an identifier and ends the list once a type is
				// collected: "class A extends B permits C" gives [B].
				if (tokenType == ETokenType.IDENTIFIER && "permits".equals(token.getText()) && !current.isEmpty()) {
					break;
				}
				current.add(token);
			} else if (tokenType != ETokenType.AT_OPERATOR) {
				break;
			}
		}
		if (!current.isEmpty()) {
			types.add(current);
		}
		return Collections.unmodifiableList(types);
	}

	/** Information on the imports of a file: which types it can use by their simple names. */
	public static class JavaImportInfo {

		/** The package of the file ("" for the default package). */
		private final String packageName;

		/** The names of the explicitly imported types. */
		private final Set<String> explicitImports;

		/** The packages (or types) imported by wildcard. */
		private final Set<String> wildcardPackages;

		/** Constructor. */
		private JavaImportInfo(String packageName, Set<String> explicitImports, Set<String> wildcardPackages) {
			this.packageName = packageName;
			this.explicitImports = explicitImports;
			this.wildcardPackages = wildcardPackages;
		}

		/**
		 * Returns whether the file can use the type by its simple name: it imports the type or an enclosing type, it
		 * imports the package by wildcard, or the type is in java.lang or in the file's package.
		 */
		public boolean usesImportedType(String fullyQualifiedTypeName) {
			int lastDot = fullyQualifiedTypeName.lastIndexOf('.');
			String typePackage = "";
			if (lastDot != -1) {
				typePackage = fullyQualifiedTypeName.substring(0, lastDot);
			}
			// An import of an enclosing type also covers its members: importing "a.b.Outer" covers
			// "a.b.Outer.Inner". A wildcard "a.b.Outer.*" is stored as "a.b.Outer" and covers it
			// too. A name without a dot has package "", which matches the default package.
			return explicitImports.contains(fullyQualifiedTypeName)
					|| explicitImports.stream().anyMatch(name -> fullyQualifiedTypeName.startsWith(name + "."))
					|| wildcardPackages.contains(typePackage) || typePackage.equals("java.lang")
					|| typePackage.equals(packageName);
		}
	}

	/** The value of an annotation parameter. */
	public static class ParameterValue {

		/** The tokens of the value. */
		private final List<IToken> tokens;

		/** Constructor. */
		private ParameterValue(List<IToken> tokens) {
			this.tokens = tokens;
		}

		/** Returns whether the value is the literal false. */
		public boolean isFalse() {
			// Only the single literal "false" counts, so an expression such as "!true" is not
			// false here.
			return tokens.size() == 1 && tokens.getFirst().getType() == ETokenType.BOOLEAN_LITERAL
					&& "false".equals(tokens.getFirst().getText());
		}
	}

	/** Returns whether the entity is an import. */
	private static boolean isImport(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META
				&& ("import".equals(entity.getSubtype()) || "static import".equals(entity.getSubtype()));
	}
}
