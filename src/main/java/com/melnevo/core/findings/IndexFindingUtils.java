package com.melnevo.core.findings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.engine.commons.findings.location.LocationAdjuster;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for the findings stored in the indexes. */
public final class IndexFindingUtils {

	/** The property of a finding that names the guideline rule it violates. */
	public static final String GUIDELINE_RULE_PROPERTY = "Guideline Rule";

	/**
	 * Private and throwing, so the class cannot be instantiated, not even by reflection.
	 */
	private IndexFindingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Maps the locations of the findings onto the changed text of their file with the adjuster and creates the moved
	 * findings with the factory (finding and new location). A finding whose lines were changed or removed is dropped.
	 */
	public static <T extends TrackedFinding> List<T> adjustFindingLocations(LocationAdjuster adjuster,
			List<T> findings, BiFunction<T, ElementLocation, T> factory) {
		List<T> adjusted = new ArrayList<>();
		for (T finding : findings) {
			// A null location means the lines of the finding were changed or removed.
			ElementLocation location = adjuster.adjustLocation(finding.getLocation());
			// Such a finding is dropped rather than kept at its old place.
			if (location != null) {
				// The factory creates new findings. The given ones are not changed, and the order
				// of the input is kept.
				adjusted.add(factory.apply(finding, location));
			}
		}
		return adjusted;
	}

	/**
	 * Records on the finding which rule of the coding guidelines of the language it violates (property
	 * {@value #GUIDELINE_RULE_PROPERTY}, {@code <language>:<rule id>}); a finding without rule id gets none.
	 */
	public static void setGuidelineMapping(IndexFinding finding, String ruleId, ELanguage language) {
		// Without a rule id, a property set earlier stays as it was.
		if (ruleId != null) {
			// Uses the enum constant's name, so rule "12" with constant X gives "X:12".
			finding.setProperty(GUIDELINE_RULE_PROPERTY, language.name() + ":" + ruleId);
		}
	}
}
