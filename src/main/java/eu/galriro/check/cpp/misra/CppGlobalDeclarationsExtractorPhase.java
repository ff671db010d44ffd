package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * This phase extracts global entities declared in a file.
 */
public class CppGlobalDeclarationsExtractorPhase
		implements
		IGlobalExtractionPhase<CppGlobalDeclarationsExtractorPhase.GlobalDeclaration, CppGlobalDeclarationsExtractorPhase.TextRegionLocationWithSignatureDetails> {

	/** {@inheritDoc} */
	@Override
	public List<GlobalDeclaration> extract(ITokenElementContext fileContext)
			throws CheckException {

		List<GlobalDeclaration> globalDeclarations = new ArrayList<>();

		String uniformPath = fileContext.getUniformPath();
		ShallowEntity rootEntity = fileContext
				.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);

		// Global-scope declarations come first, then those in extern "C" blocks, then extern
		// locals inside functions, so the list keeps that order. The same name can appear more
		// than once, because no deduplication happens here.
		globalDeclarations
				.addAll(extractGlobalDeclarations(uniformPath, rootEntity));
		globalDeclarations
				.addAll(extractExternCDeclarations(uniformPath, rootEntity));
		globalDeclarations.addAll(
				extractFunctionLevelExternDeclarations(uniformPath, rootEntity));

		return globalDeclarations;
	}

	/** Extracts all declarations (e.g. variable declarations) in the global scope */
	private static List<GlobalDeclaration> extractGlobalDeclarations(
			String uniformPath, ShallowEntity rootEntity) {

		List<ShallowEntity> topLevelEntities = extractTopLevelEntities(rootEntity);

		// Macro remainders are dropped first. An entity with internal linkage is still kept if it
		// carries 'extern'. Everything else with external linkage passes.
		return CollectionUtils.filterAndMap(topLevelEntities,
				entity -> !isLikelyMacroRemainder(entity) && (!LanguageFeatureParser.CPP
						.entityHasInternalLinkage(entity) || isExternal(entity)),
				entity -> new GlobalDeclaration(uniformPath, entity.getName(),
						new TextRegionLocationWithSignatureDetails(uniformPath,
								entity, isExternal(entity))));
	}

	/** Returns all top level entities (e.g. global variables). */
	private static List<ShallowEntity> extractTopLevelEntities(
			ShallowEntity rootEntity) {
		// Only direct children of the given parent count, so declarations nested deeper (e.g.
		// members of classes or namespaces) are excluded. Functions count only as declarations or
		// function pointer declarations, never as definitions.
		return ShallowEntityTraversalUtils.selectEntities(rootEntity.getChildren(),
				entity -> entity.getParent() == rootEntity && (entity
						.getType() == EShallowEntityType.ATTRIBUTE
						|| (entity.getType() == EShallowEntityType.METHOD
								&& ("function declaration".equals(entity.getSubtype()) || "function pointer declaration"
										.equals(entity.getSubtype())))));
	}

	/**
	 * Returns true if the given {@link ShallowEntity} is likely a macro that was not
	 * replaced by the preprocessor. This check is not perfect, but if we try to check
	 * for correct macro calls, it gets very complicated, e.g. to know whether a function
	 * call implicitely introduces global variable and those ambiguities make all their
	 * benefit vanish. This heuristic is generally true for all macros because global
	 * entities always have at least one token that is not an identifier.
	 */
	private static boolean isLikelyMacroRemainder(ShallowEntity entity) {
		// One token that is not an identifier is enough to treat the entity as a real declaration.
		// An entity with no own start tokens at all counts as a macro remainder.
		for (IToken token : entity.ownStartTokens()) {
			if (token.getType() != ETokenType.IDENTIFIER) {
				return false;
			}
		}

		return true;
	}

	/** Extracts all top level declarations within 'extern "C"' blocks. */
	private static List<GlobalDeclaration> extractExternCDeclarations(
			String uniformPath, ShallowEntity rootEntity) throws CheckException {
		// Only extern "C" blocks that are direct children of the root are searched, so nested
		// blocks are not visited.
		List<ShallowEntity> externCBlockEntities = rootEntity.getChildren().stream()
				.filter(entity -> entity.getType() == EShallowEntityType.META
						&& "extern C block".equals(entity.getSubtype()))
				.toList();
		List<ShallowEntity> allDeclarationsInExternCBlocks = new ArrayList<>();
		for (ShallowEntity externCBlockEntity : externCBlockEntities) {
			allDeclarationsInExternCBlocks
					.addAll(extractTopLevelEntities(externCBlockEntity));
		}

		// Unlike the global-scope path, these declarations skip both the macro-remainder and the
		// linkage filters. Every top-level attribute or function declaration inside the block is
		// kept.
		return CollectionUtils.map(allDeclarationsInExternCBlocks,
				entity -> new GlobalDeclaration(uniformPath, entity.getName(),
						new TextRegionLocationWithSignatureDetails(uniformPath,
								entity, isExternal(entity))));
	}

	/** Extracts local variables declared 'extern' within functions. */
	private static Collection<? extends GlobalDeclaration> extractFunctionLevelExternDeclarations(
			String uniformPath, ShallowEntity rootEntity) throws CheckException {

		// The traversal goes below the root's children, so local variables at any depth inside
		// function bodies are found.
		List<ShallowEntity> functionLevelLocalVariables = ShallowEntityTraversalUtils
				.listEntitiesOfTypesWithSubtypes(rootEntity.getChildren(),
						Set.of(EShallowEntityType.STATEMENT),
						Set.of("local variable"));

		// The external flag is passed as true directly because the filter has already required
		// isExternal.
		return CollectionUtils.filterAndMap(functionLevelLocalVariables,
				entity -> isExternal(entity)
						&& !LanguageFeatureParser.CPP.entityHasInternalLinkage(entity),
				entity -> new GlobalDeclaration(uniformPath, entity.getName(),
						new TextRegionLocationWithSignatureDetails(uniformPath, entity,
								true)));
	}

	/**
	 * An object is marked as external if it is declared with the keyword 'extern'.
	 * <p>
	 * Function declarations are extern per default when not declared 'inline'/'static'.
	 */
	public static boolean isExternal(ShallowEntity entity) {

		// For function declarations there is no need for an 'extern' keyword. Any declaration
		// without 'static' or 'inline' among its own start tokens counts as external, so "int
		// f();" yields true.
		if ("function declaration".equals(entity.getSubtype())) {

			EnumSet<ETokenType> targetTokenTypes = EnumSet.of(ETokenType.STATIC,
					ETokenType.INLINE);

			return !TokenStreamUtils.containsAny(entity.ownStartTokens(),
					targetTokenTypes);
		}

		// Every other entity, including function pointer declarations, is external only if
		// 'extern' appears among its own start tokens.
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.EXTERN);
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<ELanguage> getLanguages() {
		return LanguageGroups.C_CPP_AND_MS_CLI;
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GlobalDeclaration createValue(String uniformPath, String value,
			TextRegionLocationWithSignatureDetails additionalInformation) {
		return new GlobalDeclaration(uniformPath, value, additionalInformation);
	}

	/**
	 * Returning true requests access to the extracted values by their declared name.
	 */
	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	/** A simple record of a global declaration. */
	@IndexValueClass
	public static class GlobalDeclaration
			implements IExtractedValue<TextRegionLocationWithSignatureDetails> {

		/** The path to the file where this declaration was found. */
		private final String uniformPath;

		/** Name of the declared object. */
		private final String declaredObjectName;

		/** Contains the location of the declaration. */
		private final TextRegionLocationWithSignatureDetails locationAndExternal;

		/** Constructor */
		private GlobalDeclaration(String uniformPath, String declaredObjectName,
				TextRegionLocationWithSignatureDetails locationAndExternal) {

			this.uniformPath = uniformPath;
			this.declaredObjectName = declaredObjectName;
			this.locationAndExternal = locationAndExternal;
		}

		/** Returns the uniform path of the file where the declaration was found. */
		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		/** Returns the name of the declared object. */
		@Override
		public String getValue() {
			return declaredObjectName;
		}

		/**
		 * Returns true if this declaration is marked as external.
		 */
		public boolean isExternal() {
			// This reads the flag stored in the signature at construction, not the one recomputed
			// from tokens.
			return locationAndExternal.signature.isExternalDeclaration();
		}

		@Override
		public TextRegionLocationWithSignatureDetails getAdditionalInformation() {
			return locationAndExternal;
		}

		/**
		 * Returns the start offset of the declaration.
		 */
		public int getStartOffset() {
			// The raw start offset of the stored location is returned, which is the entity's start
			// offset.
			return locationAndExternal.getLocation().getRawStartOffset();
		}
	}

	/**
	 * A class that combines all infos about a global declaration that we need to store.
	 */
	@IndexValueClass
	public static class TextRegionLocationWithSignatureDetails
			implements Serializable {

		/** Serialization version. */
		private static final long serialVersionUID = 1L;

		/** The location of the declaration. */
		private final TextRegionLocation location;

		/** Contains details about the signature of the declaration. */
		private final DeclarationSignature signature;

		/** Constructor. */
		private TextRegionLocationWithSignatureDetails(String uniformPath,
				ShallowEntity entity, boolean external) {
			// Both the offsets and the lines are taken directly from the entity.
			location = new TextRegionLocation(uniformPath, entity.getStartOffset(),
					entity.getEndOffset(), entity.getStartLine(), entity.getEndLine());
			signature = extractSignature(entity, external);
		}

		/** Builds the signature details of the given entity. */
		private DeclarationSignature extractSignature(ShallowEntity entity,
				boolean external) {
			EShallowEntityType type = entity.getType();
			// Only METHOD entities get parameter and return types. All other types store null for
			// both, which the record allows.
			if (entity.getType() == EShallowEntityType.METHOD) {
				// An empty Optional, meaning a parameter whose type could not be determined,
				// becomes a null entry. Because of this the list length still equals the parameter
				// count, e.g. three parameters with an unknown middle type give [a, null, c].
				List<String> paramTypes = changeOptionalEmptyToNull(
						LanguageFeatureParser.CPP.getParameterTypeNames(entity));
				String returnType = LanguageFeatureParser.CPP.getReturnType(entity);

				return new DeclarationSignature(external, type, paramTypes, returnType);
			}

			// types only have information about the signature if they are methods
			return new DeclarationSignature(external, type, null, null);
		}

		/** Converts the list of optionals into a list with null for empty entries. */
		private static List<String> changeOptionalEmptyToNull(
				List<Optional<String>> parameterTypeNames) {
			// The list is presized to the input size because there is exactly one output entry per
			// input entry.
			List<String> result = new ArrayList<>(parameterTypeNames.size());
			for (Optional<String> item : parameterTypeNames) {
				if (item.isEmpty()) {
					result.add(null);
				} else {
					result.add(item.get());
				}
			}
			return result;
		}

		/**
		 * Returns the location of the declaration.
		 */
		public TextRegionLocation getLocation() {
			return location;
		}

		/**
		 * Returns the signature of the declaration.
		 */
		public DeclarationSignature getSignature() {
			return signature;
		}
	}

	/**
	 * The signature details of a global declaration.
	 *
	 * @param isExternalDeclaration
	 *            true if the declaration is marked as external.
	 * @param entityType
	 *            the type of the shallow entity of the declaration
	 * @param paramTypes
	 *            the parameter types of the declared method if applicable
	 * @param returnType
	 *            the return type of the declared method if applicable
	 */
	@IndexValueClass
	public record DeclarationSignature(boolean isExternalDeclaration,
			EShallowEntityType entityType, @Nullable List<@Nullable String> paramTypes,
			@Nullable String returnType) implements Serializable {
	}
}
