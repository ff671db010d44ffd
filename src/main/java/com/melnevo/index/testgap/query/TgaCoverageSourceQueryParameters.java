package com.melnevo.index.testgap.query;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Where the coverage of a test gap request comes from: the test coverage partitions (all if none are given) of the
 * project and of the further projects whose coverage is annotated to its methods (cross annotation).
 */
public class TgaCoverageSourceQueryParameters implements ITgaCoverageSourceParameter {

	/** No partitions named: the coverage of all counts (what a churn assessment does not read). */
	public static final TgaCoverageSourceQueryParameters NO_PARTITIONS = new TgaCoverageSourceQueryParameters();

	/** The partitions. */
	@QueryParam("partitions")
	@Parameter(description = "The test coverage partitions to consider (all if none are given).")
	private List<String> partitions = new ArrayList<>();

	/** The public ids of the further projects whose coverage counts. */
	@QueryParam("cross-annotation-projects")
	@Parameter(description = "Further projects whose coverage of the same code counts.")
	private List<String> crossAnnotationProjects = new ArrayList<>();

	/** Constructor for query parameters. */
	public TgaCoverageSourceQueryParameters() {
	}

	/** Constructor. */
	public TgaCoverageSourceQueryParameters(List<String> partitions, List<String> crossAnnotationProjects) {
		// Copies into mutable lists, so later changes to the callers' lists have no effect.
		this.partitions = new ArrayList<>(partitions);
		this.crossAnnotationProjects = new ArrayList<>(crossAnnotationProjects);
	}

	/** Constructor; with {@code allPartitions}, the coverage of all partitions counts, whatever the set names. */
	public TgaCoverageSourceQueryParameters(Set<String> partitions, List<String> crossAnnotationProjects,
			boolean allPartitions) {
		// An empty list stands for all partitions, so allPartitions discards the given names.
		this(allPartitions ? List.of() : List.copyOf(partitions), crossAnnotationProjects);
	}

	/**
	 * Returns the held list itself; an empty list means all partitions.
	 */
	@Override
	public List<String> getPartitions() {
		return partitions;
	}

	@Override
	public List<String> getCrossAnnotationProjects() {
		return crossAnnotationProjects;
	}
}
