package com.melnevo.index.testgap.query;

import java.util.List;

/** Where the coverage of a test gap request comes from: partitions and further projects (cross annotation). */
public interface ITgaCoverageSourceParameter {

	/** Returns the partitions (empty for all). */
	List<String> getPartitions();

	/** Returns the public ids of the further projects whose coverage counts. */
	List<String> getCrossAnnotationProjects();
}
