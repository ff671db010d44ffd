package eu.galriro.check.abap_cds;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** 
 * <p> Checks that each ABAP CDS view declares an authorization check if it is
 * 		accessed from an ABAP object such as a method implementation. </p>
 *
 * <p> The check uses the {@link AccessControlPhase} to find the objects that
 * 		reference a view. 					   </p> 
 * 	 		
 * <p> Recognized values of <code>accesscontrol.authorizationcheck</code> are
 * 		<code>#CHECK</code>, <code>#MANDATORY</code>, <code>#NOT_REQUIRED</code>,
 * 		<code>#NOT_ALLOWED</code>.</p>
 */
@Check(id = "cqse-access-control-authorization-check", languages = { ELanguage.ABAP, ELanguage.ABAP_CDS }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE }, phases = { AccessControlPhase.class })
public class AccessControlAuthorizationCheck extends CheckImplementationBase {

	/**
	 * Utility record for returning objects of type <code>viewEntity</code> and the
	 * corresponding annotations <code>@AccessControl.authorizationCheck</code>.
	 */
	private record AnnotatedView(@Nullable ShallowEntity accessControlAnnotationEntity, ShallowEntity viewEntity) {
	}

	/** Annotation value requesting an authorization check. */
	private static final String CHECK_VALUE = "#CHECK";

	/** Annotation value requiring an authorization check. */
	private static final String MANDATORY_VALUE = "#MANDATORY";

	/**
	 * The annotation values stating that no authorization check is performed for
	 * the view.
	 */
	private static final Set<String> UNNECESSARY_ACCESS_CONTROL_VALUE = Set.of("#NOT_REQUIRED", "#NOT_ALLOWED");

	/** Name of the annotation <code>accesscontrol.authorizationcheck</code> */
	private static final String ANNOTATION_NAME = "accesscontrol.authorizationcheck";

	/** Name of the {@link CheckOption} for {@link #suppressFindings} */
	public static final String SUPPRESS_FINDINGS_OPTION_NAME = "Access control authorization - suppress findings";

	/**
	 * If set, findings for <code>#NOT_REQUIRED</code> and <code>#NOT_ALLOWED</code>
	 * are only reported for used views.
	 */
	@CheckOption(name = SUPPRESS_FINDINGS_OPTION_NAME, description = "Suppresses findings for"
			+ "#NOT_ALLOWED and #NOT_REQUIRED annotation values, except a corresponding DCL role exists.")
	private boolean suppressFindings = false;

	/** Name of the {@link CheckOption} for {@link #requireMandatory} */
	public static final String REQUIRE_MANDATORY_OPTION_NAME = "Access control authorization - require MANDATORY";

