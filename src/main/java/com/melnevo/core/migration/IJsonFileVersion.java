package com.melnevo.core.migration;

/**
 * A version of the JSON file format of objects of type {@code T} (e.g. exported configurations). Implemented by
 * enums whose constants are the versions in ascending order; files are written in the format of the last one
 * (see {@link MelnevoVersionContainer}).
 */
public interface IJsonFileVersion<T> {
	// marks the versions; their migrations come with the file formats that need them
}
