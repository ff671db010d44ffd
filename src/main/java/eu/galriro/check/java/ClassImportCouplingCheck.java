/*
 * Counts, for each top-level class or enum in a file, the distinct types it refers to that either
 * carry the project prefix or are not imported from outside it, and reports classes above a
 * configurable limit. execute reads the file's package and imports once, then walks each kept
 * class with getAllDescendants, which also enters nested enums and public nested types. Each
 * visited entity's own header tokens are matched against the pattern that PATTERN_MAP holds for
 * its entity type. The captured type texts are filtered by isCountableDependency, using the
 * project prefix, the externally imported simple names and the class's own type names, and a class
 * whose distinct count exceeds max gets one finding.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Finds classes that depend on too many other classes.
 */
@Check(id = "java:S6539", languages = ELanguage.JAVA, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ClassImportCouplingCheck extends CheckImplementationBase {

	/** Maximum number of coupled classes allowed. */
	@CheckOption(name = "couplingThreshold (java:S6539)", description = "Maximum number of classes a single class is allowed to depend upon.")
	private int max = 20;

	/** Whether classes with "Util" in their name are ignored. */
	@CheckOption(name = "Ignore Utility Classes", description = "When enabled, classes with names containing the string 'Util' are excluded from analysis.")
	private boolean ignoreUtilClasses = true;

    // Index of the capture group that every pattern below uses to mark a type name;
    // extractTypesFromEntity reads only this group.
    private static final int TYPE_GROUP = 0;
    
	
	/** Frequent classes in java.lang which are excluded. */
	private static final Set<String> MOST_COMMON_JAVA_LANG = Set.of("Object", "String", "Class", "System", "Math",
			"Runtime", "Enum", "Void", "Package", "Module", "Boolean", "Byte", "Character", "Short", "Integer", "Long",
			"Float", "Double", "Number", "StringBuilder", "StringBuffer", "CharSequence", "Runnable", "Comparable",
			"Iterable", "Cloneable", "AutoCloseable", "Readable", "Appendable", "Thread", "ThreadGroup", "ThreadLocal",
			"Thread.State", "Override", "Deprecated", "SuppressWarnings", "FunctionalInterface", "SafeVarargs",
			"StrictMath", "Process", "ProcessBuilder", "StackTraceElement", "INSTANCE");

	// Dotted name such as java.util.List; used uncaptured for annotation names in parameters and
	// captured through CAPTURE_QUALIFIED_NAME.
	private static final TokenPattern QUALIFIED_NAME = TokenPattern.of()
			.sequence(ETokenType.IDENTIFIER)
			.repeated(TokenPattern.of()
					.sequence(ETokenType.DOT, ETokenType.IDENTIFIER));

	// Wraps the dotted name in group TYPE_GROUP so its tokens can be read back after matching.
	private static final TokenPattern CAPTURE_QUALIFIED_NAME = TokenPattern.of()
			.sequence(QUALIFIED_NAME)
			.group(TYPE_GROUP);

	// Field declaration like "List items"; notFollowedBy keeps a method head "List items(" from
	// being read as a field.
	private static final TokenPattern FIELD_TYPE_PATTERN = TokenPattern.of()
			.sequence(CAPTURE_QUALIFIED_NAME, ETokenType.IDENTIFIER)
			.notFollowedBy(ETokenType.LPAREN);
	
	// Captures each comma-separated argument after '<', e.g. "Map<String, Foo>" yields String and
	// Foo.
	private static final TokenPattern GENERIC_TYPE_PATTERN = TokenPattern.of()
			.sequence(ETokenType.LT)
			.repeated(TokenPattern.of()
					.sequence(CAPTURE_QUALIFIED_NAME)
					.optional(ETokenType.COMMA));

	// Qualifier before '::', e.g. Foo in "Foo::bar".
	private static final TokenPattern METHOD_REFERENCE_PATTERN = TokenPattern.of()
			.sequence(CAPTURE_QUALIFIED_NAME, ETokenType.DOUBLE_COLON);
	
	// Array types such as "Foo[][]", capturing Foo.
	private static final TokenPattern ARRAY_TYPE_PATTERN = TokenPattern.of()
			.sequence(CAPTURE_QUALIFIED_NAME)
			.repeated(TokenPattern.of()
					.sequence(ETokenType.LBRACK, ETokenType.RBRACK));
			
	// Each parameter type after '(' is captured and a leading annotation is skipped uncaptured, so
	// "(@Named Foo a, Bar b" yields Foo and Bar.
	private static final TokenPattern METHOD_PARAMETER_PATTERN = TokenPattern.of()
			.sequence(ETokenType.LPAREN)
			.repeated(TokenPattern.of()
					.optional(ETokenType.AT_OPERATOR, QUALIFIED_NAME)
					.sequence(CAPTURE_QUALIFIED_NAME, ETokenType.IDENTIFIER)
					.optional(ETokenType.COMMA));
	
	private static final TokenPattern SWITCH_CASE_PATTERN = TokenPattern.of()
			.sequence(ETokenType.CASE, CAPTURE_QUALIFIED_NAME);
	
	// Method header alternatives: return type before the name and '(', parameter types, each type
	// in a throws list, generic bounds after extends or '&', and method references.
	private static final TokenPattern METHOD_PATTERNS = TokenPattern.of()
			.alternative(
					TokenPattern.of()
					.sequence(CAPTURE_QUALIFIED_NAME, ETokenType.IDENTIFIER, ETokenType.LPAREN),
					METHOD_PARAMETER_PATTERN,
					TokenPattern.of()
						.sequence(ETokenType.THROWS)
						.repeated(TokenPattern.of()
								.sequence(CAPTURE_QUALIFIED_NAME)
								.optional(ETokenType.COMMA)),
					TokenPattern.of()
							.sequence(ETokenType.EXTENDS, CAPTURE_QUALIFIED_NAME),
					TokenPattern.of()
							.sequence(ETokenType.AND, CAPTURE_QUALIFIED_NAME),
					METHOD_REFERENCE_PATTERN);
	
	// Statement alternatives: declared type before '=', cast type in parentheses, instanceof, new,
	// catch parameter type, typed lambda parameter before '->', and method references.
	private static final TokenPattern STATEMENT_PATTERNS = TokenPattern.of()
			.alternative(TokenPattern.of()
					.sequence(CAPTURE_QUALIFIED_NAME, ETokenType.IDENTIFIER, ETokenType.EQ),
					TokenPattern.of()
							.sequence(ETokenType.LPAREN, CAPTURE_QUALIFIED_NAME, ETokenType.RPAREN),
					TokenPattern.of()
							.sequence(ETokenType.INSTANCEOF, CAPTURE_QUALIFIED_NAME),
					TokenPattern.of()
							.sequence(ETokenType.NEW, CAPTURE_QUALIFIED_NAME),
					TokenPattern.of()
							.sequence(ETokenType.CATCH, ETokenType.LPAREN, CAPTURE_QUALIFIED_NAME),
					TokenPattern.of()
							.sequence(ETokenType.LPAREN, CAPTURE_QUALIFIED_NAME, ETokenType.IDENTIFIER, ETokenType.ARROW),
					METHOD_REFERENCE_PATTERN);

	// Entity types without an entry contribute no dependencies, because extractTypesFromEntity
	// gets null from this map and returns an empty stream.
	private static final Map<EShallowEntityType, TokenPattern> PATTERN_MAP = new EnumMap<>(EShallowEntityType.class);

	static {
		PATTERN_MAP.put(EShallowEntityType.ATTRIBUTE, TokenPattern.of().alternative(FIELD_TYPE_PATTERN, GENERIC_TYPE_PATTERN, ARRAY_TYPE_PATTERN));
		PATTERN_MAP.put(EShallowEntityType.METHOD, TokenPattern.of().alternative(METHOD_PATTERNS, GENERIC_TYPE_PATTERN, ARRAY_TYPE_PATTERN));
		PATTERN_MAP.put(EShallowEntityType.STATEMENT, TokenPattern.of().alternative(STATEMENT_PATTERNS, GENERIC_TYPE_PATTERN, ARRAY_TYPE_PATTERN, SWITCH_CASE_PATTERN));
		// Annotations: "@Foo" captures Foo.
		PATTERN_MAP.put(EShallowEntityType.META, TokenPattern.of().sequence(ETokenType.AT_OPERATOR, CAPTURE_QUALIFIED_NAME));
	}

	 /** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		ShallowEntity root = context.getRootEntity(getCodeViewOption());
		// Package prefix and external names are computed once per file and shared by every class
		// checked below.
		String projectPackage = getProjectPackage(root);
		Set<String> externalTypes = extractExternalTypes(projectPackage, root);

		// Only top-level type entities are examined here; nested types feed into their enclosing
		// class through the traversal.
		getClassEntities(root.getChildren()).forEach(entity -> {
			Set<String> dependencies = collectDependencies(entity, projectPackage, externalTypes);
			// Strictly greater: with the default max of 20, a class with 21 distinct dependencies
			// is reported and one with 20 is not.
			if (dependencies.size() > max) {
				reportFinding(entity, dependencies.size());
			}
		});
	}

	/**
	 * Extracts the project package from the root entity.
	 * 
	 * @param root the root shallow entity
	 * @return the top-level project package
	 */
	private static String getProjectPackage(ShallowEntity root) {
		// Keeps only the first package segment, e.g. "eu.galriro.check.java" becomes "eu". A file
		// without a package yields "".
		return LanguageFeatureParser.JAVA.getPackageName(root.getChildren())
				.map(pkg -> {
					// firstDot > 0 keeps a package with no dot, such as "app", unchanged.
					int firstDot = pkg.indexOf('.');
					return firstDot > 0 ? pkg.substring(0, firstDot) : pkg;
				})
				.orElse("");
	}

	/** Collects the simple names of imported types outside the project package. */
	private static Set<String> extractExternalTypes(String projectPackage, ShallowEntity root) {
		JavaImportSensitiveTypeResolver resolver = new JavaImportSensitiveTypeResolver(root);

		// With projectPackage "eu", "java.util.List" becomes "List" and is kept while "eu.x.Foo"
		// is dropped; with an empty projectPackage every name starts with "", so the set comes out
		// empty.
		return resolver.getFullyQualifiedTypeNames().stream()
				.filter(importedClass -> !importedClass.startsWith(projectPackage))
				.map(fqn -> fqn.substring(fqn.lastIndexOf('.') + 1))
				.collect(Collectors.toSet());
	}

	/** Filters the AST to find top-level classes and enums. */
	private Stream<ShallowEntity> getClassEntities(List<ShallowEntity> ast) {
		return ShallowEntityTraversalUtils
				.listEntitiesOfTypeNonRecursive(ast, EShallowEntityType.TYPE)
				.stream()
				.filter(entity -> {
					String subtype = entity.getSubtype();
					// Interfaces, annotation types and other subtypes are left out.
					boolean isClassOrEnum = "class".equals(subtype) || "enum".equals(subtype);
					// With the option on, a type whose name is null is dropped as well; with it
					// off every class and enum is kept whatever its name.
					boolean isNotUtil = !ignoreUtilClasses || entity.getName() != null && !entity.getName().contains("Util");
					return isClassOrEnum && isNotUtil;
				});
	}

	/** Extracts all dependencies using the provided external types. */
	private Set<String> collectDependencies(ShallowEntity entity, String projectPackage, Set<String> externalTypes) {
		// Built with the same traversal, so only types that are actually scanned have their names
		// excluded.
		Set<String> selfAndNestedTypes = getSelfAndNestedTypeNames(entity);
		// Results go into a Set, so a type text referenced many times counts once.
		return getAllDescendants(entity)
				.flatMap(ClassImportCouplingCheck::extractTypesFromEntity)
				.filter(qualifiedName -> isCountableDependency(qualifiedName, projectPackage, externalTypes, selfAndNestedTypes))
				.collect(Collectors.toSet());
	}

	/**
	 * Collects the names of the given type and of all traversed nested types.
	 */
	private Set<String> getSelfAndNestedTypeNames(ShallowEntity entity) {
		return getAllDescendants(entity)
				.filter(e -> e.getType() == EShallowEntityType.TYPE)
				.map(ShallowEntity::getName)
				.collect(Collectors.toSet());
	}

	/** Flattens the tree of descendant shallow entities. */
	private Stream<ShallowEntity> getAllDescendants(ShallowEntity entity) {
		// Pre-order: the entity itself, then each allowed child's subtree; a pruned nested type
		// drops its whole subtree, body included.
		return Stream.concat(Stream.of(entity),
				entity.getChildren().stream().filter(ClassImportCouplingCheck::shouldTraverseChild).flatMap(this::getAllDescendants));
	}

	
	/** Extracts the referenced type names from an entity. */
	private static Stream<String> extractTypesFromEntity(ShallowEntity entity) {
        Stream<String> dependencies = Stream.empty();
        
        // Enum constants yield no dependencies.
        if ("enum literal".equals(entity.getSubtype())) {
            return dependencies;
        }

		TokenPattern pattern = PATTERN_MAP.get(entity.getType());
		if (pattern != null) {
			// Only the entity's own start tokens are matched, since child entities are visited
			// separately; captured tokens are joined without separators, so "java . util . List"
			// becomes "java.util.List".
			dependencies = pattern.findNonOverlappingMatches(entity.ownStartTokens()).stream()
					.flatMap(match -> match.getMatchGroup(TYPE_GROUP).stream()
							.map(groupElement -> groupElement.getTokens().stream()
									.map(IToken::getText)
									.collect(Collectors.joining())));
		}
		return dependencies;
	}

	/** Determines if a dependency should be counted based upon imports and package. */
	private static boolean isCountableDependency(String typeName, String projectPackage, Set<String> externalSimpleNames,
			Set<String> selfAndNestedTypes) {
		
		boolean isQualified = typeName.contains(".");
		// For "eu.app.Foo" the simple name is "Foo"; an unqualified name is used as is.
		String simpleName = isQualified ? typeName.substring(typeName.lastIndexOf('.') + 1) : typeName;
		
		// A single capital such as T is treated as a type variable and dropped.
		boolean isGenericParameter = simpleName.length() == 1 && Character.isUpperCase(simpleName.charAt(0));
		// "MAX_SIZE" is dropped as a constant, while "URL" passes because it has no underscore.
		boolean isScreamingSnakeCase = simpleName.equals(simpleName.toUpperCase()) && simpleName.length() > 1
				&& simpleName.contains("_");
		// A lowercase start drops names like the "size" of "list.size".
		boolean isField = Character.isLowerCase(simpleName.charAt(0));
		boolean isException = simpleName.endsWith("Exception");
		boolean isIgnoredType = MOST_COMMON_JAVA_LANG.contains(simpleName) || selfAndNestedTypes.contains(simpleName);
		
		if (isGenericParameter || isScreamingSnakeCase || isField || isIgnoredType || isException) {
			return false;
		}

		// Qualified names count only inside the project prefix: with "eu", "eu.app.Foo" counts and
		// "java.util.List" does not; with no package no qualified name counts.
		if (isQualified) {
			return !projectPackage.isEmpty() && typeName.startsWith(projectPackage);
		}
		
		// Unqualified names count unless imported from outside the project, so "Bar" from the same
		// package or a project import counts.
		return !externalSimpleNames.contains(simpleName);
	}

	/** Nested types are only traversed if they are enums or public. */
	private static boolean shouldTraverseChild(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.TYPE) {
			return true;
		}
		// Nested enums and public nested types are entered; any other nested type is skipped
		// together with its contents.
		return "enum".equals(entity.getSubtype()) || isPublic(entity);
	}

	/** Checks if entity has public modifier */
	private static boolean isPublic(ShallowEntity entity) {
		// Looks only at the nested type's own header tokens for a public keyword.
		return entity.ownStartTokens().stream().anyMatch(ETokenType.PUBLIC::matches);
	}

	/** Reports issue on found "monster class" */
	private void reportFinding(ShallowEntity entity, int dependencyCount) {
		// With 25 dependencies and the default max this reads "... from 25 to the maximum
		// authorized 20 or less".
		String message = String.format("Split this \"Monster Class\" into smaller and more specialized ones to reduce "
						+ "its dependencies on other classes from %d to the maximum authorized %d or less",
				dependencyCount, max);

		buildFinding(message, buildLocation().forEntity(entity)).createAndStore();
	}

}
