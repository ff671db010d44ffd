package eu.galriro.check.framework.core;

import org.conqat.engine.commons.findings.location.ElementLocation;

/**
 * Collects the parts of one finding of a check. {@link #createAndStore()} hands it to whoever runs the check.
 */
public abstract class CheckFindingBuilderBase {

	/** The message of the finding. */
	protected final String message;

	/** The location of the finding. */
	protected final ElementLocation location;

	/** The properties of the finding. */
	protected final FindingPropertyList properties = new FindingPropertyList();

	/** Constructor. */
	protected CheckFindingBuilderBase(String message, ElementLocation location) {
		this.message = message;
		this.location = location;
	}

	/** Adds the given properties to the finding. */
	public CheckFindingBuilderBase addFindingProperties(FindingPropertyList findingProperties) {
		// Names already present take the other list's values but keep their first position.
		// Returns this so calls can be chained.
		properties.addAll(findingProperties);
		return this;
	}

	/** Creates the finding and stores it. */
	public abstract void createAndStore();
}
