package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** ConQAT Check main class for virtual destructor check */
@Check(id = "cqse-virtual-destructor", languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI}, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE}, //
		phases = {CppSuperclassHierarchyExtractorPhase.class})
public class VirtualDestructorCheck extends CheckImplementationBase {

	/** Option to include structs */
	@CheckOption(name = "Include structs", description = "Reports structs that have no virtual destructor as finding.")
	private boolean includeStructs = false;

	/** method subtypes that denote a destructor */
	private static final Set<String> DESTRUCTOR_SUBTYPES = Set.of("destructor declaration", "destructor");

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	public void execute() throws CheckException {

		// Only TYPE entities are visited, and nested types appear as separate entries in this
		// list, so each class or struct is processed on its own.
		List<ShallowEntity> types = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {

			// Types produced by macro expansion are skipped, because a finding could not point at
			// code the user actually wrote.
			if (PreprocessorUtils.isEntityMacroExpanded(type)) {
				continue;
			}

			if ("class".equals(type.getSubtype())) {

				// A final class cannot be derived from, so deleting it through a base pointer is
				// impossible and no virtual destructor is needed.
				if (TokenStreamUtils.contains(type.ownStartTokens(), ETokenType.FINAL)) {
					// we skip classes marked as 'final'
					continue;
				}

				processEntity(type);
				continue;
			}

			// Structs are checked only when the option is on; any other subtype, such as a union,
			// is never processed.
			if (includeStructs && "struct".equals(type.getSubtype())) {
				processEntity(type);
			}

		}
	}

	/** check all rules regarding the destructor of this entity */
	private void processEntity(ShallowEntity entity) {
		// This may be null when the type declares no destructor, and both checks below rely on
		// that.
		ShallowEntity destructor = getDestructor(entity);

		checkMissingVirtualDestructor(entity, destructor);
		checkProtectedVirtualDestructor(entity, destructor);
	}

	/** check if this entity has a protected virtual destructor. */
	private void checkProtectedVirtualDestructor(ShallowEntity entity, ShallowEntity destructor) {
		if (destructor == null) {
			return;
		}

		// The struct flag changes the default visibility used by getVisibility, since struct
		// members are public by default and class members are private.
		boolean isStruct = includeStructs
				&& TokenStreamUtils.containsAny(entity.ownStartTokens(), new ETokenType[] { ETokenType.STRUCT });

		boolean isProtected = LanguageFeatureParser.CPP.getVisibility(entity, destructor, isStruct)
				.equals("protected");
		boolean isVirtual = LanguageFeatureParser.CPP.isVirtual(destructor);

		// Both conditions must hold; a protected destructor that is not virtual produces no
		// finding here.
		if (isProtected && isVirtual) {
			buildFinding("Class " + entity.getName() + " should not have a virtual destructor that is protected.",
					buildLocation().forEntityFirstLine(entity)).createAndStore();
		}
	}

	/** check if this entity is missing a virtual destructor. */
	private void checkMissingVirtualDestructor(ShallowEntity entity, ShallowEntity destructor) {
		// The order of these checks keeps the subclass and hierarchy lookup in
		// needsVirtualDestructor from running for types already suppressed here.
		if (isIgnoredSafeCase(entity, destructor)) {
			return;
		}

		if (!needsVirtualDestructor(entity)) {
			return;
		}

		// A protected or override destructor also counts as valid, so a finding is raised only
		// when the destructor is absent or is public or private and plain.
		if (!hasValidDestructor(entity, destructor)) {
			buildFinding("Class " + entity.getName() + " should have a virtual destructor.",
					buildLocation().forEntityFirstLine(entity)).createAndStore();
			return;
		}
	}

