package com.melnevo.core.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.cache.StorageCacheConfiguration;
import org.conqat.engine.persistence.cache.StorageCacheProvider;
import org.conqat.engine.persistence.distribution.IMessageBroker;
import org.conqat.engine.persistence.distribution.LocalMessageBroker;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.index.schema.IStoreDecorator;
import org.conqat.engine.persistence.index.schema.IndexSchema;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.SchemaNotFoundException;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;

/**
 * The root of the storage: one {@link GlobalStorageSystem} and a {@link ProjectStorageSystem} per project (created
 * on first use), all kept in memory. Projects are those of the global {@link ProjectIndex}; public and internal
 * project ids are resolved through it. Decorated copies ({@link #decorate(IStoreDecorator)}) share all data.
 */
public class IndexLayer {

	/** The global storage system, seen through this layer's decorators. */
	/** The maintenance project, which is not in the project index but has a storage system for its scheduling. */
	private static final ProjectInfo MAINTENANCE_PROJECT = new ProjectInfo(
			SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
			List.of(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_NAME),
			SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_NAME.toString(), null, null, false, false);

	/**
	 * Each decorated copy builds its own view on the global storage system of the layer it was
	 * made from.
	 */
	private final GlobalStorageSystem globalStorageSystem;

	/** The undecorated storage systems of the projects, shared by all decorated copies. */
	private final Map<InternalProjectId, ProjectStorageSystem> projectStorageSystems;

	/** The decorators applied to every store handed out. */
	private final List<IStoreDecorator> decorators;

	/** The message broker. */
	private final IMessageBroker messageBroker;

	/** The caches. */
	private final StorageCacheProvider storageCacheProvider;

	/** Constructor for an empty storage layer with an in-JVM message broker. */
	public IndexLayer() {
		globalStorageSystem = new GlobalStorageSystem();
		// A ConcurrentHashMap, so concurrent first opens of a project create only one storage
		// system through computeIfAbsent.
		projectStorageSystems = new ConcurrentHashMap<>();
		// The base layer has no decorators.
		decorators = List.of();
		// Messages reach only listeners in this JVM.
		messageBroker = new LocalMessageBroker();
		storageCacheProvider = new StorageCacheProvider();
	}

	private IndexLayer(IndexLayer other, List<IStoreDecorator> decorators) {
		globalStorageSystem = new GlobalStorageSystem(other.globalStorageSystem, decorators);
		// The same map object, not a copy. A project storage system created through any copy is
		// seen by all copies.
		projectStorageSystems = other.projectStorageSystems;
		this.decorators = decorators;
		// The broker and the caches are shared with the layer the copy was made from.
		messageBroker = other.messageBroker;
		storageCacheProvider = other.storageCacheProvider;
	}

	/** Returns a layer on the same data whose stores are additionally wrapped by the decorator. */
	public IndexLayer decorate(IStoreDecorator decorator) {
		// The list is copied so that this layer's decorators stay unchanged. The order in which
		// decorators were added is kept.
		List<IStoreDecorator> newDecorators = new ArrayList<>(decorators);
		newDecorators.add(decorator);
		// List.copyOf makes the stored list immutable.
		return new IndexLayer(this, List.copyOf(newDecorators));
	}

	/** Returns the message broker. */
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/** Returns the caches. */
	public StorageCacheProvider getStorageCacheProvider() {
		return storageCacheProvider;
	}

