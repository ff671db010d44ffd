package com.melnevo.index.testgap;

import org.conqat.engine.index.shared.CommitDescriptor;

/** The {@link MethodInfo} that the method index associates with a method location. */
public class AssociatedMethodInfo {

	/** The method info. */
	private final MethodInfo methodInfo;

	/** Constructor. */
	public AssociatedMethodInfo(MethodInfo methodInfo) {
		// Both getters below read through to this method info, so a null here fails on first
		// access, not at construction.
		this.methodInfo = methodInfo;
	}

	/** Returns the method info. */
	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	/** Returns the location of the method. */
	public MethodLocation getLocation() {
		return methodInfo.getLocation();
	}

	/** Returns the commit at which the method's code last changed. */
	public CommitDescriptor getLastInfoUpdateCommit() {
		return methodInfo.getLastInfoUpdateCommit();
	}
}
