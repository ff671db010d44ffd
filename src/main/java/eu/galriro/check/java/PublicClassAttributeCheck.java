/*
 * Reports public attributes that are not constants. `initialize` turns the configured annotation
 * names into a set without the `@` prefix. `execute` then lists every attribute and skips those
 * that lack `public`, those that are both `static` and `final`, and, when the option is enabled,
 * those that are `final`. Each remaining attribute is reported unless one of its annotations has a
 * name in the set. `initialize` must run before `execute`, because the annotation check reads that
 * set.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.string.StringUtils;

/**
 * Finds public attributes in classes which are not constants (static final) and not annotated with
 * {@link #filterAnnotationNameList}.
 */
@Check(id = "cqse-public-class-attribute", languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class PublicClassAttributeCheck extends CheckImplementationBase {

	/** Check name. */
	public static final String CHECK_NAME = "Public class attribute";

	/** Allow non-static final fields name. */
	public static final String ALLOW_NON_STATIC_FIELDS_OPTION_NAME = "Allow non-static final fields";

	/** Annotations whose attributes are ignored. */
	@CheckOption(name = "Annotation filter for public fields", description="Attributes annotated with an annotation contained in this list will be ignored for the analysis. E.g.: @Inject, @Attribute")
	private List<String> filterAnnotationNameList = Arrays
			.asList("@Parameter", "@Inject", "@Rule", "@Mock", "@AOptionFieldDescription");

	/** Whether public non-static final fields are allowed. */
	@CheckOption(name = ALLOW_NON_STATIC_FIELDS_OPTION_NAME, description = "Access to non-static final fields can be allowed since they represent immutable state of an object. Note that objects such as collections stored in a final field may still be modifiable by exposing them.")
	private boolean allowNonStaticFinalFields = false;

	/**
	 * List of all annotation names without the @ prefix, e.g. "Inject", "Naming"
	 */
	private Set<String> filterAnnotationNames;

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		this.filterAnnotationNames = new HashSet<>();
		for (String filterAnnotationName : filterAnnotationNameList) {
			// Removes a leading `@`, so `@Inject` is stored as `Inject` to compare with annotation
			// entity names.
			this.filterAnnotationNames.add(StringUtils.stripPrefix(filterAnnotationName, "@"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.ATTRIBUTE);

		for (ShallowEntity attribute : attributes) {
			// Skip rules: `public static final` is always skipped; `public final int x` is skipped
			// only when `allowNonStaticFinalFields` is on; `public static int x` goes on to be
			// checked.
			if (!TokenStreamUtils.contains(attribute.ownStartTokens(), ETokenType.PUBLIC) || (allowNonStaticFinalFields
					&& TokenStreamUtils.contains(attribute.ownStartTokens(), ETokenType.FINAL)) || TokenStreamUtils.containsAll(
					attribute.ownStartTokens(), ETokenType.STATIC, ETokenType.FINAL) || !TokenStreamUtils.contains(attribute.ownStartTokens(),
					ETokenType.PUBLIC)) {
				continue;
			}

			processEntity(attribute);
		}
	}

	/** Analyzes an entity. */
	private void processEntity(ShallowEntity entity) {
		// Attributes carrying any of the filtered annotations produce no finding, whatever their
		// modifiers.
		if (!isFilteredByAnnotation(entity)) {
			buildFinding("Non-constant public attribute `" + entity.getName() + "`",
					buildLocation().forEntity(entity)).createAndStore();
		}
	}

	/**
	 * Checks if the given attribute entity is annotated with the specified annotations.
	 */
	private boolean isFilteredByAnnotation(ShallowEntity entity) {
		List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(entity);

		// Annotation names are compared exactly against the stripped names, so a single match is
		// enough to suppress the finding.
		return annotations.stream().anyMatch(annotation -> filterAnnotationNames.contains(annotation.getName()));
	}
}
