package com.melnevo.index.testimpact;

import com.melnevo.index.tests.TestExecutionIndex;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.sourcecode.coverage.ExecutionUnit;

/**
 * The execution units of the tests: a read view of the {@link TestExecutionIndex}'s store, in which each reported
 * test is its own execution unit. Historised like the executions.
 */
@Index(name = TestExecutionIndex.NAME)
public class ExecutionUnitIndex implements IProjectIndex {

	/** The durations by test and partition. */
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	public ExecutionUnitIndex(IStore store) {
		// This reads the store of the TestExecutionIndex, whose values are durations in
		// milliseconds.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the execution units of the paths in their partitions, in their order ({@code null} if unknown). */
	public List<ExecutionUnit> getExecutionUnits(List<PartitionAndPath> units) throws StorageException {
		List<ExecutionUnit> executionUnits = new ArrayList<>();
		for (Long durationMs : getDurationsInMs(units)) {
			// Milliseconds are turned into seconds: 1500 ms gives 1.5. Unknown durations stay null
			// so positions keep matching the input.
			executionUnits.add(durationMs == null ? null : new ExecutionUnit(durationMs / 1000.0));
		}
		return executionUnits;
	}

	/**
	 * Returns the durations in milliseconds of the execution units of the paths in their partitions, in their order
	 * ({@code null} if unknown).
	 */
	public List<Long> getDurationsInMs(List<PartitionAndPath> units) throws StorageException {
		List<Long> durations = new ArrayList<>();
		for (PartitionAndPath unit : units) {
			// This store's keys are "<path>#<partition>", the reverse order of the coverage index
			// keys.
			durations.add(delegate.getValue(unit.getUniformPath() + "#" + unit.getPartition()));
		}
		return durations;
	}
}
