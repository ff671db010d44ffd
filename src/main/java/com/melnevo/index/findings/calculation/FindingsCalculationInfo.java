package com.melnevo.index.findings.calculation;

import com.melnevo.core.index.IndexLayer;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;

/** What a findings calculation works on: the project (by public id), its storage and the server's index layer. */
public class FindingsCalculationInfo {

	private final PublicProjectId publicProjectId;

	/**
	 * The retrievers open the project's indexes through this storage, each at the commit they are
	 * asked for.
	 */
	private final ProjectStorageSystem projectStorageSystem;

	private final IndexLayer indexLayer;

	/** Constructor. */
	public FindingsCalculationInfo(PublicProjectId publicProjectId, ProjectStorageSystem projectStorageSystem,
			IndexLayer indexLayer) {
		this.publicProjectId = publicProjectId;
		this.projectStorageSystem = projectStorageSystem;
		this.indexLayer = indexLayer;
	}

	/** Returns the storage of the project. */
	public ProjectStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

}