	/** Check if the given entity is a safe case which we directly suppress. */
	private boolean isIgnoredSafeCase(ShallowEntity entity, ShallowEntity destructor) {
		// The inverted phase result may hold several entries for this name; only the one that does
		// not mark a subclass relation describes the class's own parents.
		CppSuperclassHierarchyExtractorPhase.SuperclassHierarchyValue parent = getParentHierarchy(context, entity.getName())
				.orElse(null);

		boolean parentHandlesDestruction = parent != null && declaresVirtualDestructorInAnySuperclass(parent);
		// A deleted destructor or constructor, or a deleted operator new, rules out deleting the
		// object through a base pointer, so these cases are not reported.
		return destructorIsDefinedAsDelete(destructor) || isConstructorDefinedAsDelete(entity)
				|| isHeapAllocationDisabled(entity) ||
				parentHandlesDestruction;
	}

	/** checks if there is a valid destructor for this entity. */
	private boolean hasValidDestructor(ShallowEntity entity, ShallowEntity destructor) {
		if (destructor == null) {
			// dont have a destructor
			return false;
		}
		boolean isVirtual = LanguageFeatureParser.CPP.isVirtual(destructor);
		boolean isStruct = includeStructs
				&& TokenStreamUtils.containsAny(entity.ownStartTokens(), new ETokenType[] { ETokenType.STRUCT });
		boolean isProtected = LanguageFeatureParser.CPP.getVisibility(entity, destructor, isStruct)
				.equals("protected");
		boolean isOverride = isOverride(destructor);

		// The override keyword is accepted because it is only legal when a base destructor is
		// already virtual, which makes this destructor virtual too.
		return isVirtual || isProtected || isOverride;
	}

	/** checks whether this entity requires a virtual destructor. */
	private boolean needsVirtualDestructor(ShallowEntity entity) {
		// A type needs a virtual destructor if it has any virtual method other than the
		// destructor, or if the hierarchy phase records a subclass for it.
		return hasVirtualMethods(entity) || hasSubclass(context, entity.getName());
	}

	/**
	 * Checks if there is a delete defined constructor so that the class cant be
	 * instantiated.
	 */
	private static boolean isConstructorDefinedAsDelete(ShallowEntity typeEntity) {
		for (ShallowEntity child : typeEntity.getChildren()) {
			if (child.getType() == EShallowEntityType.METHOD
					&& (child.getSubtype().equals("constructor") || child.getSubtype().equals("constructor declaration"))
					&& isDefinedAsDelete(child)) {
				return true;
			}
		}
		return false;
	}

	/** Check if the given destructor is defined as delete */
	private static boolean destructorIsDefinedAsDelete(ShallowEntity destructorEntity) {
		if (destructorEntity == null) {
			// missing destructor
			return false;
		}

		return isDefinedAsDelete(destructorEntity);
	}

	/**
	 * Transitively track through every superclass and check for a declared virtual
	 * destructor.
	 */
	private boolean declaresVirtualDestructorInAnySuperclass(
			CppSuperclassHierarchyExtractorPhase.SuperclassHierarchyValue superclassHierarchy) {

		CppSuperclassHierarchyExtractorPhase.SuperClassAndVirtualDestructorInfo superClassAndVirtualDestructorInfo = superclassHierarchy
				.getAdditionalInformation();

		// If the direct parent entry already carries a virtual destructor, this returns at once
		// without a walk.
		if (superClassAndVirtualDestructorInfo.hasVirtualDestructor()) {
			return true;
		}

		// The seen set guards against cycles and diamond inheritance. Start names are not added to
		// it, so a start name can be queued a second time at most once, and the walk still ends.
		Set<String> seenParentClasses = new HashSet<>();
		Deque<String> workQueue = new ArrayDeque<>();
		workQueue.addAll(superclassHierarchy.getAdditionalInformation().getSuperClasses());

		while (!workQueue.isEmpty()) {
			String current = workQueue.pop();
			List<CppSuperclassHierarchyExtractorPhase.SuperclassHierarchyValue> phaseResult = context
					.accessPhaseInvertedResult(CppSuperclassHierarchyExtractorPhase.class).apply(current);

			// Superclasses unknown to the phase, for example from external headers, are skipped
			// silently instead of ending the search.
			if (phaseResult == null) {
				continue;
			}

			Set<String> potentialSuperclasses = new HashSet<>();

			for (CppSuperclassHierarchyExtractorPhase.SuperclassHierarchyValue inheritanceRelation : phaseResult) {
				if (inheritanceRelation.getAdditionalInformation().hasVirtualDestructor()) {
					return true;
				}
				potentialSuperclasses.addAll(inheritanceRelation.getAdditionalInformation().getSuperClasses());
			}

			for (String potentialSuperclass : potentialSuperclasses) {
				if (seenParentClasses.contains(potentialSuperclass)) {
					continue;
				}
				seenParentClasses.add(potentialSuperclass);
				workQueue.add(potentialSuperclass);
			}
		}
		return false;
	}

