package org.conqat.engine.persistence.index;

import java.io.Serializable;
import java.util.Objects;

import org.conqat.lib.commons.uniformpath.UniformPath;

/** A uniform path within an upload partition, e.g. a test execution unit. */
public final class PartitionAndPath implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The partition. */
	private final String partition;

	/** The uniform path. */
	private final String uniformPath;

	/** Constructor. */
	public PartitionAndPath(String partition, String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform path parsed as {@link UniformPath}. */
	public UniformPath toUniformPath() {
		// The string is parsed on every call, while the stored form stays as given.
		return UniformPath.parse(uniformPath);
	}

	@Override
	public boolean equals(Object other) {
		// Both fields may be null; they compare equal to null fields of another instance.
		return other instanceof PartitionAndPath that && Objects.equals(partition, that.partition)
				&& Objects.equals(uniformPath, that.uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(partition, uniformPath);
	}

	@Override
	public String toString() {
		// Gives e.g. "unit1:src/A.java".
		return partition + ":" + uniformPath;
	}
}
