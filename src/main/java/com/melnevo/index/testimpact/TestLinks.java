package com.melnevo.index.testimpact;

import org.jspecify.annotations.Nullable;

/** A test (by its name, e.g. {@code com/x/CalcTest/testB}) with the test implementation in the code it runs. */
public class TestLinks {

	/** The path of the test implementation ({@code <file>/<method>}), {@code null} if none is known. */
	private final @Nullable String testImplementation;

	/** Constructor. */
	public TestLinks(@Nullable String testImplementation) {
		this.testImplementation = testImplementation;
	}

	/** Returns the path of the test implementation, {@code null} if none is known. */
	public @Nullable String getTestImplementation() {
		return testImplementation;
	}
}