	/** Opens the global storage system. */
	public GlobalStorageSystem openGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** Opens the global index of the class. */
	public <T> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return globalStorageSystem.openGlobalIndex(indexClass);
	}

	/** Opens the global index of all projects. */
	public ProjectIndex openProjectIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class);
	}

	/** Opens the index of the class in the project's storage system. */
	public <T> T openProjectIndex(IProjectId projectId, Class<T> indexClass, HistoryAccessOption option)
			throws StorageException {
		// The project id is resolved through the project index on every open.
		return openProjectStorageSystem(projectId).openProjectIndex(indexClass, option);
	}

	/** Opens the index of the class in the project's storage system. */
	public <T> T openProjectIndex(ProjectInfo project, Class<T> indexClass, HistoryAccessOption option)
			throws StorageException {
		return openProjectIndex(project.getInternalId(), indexClass, option);
	}

	/** Opens the non-historised index of the class in the project's storage system. */
	public <T> T openNonHistorizedProjectIndex(Class<T> indexClass, IProjectId projectId) throws StorageException {
		// A null history option opens the index without history.
		return openProjectIndex(projectId, indexClass, null);
	}

	/** Opens the non-historised index of the class in the project's storage system. */
	public <T> T openNonHistorizedProjectIndex(Class<T> indexClass, ProjectInfo project) throws StorageException {
		return openNonHistorizedProjectIndex(indexClass, project.getInternalId());
	}

	/** Opens the (non-historised) index of the published analysis states of the project's branches. */
	public BranchAnalysisStateIndex openBranchAnalysisStateIndex(InternalProjectId projectId) throws StorageException {
		return openProjectIndex(projectId, BranchAnalysisStateIndex.class, null);
	}

	/** Opens the storage system of the project; fails with a {@link SchemaNotFoundException} for an unknown one. */
	public CommitResolvingStorageSystem openProjectStorageSystem(IProjectId projectId) throws StorageException {
		// The storage system is created on the first open of a known project. An unknown id fails
		// before anything is created.
		return new CommitResolvingStorageSystem(getProjectStorageSystem(resolveToInternalProjectId(projectId)),
				decorators);
	}

	/** Opens the storage system of the project. */
	public CommitResolvingStorageSystem openProjectStorageSystem(ProjectInfo project) throws StorageException {
		return openProjectStorageSystem(project.getInternalId());
	}

	/**
	 * Opens the storage system of the project for a request with the given cache configuration. Stores are in
	 * memory, so reads need no cache and the configuration does not change the result.
	 */
	public CommitResolvingStorageSystem openProjectStorageSystem(IProjectId projectId,
			StorageCacheConfiguration cacheConfiguration) throws StorageException {
		// The cache configuration is ignored.
		return openProjectStorageSystem(projectId);
	}

	/** Opens the storage system of the project without commit resolution. */
	public ProjectStorageSystem openNonCommitResolvingProjectStorageSystem(InternalProjectId projectId)
			throws StorageException {
		// The same shared storage system as the commit-resolving open, only without commit
		// resolution.
		return new ProjectStorageSystem(getProjectStorageSystem(resolveToInternalProjectId(projectId)), decorators);
	}

	/** Replaces the index schema of the project. */
	public void saveProjectIndexSchema(InternalProjectId projectId, IndexSchema schema) throws StorageException {
		// The schema is saved into the undecorated storage system, so this layer's decorators do
		// not take part.
		getProjectStorageSystem(resolveToInternalProjectId(projectId)).saveSchema(schema);
	}

	/** Returns the internal id of the project with the given id. */
	public InternalProjectId resolveToInternalProjectId(IProjectId projectId) throws StorageException {
		return resolveProject(projectId).getInternalId();
	}

	/** Returns the primary public id of the project with the given id. */
	public PublicProjectId resolveToPrimaryPublicProjectId(IProjectId projectId) throws StorageException {
		return resolveProject(projectId).getPrimaryPublicId();
	}

	private ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		// The maintenance project is not in the project index, so it must be answered before the
		// lookup, which would fail for it.
		if (SchedulingConstants.isMaintenance(projectId)) {
			return MAINTENANCE_PROJECT;
		}
		// A public id shared by a project that is being reanalyzed resolves to the incarnation
		// that is not deleting or reanalyzing.
		return openProjectIndex().tryResolveProject(projectId)
				.orElseThrow(() -> new SchemaNotFoundException("No project with id " + projectId));
	}

	private ProjectStorageSystem getProjectStorageSystem(InternalProjectId projectId) {
		// Starts empty on first use. No method here removes an entry, so a storage system stays in
		// memory for the life of the layer.
		return projectStorageSystems.computeIfAbsent(projectId, id -> new ProjectStorageSystem());
	}
}
