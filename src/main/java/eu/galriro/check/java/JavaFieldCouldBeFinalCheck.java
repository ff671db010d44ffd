/*
 * Reports private, non-static, non-final fields of classes that could be declared final, by
 * overriding the hooks of the field-usage base class. selectFieldsToProcess picks the candidate
 * fields, and selectEntitiesToProcess picks the statements and methods whose tokens are scanned.
 * analyzeTokens tells whether those tokens write to a field, and filterFieldsWithFinding narrows
 * the reported set before delegating to the base class. isFiltered drops fields that carry a
 * configured annotation or sit in a class that does. initialize must run first, because it builds
 * both annotation filters.
 */
package eu.galriro.check.java;

import eu.galriro.check.clike.CLikeFieldUsageCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.filter.JavaAnnotatedEntityFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * Type resolution is requested in addition to the syntax tree.
 */
@Check(id = "cqse-java-field-could-be-final", languages = ELanguage.JAVA, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION})
public class JavaFieldCouldBeFinalCheck extends CLikeFieldUsageCheckBase {

	private static final String CHECK_OPTION_DESCRIPTION_FIELDS = 
			"List of Java field annotations to exclude class fields from being reported as needing to be declared final";
	
	private static final String CHECK_OPTION_DESCRIPTION_CLASSES = "List of Java class annotations to exclude class fields from being reported as needing to be declared final";
	
	// Matched against field annotations; for example a field annotated with `Inject` is never
	// reported.
	@CheckOption(name = "Java annotations for non-final fields", description = CHECK_OPTION_DESCRIPTION_FIELDS)
	private Set<String> fieldAnnotations = CollectionUtils.asHashSet("Inject", "Autowired", "SpringBean", "EJB", "Mock",
			"Spy", "InjectMocks", "Builder.Default", "Setter");

	// A class carrying one of these annotations, such as `Data`, exempts all of its fields.
	@CheckOption(name = "Java class annotations for non-final fields", description = CHECK_OPTION_DESCRIPTION_CLASSES)
	private Set<String> classAnnotations = CollectionUtils.asHashSet("Setter", "Data", "Value");

	// Both filters stay null until initialize builds them from the option sets, so isFiltered
	// needs initialize to have run.
	private JavaAnnotatedEntityFilter annotatedFieldFilter;
	private JavaAnnotatedEntityFilter annotatedClassFilter;

	public JavaFieldCouldBeFinalCheck() {
		super(LanguageFeatureParser.JAVA);
	}

	@Override
	public void initialize() throws CheckException {
	    super.initialize();
	    annotatedFieldFilter = new JavaAnnotatedEntityFilter();
	    annotatedFieldFilter.addAnnotations(fieldAnnotations);
	    annotatedClassFilter = new JavaAnnotatedEntityFilter();
	    annotatedClassFilter.addAnnotations(classAnnotations);
	}

	/**
	 * Check if the field is initialized at declaration with value.
	 */
	private static boolean isFieldInitializedAtDeclaration(ShallowEntity field) {
		// Example: `private int x = 0;` is an ATTRIBUTE with an `=` among its own start tokens, so
		// it counts, while `private int x;` does not.
		boolean isField = field.getType() == EShallowEntityType.ATTRIBUTE;
		boolean containsEqualSign = TokenStreamUtils.contains(field.ownStartTokens(), ETokenType.EQ);
		return isField && containsEqualSign;
	}
	
	/**
	 * Removes fields that are not initialized at declaration.
	 */
	private static Set<Pair<IToken, ShallowEntity>> filterFieldsWithoutAssignmentAtDeclaration(
			Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity) {
		return failedAnalyzedFieldTokenToParentEntity.stream()
				.filter(tokenToParentEntity -> isFieldInitializedAtDeclaration(tokenToParentEntity.getSecond()))
				.collect(Collectors.toSet());
	}

