package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** The methods that one test (coverage unit) executed. */
public class MethodSet implements Serializable {

	private static final long serialVersionUID = 1;

	/** The executed methods. */
	private final HashSet<MethodId> methods;

	/** Constructor. */
	public MethodSet(Set<MethodId> methods) {
		// The methods are copied, so later changes to the caller's set do not reach the stored
		// value.
		this.methods = new HashSet<>(methods);
	}

	/** Returns the methods as a new set. */
	public Set<MethodId> toSet() {
		// A fresh copy each time, so callers cannot change this set.
		return new HashSet<>(methods);
	}
}