	/**
	 * Return the destructor entity. If class does not have a destructor,
	 * <code>null</code> is returned.
	 *
	 * @param entity the entity we are checking the destructor for!
	 *
	 * @return the destructor entity or <code>null</code>
	 */
	private static ShallowEntity getDestructor(ShallowEntity entity) {
		List<ShallowEntity> methods = entity.getChildrenOfType(EShallowEntityType.METHOD);

		// Only the first destructor-like child is used; a declaration and a definition in the same
		// body would not both be inspected.
		return methods
				.stream().filter(
						method -> DESTRUCTOR_SUBTYPES.contains(method.getSubtype()))
				.findFirst().orElse(null);
	}

	/** Check if the given class has its operator new defined as delete */
	private static boolean isHeapAllocationDisabled(ShallowEntity classEntity) {
		List<ShallowEntity> methods = classEntity.getChildrenOfType(EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			String name = method.getName();
			// A substring match is used because the shallow parser joins the tokens into a name
			// such as "operatornew". It also matches "operatornew[]".
			if (name != null && name.contains("operatornew") && isDefinedAsDelete(method)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the superclass hierarchy phase records any subclass of the given
	 * class.
	 */
	private static boolean hasSubclass(ICheckContext context, String className) {
		// This yields false when the phase has no entries for the name; it relies on apply
		// returning a list that is never null here.
		return context.accessPhaseInvertedResult(CppSuperclassHierarchyExtractorPhase.class).apply(className).stream()
				.anyMatch(x -> x.getAdditionalInformation().hasSubClass());
	}

	/**
	 * Returns the superclass hierarchy entry of this class, if any.
	 */
	private static Optional<CppSuperclassHierarchyExtractorPhase.SuperclassHierarchyValue> getParentHierarchy(ICheckContext context, String className) {
		return context.accessPhaseInvertedResult(CppSuperclassHierarchyExtractorPhase.class).apply(className).stream()
				.filter(x -> !x.getAdditionalInformation().hasSubClass()).findFirst();
	}

	/**
	 * Check if the class has a virtual method that is not the destructor.
	 */
	private static boolean hasVirtualMethods(ShallowEntity entity) {
		List<ShallowEntity> methods = entity.getChildrenOfType(EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			if (LanguageFeatureParser.CPP.isVirtual(method)
					&& !DESTRUCTOR_SUBTYPES.contains(method.getSubtype())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the given destructor overrides the base class destructor
	 */
	private static boolean isOverride(ShallowEntity destructor) {

		return TokenStreamUtils.containsAny(destructor.ownStartTokens(), new ETokenType[] { ETokenType.OVERRIDE });

	}

	/**
	 * Check if a method is defined as deleted. [e.g. = delete;]
	 */
	private static boolean isDefinedAsDelete(ShallowEntity entity) {
		// The check looks only at the trailing tokens, so "= delete;" must come last in the
		// entity; a deleted definition without its semicolon is not recognised.
		return TokenStreamUtils.endsWith(entity.includedTokens(),
				new ETokenType[]{ ETokenType.EQ, ETokenType.DELETE, ETokenType.SEMICOLON });
	}
}