	/**
	 * Only fields that are initialized at declaration are kept.
	 */
	private static Set<Pair<IToken, ShallowEntity>> filterFieldsWithAssignmentAtDeclaration(
			Set<Pair<IToken, ShallowEntity>> fields) {
		Set<Pair<IToken, ShallowEntity>> result = new HashSet<>();
		for (Pair<IToken, ShallowEntity> fieldTokenToParentEntity : fields) {
			ShallowEntity field = fieldTokenToParentEntity.getSecond();
			if (isFieldInitializedAtDeclaration(field)) {
				result.add(fieldTokenToParentEntity);
			}
		}
		return result;
	}

	@Override
	protected boolean isFiltered(ShallowEntity field) {
		return annotatedFieldFilter.isFiltered(field) || annotatedClassFilter.isFiltered(field.getParent());
	}

	@Override
	protected String getFindingMessage(String fieldName) {
		return "Field `" + fieldName + "` could be made final";
	}

	@Override
	protected List<ShallowEntity> selectFieldsToProcess(UnmodifiableList<ShallowEntity> rootEntities) {
		// Only TYPE entities with subtype "class" are searched for fields.
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(rootEntities, Set.of(EShallowEntityType.TYPE), Set.of("class"));
		List<ShallowEntity> topAttributes = new ArrayList<>();
		for (ShallowEntity type : types) {
			// Only direct ATTRIBUTE children with subtype "attribute" are kept, and each must
			// carry `private` and neither `static` nor `final`; for example `private static int
			// count` is skipped.
			List<ShallowEntity> topLevelAttributesInType = CollectionUtils.filter(type.getChildrenOfType(EShallowEntityType.ATTRIBUTE), attribute -> "attribute".equals(attribute.getSubtype()) && 
					TokenStreamUtils.contains(attribute.ownStartTokens(), ETokenType.PRIVATE) && !TokenStreamUtils.containsAny(attribute.ownStartTokens(), ETokenType.STATIC, ETokenType.FINAL));
			topAttributes.addAll(topLevelAttributesInType);
		}
		return topAttributes;
	}

	@Override
	protected List<ShallowEntity> selectEntitiesToProcess(ShallowEntity parent) {
		// Because `&&` binds tighter than `||`, every STATEMENT is selected, but a METHOD only if
		// it is not a constructor or static initializer, so writes made in those two places are
		// not scanned.
		return ShallowEntityTraversalUtils.selectEntities(parent.getChildren(), nestedEntity -> 
				nestedEntity.getType() == EShallowEntityType.STATEMENT
						|| nestedEntity.getType() == EShallowEntityType.METHOD
							&& !Set.of("constructor", "static initializer").contains(nestedEntity.getSubtype()));
	}

	@Override
	protected Set<Pair<IToken, ShallowEntity>> filterFieldsWithFinding(Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity,
			Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity) {
		// Both filter steps keep only fields whose declaration contains `=`, so only fields
		// initialized at declaration are ever handed to the base class, whether or not the two
		// sets are equal.
		Set<Pair<IToken, ShallowEntity>> filteredFailedFieldTokenToParentEntity = failedAnalyzedFieldTokenToParentEntity;
		if(unanalyzedFieldTokenToParentEntity.equals(failedAnalyzedFieldTokenToParentEntity)){
			filteredFailedFieldTokenToParentEntity = filterFieldsWithAssignmentAtDeclaration(failedAnalyzedFieldTokenToParentEntity);
		}
		filteredFailedFieldTokenToParentEntity = filterFieldsWithoutAssignmentAtDeclaration(filteredFailedFieldTokenToParentEntity);
		return super.filterFieldsWithFinding(unanalyzedFieldTokenToParentEntity, filteredFailedFieldTokenToParentEntity);
	}

	@Override
	protected boolean analyzeTokens(List<IToken> tokens, String fieldName, EShallowEntityType entityType,
			boolean isShadowed) {
		// True when the tokens hold at least one write to the named field; shadowing is passed
		// through to the parser.
		return !languageFeatureParser.getVariableWritesFromTokens(tokens, fieldName, true, isShadowed).isEmpty();
	}
}
