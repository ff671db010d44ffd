package eu.galriro.check.cpp.misra.arrays;

/** The initialization state of one element of an array. */
class ArrayElement {

	/** How often the element is initialized. */
	private int initializationCounter;

	/** Whether an initialization of the element used a designator. */
	private boolean designated;

	/** Counts one more initialization, done with a designator or not. */
	void increaseInitializationCounter(boolean designated) {
		initializationCounter++;
		// Once set, the flag stays set, even if later initializations have no designator.
		this.designated |= designated;
	}

	/** Returns whether an initialization of the element used a designator. */
	boolean isDesignated() {
		return designated;
	}

	/** Returns whether the element is initialized more than once. */
	boolean isMultiplyInitialized() {
		return initializationCounter > 1;
	}
}