	/** If set, <code>#CHECK</code> triggers a finding to require <code>#MANDATORY</code> */
	@CheckOption(name = REQUIRE_MANDATORY_OPTION_NAME, description = "When enabled, only " + MANDATORY_VALUE
			+ " is accepted as authorization check value. Views using " + CHECK_VALUE + " will produce findings.")
	private boolean requireMandatory = false;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Runs only for CDS view sources. For ABAP files and access control objects the check
		// reports nothing here, even though ABAP is among the declared languages.
		if (!AbapCdsCheckUtils.isAbapCdsViewDefinition(context)) {
			return;
		}
		List<AnnotatedView> allViews = getViews(context.getAbstractSyntaxTree(getCodeViewOption()));
		for (AnnotatedView view : allViews) {
			checkViewForFinding(view.viewEntity(), view.accessControlAnnotationEntity());
		}

	}

	/**
	 * Checks if the view gets called from somewhere in the program and
	 * <code>AccessControl.authorizationCheck</code> is declared.
	 * <p>
	 * Cases where there should be finding are, for example: the view is used but
	 * <code>AccessControl.authorizationCheck</code> is not declared and the view
	 * does not get called from somewhere and
	 * <code>AccessControl.authorizationCheck</code> is declared.
	 * </p>
	 * 
	 * @param entity         the viewEntity.
	 * @param viewAnnotation the Access Control Authorization Check annotation of
	 *                       the view or <code>null</code>.
	 */
	private void checkViewForFinding(ShallowEntity entity, ShallowEntity viewAnnotation) {
		// A null value covers both a missing annotation and an unrecognized value, so the two
		// cases are reported alike.
		String annotationValue = determineAnnotationValue(viewAnnotation);
		// Usage is looked up in the inverted result of AccessControlPhase, keyed by the view name.
		boolean isUsed = viewGetsUsed(entity);

		if (annotationValue == null) {
			if (isUsed) {
				buildFinding("View is used but does not declare an authorization check.",
						buildLocation().forEntity(entity)).createAndStore();
			} else {
				buildFinding("View does not have an authorization check annotation.",
						buildLocation().forEntity(entity)).createAndStore();
			}
		} else if (!CHECK_VALUE.equals(annotationValue) && !MANDATORY_VALUE.equals(annotationValue)) {
			if (UNNECESSARY_ACCESS_CONTROL_VALUE.contains(annotationValue)) {
				// With suppression off, these values always yield a finding. With it on, they
				// yield one only when the view is used.
				if (!suppressFindings || isUsed) {
					buildFinding("View is used but does not declare an authorization check.",
					buildLocation().forEntity(entity)).createAndStore();
				}
			}
		} else {
			// A declared check on a view nobody references is reported as superfluous.
			if (!isUsed) {
				buildFinding("View declares an authorization check, but is not used.",
						buildLocation().forEntity(entity)).createAndStore();
			} else if (requireMandatory && CHECK_VALUE.equals(annotationValue)) {
				buildFinding("View uses " + CHECK_VALUE + ", but " + MANDATORY_VALUE + " is required.",
						buildLocation().forEntity(entity)).createAndStore();
			}
		}
	}

	/** Checks if the view gets used somewhere in the program */
	private boolean viewGetsUsed(ShallowEntity entity) {
		// A view without a name cannot be looked up and is treated as unused.
		if (entity.getName() == null) {
			return false;
		}
		List<AccessControlPhase.AccessControlObject> usingObjects = context.accessPhaseInvertedResult(AccessControlPhase.class)
				.apply(entity.getName());
		return !usingObjects.isEmpty();
	}

	/** Determine the annotation value based on the tokens of the annotation */
	private static String determineAnnotationValue(ShallowEntity entity) {
		// check if the annotation is written as expected
		if (entity != null && entity.ownStartTokens().size() > 5) {
			// The value is expected at token index 5. For example, in
			// "@AccessControl.authorizationCheck: #CHECK" the tokens are @, AccessControl, .,
			// authorizationCheck, :, #CHECK. Other spellings yield null.
			String annotationParameter = entity.ownStartTokens().get(5).getText();
			if (!CHECK_VALUE.equals(annotationParameter) && !MANDATORY_VALUE.equals(annotationParameter)
					&& !UNNECESSARY_ACCESS_CONTROL_VALUE.contains(annotationParameter)) {
				return null;
			}
			return annotationParameter;
		}
		return null;
	}

	/**
	 * @return a List of AnnotatedView, which stores the value of the annotation
	 *         <code>AccessControl.authorizationCheck</code> and the corresponding
	 *         view.
	 */
	private static List<AnnotatedView> getViews(List<ShallowEntity> entities) {
		// The traversal keeps annotations and view definitions in source order. The pairing loop
		// below depends on that order.
		List<ShallowEntity> allAnnotationsAndViews = ShallowEntityTraversalUtils.selectEntities(entities,
				(methodOrAnnotation) -> EnumSet.of(EShallowEntityType.METHOD, EShallowEntityType.META)
						.contains(methodOrAnnotation.getType())
						&& Set.of("View Definition", "View Entity Definition", "Annotation with value")
								.contains(methodOrAnnotation.getSubtype()));
		// This holds the most recent authorization-check annotation not yet claimed by a view.
		ShallowEntity lastAnnotation = null;
		List<AnnotatedView> annotatedViews = new ArrayList<>();
		for (ShallowEntity entity : allAnnotationsAndViews) {
		
			// Each view takes the annotation seen since the previous view and then clears it, so
			// one annotation never applies to two views.
			if (entity.getType() == EShallowEntityType.METHOD) {
				annotatedViews.add(new AnnotatedView(lastAnnotation, entity));
				lastAnnotation = null;
			} else if (Objects.equals(entity.getName(), ANNOTATION_NAME)) {
				lastAnnotation = entity;
			}
		}
		return annotatedViews;
	}
}
