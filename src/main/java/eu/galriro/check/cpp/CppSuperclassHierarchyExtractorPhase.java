package eu.galriro.check.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.test.IndexValueClass;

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

/**
 * Extracts the inheritance relations of the C++ classes and structs of a file, by simple type name. Each named type
 * yields an entry with its direct superclasses and whether it declares a virtual destructor; each of its
 * superclasses yields an entry that only marks that the superclass has a subclass.
 */
public class CppSuperclassHierarchyExtractorPhase implements
		IGlobalExtractionPhase<CppSuperclassHierarchyExtractorPhase.SuperclassHierarchyValue, CppSuperclassHierarchyExtractorPhase.SuperClassAndVirtualDestructorInfo> {

	/** Subtypes of types that take part in inheritance. */
	private static final Set<String> CLASS_SUBTYPES = Set.of("class", "struct");

	/** Subtypes of destructors. */
	private static final Set<String> DESTRUCTOR_SUBTYPES = Set.of("destructor", "destructor declaration");

	@Override
	public List<SuperclassHierarchyValue> extract(ITokenElementContext context) throws CheckException {
		List<SuperclassHierarchyValue> values = new ArrayList<>();
		String uniformPath = context.getUniformPath();
		for (ShallowEntity type : ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED), EShallowEntityType.TYPE)) {
			// Unnamed types and subtypes other than class and struct, such as enums or unions,
			// take no part.
			if (type.getName() == null || !CLASS_SUBTYPES.contains(type.getSubtype())) {
				continue;
			}
			List<String> superClasses = getSuperClassNames(type);
			// Types are keyed by simple name, so same-named types in different namespaces share
			// entries.
			values.add(new SuperclassHierarchyValue(uniformPath, type.getName(),
					new SuperClassAndVirtualDestructorInfo(superClasses, declaresVirtualDestructor(type), false)));
			for (String superClass : superClasses) {
				// A superclass gets a separate marker entry, without superclasses, in the file of
				// its subclass. A type may therefore have several entries that readers combine by
				// name.
				values.add(new SuperclassHierarchyValue(uniformPath, superClass,
						new SuperClassAndVirtualDestructorInfo(List.of(), false, true)));
			}
		}
		return values;
	}

	/** Returns the simple names of the direct superclasses in the base clause of the type. */
	private static List<String> getSuperClassNames(ShallowEntity type) {
		List<IToken> tokens = type.ownStartTokens();
		// Without an opening brace, as in a forward declaration, there is no base clause to read.
		int bodyStart = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.LBRACE);
		if (bodyStart == -1) {
			return List.of();
		}
		List<String> names = new ArrayList<>();
		int nesting = 0;
		String lastName = null;
		boolean inBaseClause = false;
		// Only the head before the body is scanned, including any template parameter list.
		for (IToken token : tokens.subList(0, bodyStart)) {
			ETokenType tokenType = token.getType();
			// Angle-bracket nesting keeps colons and commas inside template arguments from
			// counting. "class D : public B<X, Y>, C" yields B and C.
			if (tokenType == ETokenType.LT) {
				nesting++;
			} else if (tokenType == ETokenType.GT) {
				nesting--;
			} else if (nesting == 0 && tokenType == ETokenType.COLON) {
				inBaseClause = true;
			} else if (nesting == 0 && inBaseClause && tokenType == ETokenType.COMMA && lastName != null) {
				names.add(lastName);
				lastName = null;
			} else if (nesting == 0 && inBaseClause && tokenType == ETokenType.IDENTIFIER
					&& !token.getText().equals("virtual")) {
				// The last identifier of a base wins, so "ns::Base" is stored as "Base".
				lastName = token.getText();
			}
		}
		// The last base has no comma after it and is added here.
		if (lastName != null) {
			names.add(lastName);
		}
		return names;
	}

	/** Returns whether the type declares a virtual (or overriding) destructor. */
	private static boolean declaresVirtualDestructor(ShallowEntity type) {
		// A destructor marked override is also virtual. Both destructor definitions and
		// declarations count.
		return type.getChildrenOfType(EShallowEntityType.METHOD).stream()
				.filter(method -> DESTRUCTOR_SUBTYPES.contains(method.getSubtype()))
				.anyMatch(destructor -> LanguageFeatureParser.CPP.isVirtual(destructor)
						|| TokenStreamUtils.contains(destructor.ownStartTokens(), ETokenType.OVERRIDE));
	}

	@Override
	public SuperclassHierarchyValue createValue(String uniformPath, String value,
			SuperClassAndVirtualDestructorInfo additionalInformation) {
		// Rebuilds an entry from stored index data without reparsing.
		return new SuperclassHierarchyValue(uniformPath, value, additionalInformation);
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return LanguageGroups.C_CPP_AND_MS_CLI;
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/** Checks look the entries up by type name. */
	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	/** An entry of the hierarchy for a type name. */
	@IndexValueClass
	public static class SuperclassHierarchyValue implements IExtractedValue<SuperClassAndVirtualDestructorInfo> {

		/** The path of the file the type was found in. */
		private final String uniformPath;

		/** The simple name of the type. */
		private final String typeName;

		/** What the entry says about the type. */
		private final SuperClassAndVirtualDestructorInfo info;

		/** Constructor. */
		private SuperclassHierarchyValue(String uniformPath, String typeName, SuperClassAndVirtualDestructorInfo info) {
			this.uniformPath = uniformPath;
			this.typeName = typeName;
			this.info = info;
		}

		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return typeName;
		}

		@Override
		public SuperClassAndVirtualDestructorInfo getAdditionalInformation() {
			return info;
		}
	}

	/**
	 * The direct superclasses of a type and whether it declares a virtual destructor, or (for the entry of a
	 * superclass) the mark that the type has a subclass.
	 */
	@IndexValueClass
	public static class SuperClassAndVirtualDestructorInfo implements Serializable {

		/** Serialization version. */
		private static final long serialVersionUID = 1L;

		/** The simple names of the direct superclasses. */
		private final ArrayList<String> superClasses;

		/** Whether the type declares a virtual destructor. */
		private final boolean virtualDestructor;

		/** Whether this entry marks that the type has a subclass. */
		private final boolean subClass;

		/** Constructor. */
		private SuperClassAndVirtualDestructorInfo(Collection<String> superClasses, boolean virtualDestructor,
				boolean subClass) {
			// The copy gives the field a serializable list type. getSuperClasses returns this list
			// itself.
			this.superClasses = new ArrayList<>(superClasses);
			this.virtualDestructor = virtualDestructor;
			// True only for the marker entries created for superclasses.
			this.subClass = subClass;
		}

		/** Returns the simple names of the direct superclasses. */
		public Collection<String> getSuperClasses() {
			return superClasses;
		}

		/** Returns whether the type declares a virtual destructor. */
		public boolean hasVirtualDestructor() {
			return virtualDestructor;
		}

		/** Returns whether this entry marks that the type has a subclass. */
		public boolean hasSubClass() {
			return subClass;
		}
	}
}
