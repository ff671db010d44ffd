package org.conqat.lib.commons.assessment;

import java.io.Serializable;

/** The traffic-light assessment of an element, e.g. a metric value such as a review rating. */
public class Assessment implements Serializable {

	/**
	 * Changing this makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private final ETrafficLightColor color;

	/** Constructor. */
	public Assessment(ETrafficLightColor color) {
		this.color = color;
	}

	/** Returns the color that dominates the assessment. */
	public ETrafficLightColor getDominantColor() {
		return color;
	}

	@Override
	public String toString() {
		return color.getDisplayText();
	}
}
