package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Set;

import org.conqat.lib.commons.assessment.ETrafficLightColor;

/**
 * How a check (of this framework or of an external tool) is presented: its readable name, quality model category and
 * group, default enablement and targets, as read from a check mapping TSV file.
 */
public class CheckMapping {

	/** The id of the check. */
	public final String checkId;

	/** The readable name of the check. */
	private final String readableCheckName;

	/** The quality model category. */
	public final String category;

	/** The findings group. */
	public final String group;

	/** The default enablement, or {@code null} if the check is ignored by default. */
	public final EFindingEnablement defaultEnablement;

	/** A comment on the mapping, may be empty. */
	public final String comments;

	/** The URL of the check's documentation upstream, may be empty. */
	public final String upstreamURL;

	/** Whether {@link EFindingEnablement#AUTO} may be chosen for the check. */
	public final boolean autoAllowed;

	/** The kinds of code the check applies to. */
	public final Set<ECheckTarget> checkTargets;

	/** Constructor. */
	public CheckMapping(String checkId, String readableCheckName, String category, String group,
			EFindingEnablement defaultEnablement, String comments, String upstreamURL, boolean autoAllowed,
			Set<ECheckTarget> checkTargets) {
		// Values are stored as given, with no checks. checkTargets keeps the caller's Set
		// reference, and defaultEnablement is null for checks ignored by default.
		this.checkId = checkId;
		this.readableCheckName = readableCheckName;
		this.category = category;
		this.group = group;
		this.defaultEnablement = defaultEnablement;
		this.comments = comments;
		this.upstreamURL = upstreamURL;
		this.autoAllowed = autoAllowed;
		this.checkTargets = checkTargets;
	}

	/** Returns the assessment of the check's findings: red if its default enablement is red, else yellow. */
	public ETrafficLightColor getDefaultAssessment() {
		// Only RED maps to red. Every other enablement, including AUTO and a null enablement of an
		// ignored check, gives yellow, so a null here never throws.
		if (defaultEnablement == EFindingEnablement.RED) {
			return ETrafficLightColor.RED;
		}
		return ETrafficLightColor.YELLOW;
	}

	/** Returns the readable name of the check. */
	public String getReadableCheckName() {
		return readableCheckName;
	}
}
