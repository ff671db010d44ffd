package eu.galriro.check.framework.core.ruleset;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/** A rule of a coding guideline (a ruleset), which checks can be mapped to. */
public class RulesetInfo {

	/** The id of the rule in the guideline. */
	public final String ruleId;

	/** The readable name of the rule. */
	public final String ruleName;

	/** The readable name of the guideline the rule belongs to. */
	public final String rulesetName;

	/** The category of the rule in the guideline, or {@code null}. */
	public final String category;

	/** The languages the rule applies to. */
	public final Set<ELanguage> languages;

	/** Constructor. */
	public RulesetInfo(String ruleId, String ruleName, String rulesetName, String category, Set<ELanguage> languages) {
		this.ruleId = ruleId;
		this.ruleName = ruleName;
		this.rulesetName = rulesetName;
		this.category = category;
		// The set is stored as given, not copied, so later changes by the caller show through this
		// field.
		this.languages = languages;
	}

	/** Returns the id and name of the rule, e.g. {@code "Rule 8.2: Function types shall be in prototype form"}. */
	public String getFullDescription() {
		// Always joined with ": ", even when the id or name is empty.
		return ruleId + ": " + ruleName;
	}
}
