package com.melnevo.core.analysis;

/** How an analysis step accesses an index. */
public enum EIndexAccessMode {

	/** The step only reads the index. */
	READ_ONLY,

	/** The step writes the index; its jobs are ordered and rolled back with the index's store. */
	READ_WRITE
}
