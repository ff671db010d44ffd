package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.engine.index.shared.PublicProjectId;

/** The upload partitions whose tests and coverage a test impact request considers. */
public class TiaPartitionsQueryParams {

	/** The partitions. */
	@QueryParam("partition")
	@Parameter(description = "The partitions to consider for the tests")
	private Set<String> partitions = new HashSet<>();

	/** Whether all partitions count (then {@link #partitions} is ignored). */
	@QueryParam("all-partitions")
	@DefaultValue("true")
	@Parameter(description = "Whether all partitions should be included")
	private boolean allPartitions = true;

	/** Constructor for the parameters of a request. */
	public TiaPartitionsQueryParams() {
	}

	/** Constructor. */
	public TiaPartitionsQueryParams(Set<String> partitions, boolean allPartitions) {
		// Copied so that later changes to the caller's set do not reach these parameters.
		this.partitions = new HashSet<>(partitions);
		this.allPartitions = allPartitions;
	}

	/** Returns the partitions. */
	public Set<String> getPartitions() {
		// Returns the set itself, even while allPartitions makes it ignored.
		return partitions;
	}

	/** Returns whether all partitions count. */
	public boolean isAllPartitions() {
		return allPartitions;
	}

	/** Returns the partitions to read (empty for all). */
	public Set<String> getConsideredPartitions() {
		// allPartitions wins over named partitions: with partitions {a, b} and allPartitions true
		// the result is empty, which readers take as all partitions.
		return allPartitions ? Set.of() : partitions;
	}

	/** Returns the coverage sources of a test gap request: these partitions and the further projects. */
	public TgaCoverageSourceQueryParameters toCoverageSourceQueryParameters(Set<PublicProjectId> crossAnnotationProjects) {
		// The partitions come from a HashSet, so their order in the list is unspecified; an empty
		// list stands for all partitions.
		return new TgaCoverageSourceQueryParameters(List.copyOf(getConsideredPartitions()),
				crossAnnotationProjects.stream().map(PublicProjectId::toString).toList());
	}
}
