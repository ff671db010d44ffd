package org.conqat.engine.persistence.index;

/** Marker for indexes that are stored per project. */
public interface IProjectIndex extends IStorageIndex {
	// marker only
}
