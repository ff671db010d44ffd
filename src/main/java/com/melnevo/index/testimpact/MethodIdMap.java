package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodLocation;

import java.util.HashMap;
import java.util.Map;

/** The locations of methods at one commit by their {@link MethodId}s, and the other way round. */
public class MethodIdMap {

	/** The locations by method id. */
	private final Map<MethodId, MethodLocation> locations = new HashMap<>();

	/** The method ids by location. */
	private final Map<MethodLocation, MethodId> ids = new HashMap<>();

	/** Adds a method. */
	void add(MethodId methodId, MethodLocation location) {
		// Both directions are written together so that they stay in step. Adding an existing id or
		// location again overwrites that key's entry in its map.
		locations.put(methodId, location);
		ids.put(location, methodId);
	}

	/** Returns the location of the method, {@code null} if it does not exist at the commit. */
	public MethodLocation getMethodLocation(MethodId methodId) {
		return locations.get(methodId);
	}

	/** Returns the id of the method at the location, {@code null} if there is none. */
	public MethodId getMethodId(MethodLocation location) {
		return ids.get(location);
	}
}
