package com.melnevo.index.testimpact;

import java.io.Serializable;

import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * The id of a method that stays the same while the method's code changes: its method key
 * ({@code <uniform path>#<name>#<index>}, see {@link com.melnevo.index.testgap.MethodInfo#getMethodKey()}).
 *
 * @param methodKey the method key
 */
public record MethodId(String methodKey) implements Serializable {

	/** Returns the uniform path of the method's file. */
	public UniformPath getUniformPath() {
		// The path is everything before the first '#'. A key without '#' makes indexOf return -1,
		// and substring then throws.
		return UniformPath.parse(methodKey.substring(0, methodKey.indexOf('#')));
	}
}
