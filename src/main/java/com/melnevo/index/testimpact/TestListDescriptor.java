package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.persistence.index.PartitionAndPath;

/** A named list of tests (partition and test execution path), in their order. */
public class TestListDescriptor implements Serializable {

	private static final long serialVersionUID = 1;

	/** The name of the list. */
	private final String name;

	/** The tests. */
	private final ArrayList<PartitionAndPath> list;

	/** Constructor. */
	public TestListDescriptor(String name, List<PartitionAndPath> list) {
		this.name = name;
		// The tests are copied, so later changes to the caller's list do not reach this
		// descriptor.
		this.list = new ArrayList<>(list);
	}

	/** Returns the name of the list. */
	public String getName() {
		return name;
	}

	/** Returns the tests. */
	public List<PartitionAndPath> getList() {
		// This is the internal list, not a copy. Changes to it change the descriptor.
		return list;
	}
}
