package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import java.util.UUID;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Base class of the quality goals of a project's portfolio entry. A goal cannot be assessed while the project is
 * deleted or reanalyzed, as its data is incomplete then.
 */
public abstract class PortfolioQualityGoalBase {

	/** The project of the entry. */
	@JsonProperty("projectId")
	protected final PublicProjectId publicProjectId;

	/** The selector of the entry. */
	@JsonProperty("entryName")
	private final String entryName;

	/** The id of the entry. */
	@JsonProperty("entryId")
	private final UUID entryId;

	/** The service info of the request. */
	@JsonIgnore
	private final IMelnevoServiceInfo serviceInfo;

	/** The storage of the project. */
	@JsonIgnore
	private final CommitResolvingStorageSystem projectStorageSystem;

	/** Constructor; fails for an unknown project. */
	protected PortfolioQualityGoalBase(PublicProjectId publicProjectId, IMelnevoServiceInfo serviceInfo,
			String entryName, UUID entryId) throws StorageException {
		this.publicProjectId = publicProjectId;
		this.serviceInfo = serviceInfo;
		this.entryName = entryName;
		this.entryId = entryId;
		// The storage system is opened in the constructor, so a failure for an unknown project
		// surfaces at construction, not on a later call.
		this.projectStorageSystem = serviceInfo.getIndexLayer().openProjectStorageSystem(publicProjectId);
	}

	/** Returns the id of the entry. */
	public UUID getEntryId() {
		return entryId;
	}

	/** Returns whether the goal can be assessed, i.e. whether the project is neither deleted nor reanalyzed. */
	public boolean canBeAssessed() throws StorageException {
		// The project is resolved again on every call, so a deletion or reanalysis that starts
		// after construction is still detected.
		return !getIndexLayer().openProjectIndex().resolveProject(publicProjectId).isDeletingOrReanalyzing();
	}

	/** Returns the storage of the project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** Returns the storage layer of the server. */
	protected IndexLayer getIndexLayer() {
		// The layer is read through the service info on each call rather than kept in a field.
		return serviceInfo.getIndexLayer();
	}
}
