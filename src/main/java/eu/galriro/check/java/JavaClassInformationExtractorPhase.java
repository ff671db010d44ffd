package eu.galriro.check.java;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Generic extraction phase to extract class-related information of Java files. The extraction
 * phase extracts the fully-qualified type name of all non-anonymous types (including nested ones)
 * and the signatures of their non-private, non-final, non-static and non-abstract methods (default
 * methods for interfaces), together with their superclass and superinterfaces (if known).
 */
public class JavaClassInformationExtractorPhase
		implements
		IGlobalExtractionPhase<JavaClassInformationExtractorPhase.ClassInformationValue, JavaClassInformationExtractorPhase.ClassInformation> {

	/**
	 * Each file yields one value per named type it declares, top-level or nested; anonymous
	 * classes are skipped, and a file without types yields an empty list.
	 */
	@Override
	public List<ClassInformationValue> extract(ITokenElementContext fileContext) throws CheckException {
		// The resolver is built from the filtered view so that imports seen by the resolver match
		// the entities walked below.
		JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(
				fileContext.getRootEntity(ECodeViewOption.FILTERED));
		return extractLevel(typeResolver, fileContext, fileContext.getRootEntity(ECodeViewOption.FILTERED).getChildren())
				.toList();
	}

	/**
	 * Recursion goes over every child, not only types, so classes nested in methods or other types
	 * are found too. All types of one level come before those of deeper levels in the result.
	 */
	private @NonNull Stream<ClassInformationValue> extractLevel(JavaImportSensitiveTypeResolver typeResolver,
			ITokenElementContext fileContext, List<ShallowEntity> children) {
		return Stream.concat(
				// Handle entities at current level
				children.stream().flatMap(entity -> handleType(typeResolver, fileContext, entity).stream()),
				// Extract from nested levels
				children.stream().flatMap(entity -> extractLevel(typeResolver, fileContext, entity.getChildren())));
	}

	/**
	 * Only non-anonymous types produce a value; methods, statements and other entities give an
	 * empty result and are only walked for their children.
	 */
	private Optional<ClassInformationValue> handleType(JavaImportSensitiveTypeResolver typeResolver, ITokenElementContext fileContext, ShallowEntity entity) {
		if (EShallowEntityType.TYPE == entity.getType() && !"anonymous class".equals(entity.getSubtype())) {
			boolean isInterface = "interface".equals(entity.getSubtype());
			List<ShallowEntity> methodEntities = entity.getChildrenOfType(EShallowEntityType.METHOD);
			// Parameter types that cannot be determined are dropped rather than kept as
			// placeholders, so the list can be shorter than the real parameter list.
			List<MethodInformation> methodInformation = methodEntities.stream()
					.filter(methodEntity -> shouldIncludeMethod(methodEntity, isInterface))
					.map(methodEntity -> new MethodInformation(methodEntity.getName(),
							LanguageFeatureParser.JAVA.getParameterTypeNames(methodEntity).stream()
									.flatMap(Optional::stream).toList()))
					.toList();

			// Each superclass and superinterface resolves to a set of candidate names because the
			// fully-qualified name may be ambiguous from imports alone.
			Set<String> possibleSuperclasses = getPossibleSuperclasses(typeResolver, entity);
			// There is one inner set per declared interface, so an interface with two possible
			// resolutions still counts as a single entry.
			Set<Set<String>> possibleSuperinterfaces = getPossibleSuperinterfaces(typeResolver, entity);

			String fqn = LanguageFeatureParser.JAVA.resolveFullyQualifiedTypeName(entity);

			return Optional.of(createValue(fileContext.getUniformPath(), fqn,
					new ClassInformation(possibleSuperclasses, possibleSuperinterfaces, methodInformation)));
		}
		return Optional.empty();
	}

	/**
	 * Checks if the given method should be included in the class information.
	 * Returns false if the method modifiers/return type cannot be determined.
	 *
	 * @param method      the method to check
	 * @param isInterface whether the method is part of an interface
	 * @return true if the method should be included
	 */
	private static boolean shouldIncludeMethod(ShallowEntity method, boolean isInterface) {
		Pair<List<IToken>, String> modifiersAndReturnType = LanguageFeatureParser.JAVA
				.getModifiersAndReturnType(method);
		// Methods whose modifiers or return type cannot be parsed are left out instead of being
		// guessed at.
		if (modifiersAndReturnType == null) {
			return false;
		}
		if (isInterface) {
			// In interfaces only default methods count
			return TokenStreamUtils.contains(modifiersAndReturnType.getFirst(), ETokenType.DEFAULT);
		}

		// Exclude constructors and private, final, static, and abstract methods; include everything else
		return !"constructor".equals(method.getSubtype())
				&& !TokenStreamUtils.containsAny(modifiersAndReturnType.getFirst(), ETokenType.PRIVATE, ETokenType.FINAL,
						ETokenType.STATIC, ETokenType.ABSTRACT);
	}

	private static Set<String> getPossibleSuperclasses(JavaImportSensitiveTypeResolver typeResolver, ShallowEntity entity) {
		// Interfaces, enums and records never get a superclass here, even when they declare one.
		if (!"class".equals(entity.getSubtype())) {
			return CollectionUtils.emptySet();
		}
		List<IToken> superclass = LanguageFeatureParser.JAVA.getSuperclass(entity);
		// A class without an extends clause yields an empty set, not an implicit Object entry.
		if (superclass.isEmpty()) {
			return Collections.emptySet();
		}
		return LanguageFeatureParser.JAVA.resolveFullyQualifiedTypeName(typeResolver, entity,
				TokenStreamTextUtils.concatTokenTexts(superclass));
	}

	private static Set<Set<String>> getPossibleSuperinterfaces(JavaImportSensitiveTypeResolver typeResolver, ShallowEntity entity) {
		return LanguageFeatureParser.JAVA.getExtendedOrImplementedInterfaces(entity).stream()
				.map(interfaceName -> LanguageFeatureParser.JAVA.resolveFullyQualifiedTypeName(typeResolver, entity, interfaceName))
				.collect(Collectors.toSet());
	}

	@Override
	public ClassInformationValue createValue(String uniformPath, String className, ClassInformation additionalInformation) {
		return new ClassInformationValue(uniformPath, className, additionalInformation);
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.JAVA);
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}
	
	/**
	 * The framework may look up values by this name, so the fully-qualified class name is what the
	 * lookup uses.
	 */
	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	/**
	 * Extracted value for a class, keyed by its fully-qualified name.
	 */
	@IndexValueClass
	public static record ClassInformationValue(String uniformPath, String fullyQualifiedClassName, ClassInformation classInformation)
			implements
			IExtractedValue<ClassInformation> {

		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return fullyQualifiedClassName;
		}

		@Override
		public ClassInformation getAdditionalInformation() {
			return classInformation;
		}
	}

	/**
	 * Information about methods and their possible parent classes/interfaces.
	 */
	@IndexValueClass
	public static record ClassInformation(Set<String> possibleSuperclasses, Set<Set<String>> possibleSuperinterfaces,
			List<MethodInformation> methods) implements Serializable {
	}

	/**
	 * Additional method information
	 */
	@IndexValueClass
	public static record MethodInformation(String methodName, List<String> parameterTypes) implements Serializable {
	}
}
