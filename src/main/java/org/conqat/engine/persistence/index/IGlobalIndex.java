package org.conqat.engine.persistence.index;

/** Marker for indexes that are stored once for the whole server. */
public interface IGlobalIndex extends IStorageIndex {
	// marker only
}
