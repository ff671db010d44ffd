/*
 * Computes Prometheus metric values that require querying the storage of every project, and
 * optionally of every connector in each project. doForAllProjects reads the project list from the
 * project index. It then runs the producer for each project as a task on one static thread pool
 * shared by all subclasses. Null results are dropped, and the consumer is then called one project
 * at a time on the calling thread. doForAllConnectors layers on top of it: connectors run
 * sequentially inside their project's task, and the consumer is keyed by a (project id, connector
 * identifier) pair. Failures while listing projects or computing results are logged, and the
 * affected metrics receive no values for that scrape.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;

import io.prometheus.metrics.core.metrics.CounterWithCallback;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.logging.MelnevoLogAppender;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.TwoDimHashMap;
import org.conqat.lib.commons.concurrent.MoreExecutors;
import org.conqat.lib.commons.function.FunctionWithException;
import org.conqat.lib.commons.function.SupplierWithException;
import org.conqat.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Shared base class for classes that want to provide Prometheus metrics that requires querying of all projects and
 * connectors.
 */
public abstract class IndexCallbackMetricsProviderBase {

	protected final IndexLayer indexLayer;
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Created once when the class is initialized, so every subclass and instance submits work to
	 * the same pool.
	 */
	private static final IParallelTaskExecutor PARALLEL_TASK_EXECUTOR = constructParallelTaskExecutor();

	private static IParallelTaskExecutor constructParallelTaskExecutor() {
		int corePoolSize = MelnevoSystemProperties.PROMETHEUS_PARALLELISM_CORE_POOL_SIZE.getValue();
		int maximumPoolSize = MelnevoSystemProperties.PROMETHEUS_PARALLELISM_MAXIMUM_POOL_SIZE.getValue();
		// Captured by the thread factory, so each new worker gets a distinct number in creation
		// order: the first is "Melnevo Service Worker 1", the next 2, and so on.
		AtomicInteger threadIndex = new AtomicInteger(1);
		return IParallelTaskExecutor.forExecutorService(
				MelnevoLogAppender.wrap(MoreExecutors.newCachedThreadPool(corePoolSize, maximumPoolSize, 1,
						TimeUnit.MINUTES, r -> createWorkerThread(r, threadIndex.getAndIncrement()))));
	}

	private static @NonNull Thread createWorkerThread(@NonNull Runnable r, int index) {
		return new Thread(r, "Melnevo Service Worker " + index);
	}

	/**
	 * Gives subclasses the same shared pool for their own parallel work instead of creating
	 * another one.
	 */
	protected static IParallelTaskExecutor getParallelTaskExecutor() {
		return PARALLEL_TASK_EXECUTOR;
	}

	protected IndexCallbackMetricsProviderBase(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;

	}

	/**
	 * Scans all the values in the map and adds them with the labels specified by the two keys to the given callback.
	 */
	protected static void collectMetricValueByTwoDimHashmap(CounterWithCallback.Callback cb,
															TwoDimHashMap<String, String, Double> values) {
		// Each inner entry produces one callback call, with the labels in key order: values {a ->
		// {b -> 2.0}} yields call(2.0, "a", "b").
		for (String firstKey : values.getFirstKeys()) {
			for (Map.Entry<String, Double> valueBySecondKey : values.getSecondMap(firstKey).entrySet()) {
				cb.call(valueBySecondKey.getValue(), firstKey, valueBySecondKey.getKey());
			}
		}
	}

	/**
	 * Wraps the throwingAccessor in a try-catch block and provides the resulting value to the callback. If an exception
	 * occurs, it is logged and nothing is added to the callback.
	 */
	protected static void wrapInStorageExceptionLogger(GaugeWithCallback.Callback callback,
													   SupplierWithException<Double, StorageException> throwingAccessor) {
		// Only StorageException is caught; runtime exceptions from the accessor or the callback
		// propagate to the caller.
		try {
			callback.call(throwingAccessor.get());
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve metrics.", e);
		}
	}

	/**
	 * Retrieves all projects in the project index, and executes metricsProducer for every project (in parallel, if
	 * possible). Then, metricsConsumer is executed sequentially for all result of the metricsProducer for every project.
	 */
	protected <INTERMEDIATE> void doForAllProjects(
			@ThreadSafe FunctionWithException<ProjectStorageSystem, @Nullable INTERMEDIATE, StorageException> metricsProducer,
			BiConsumer<PublicProjectId, INTERMEDIATE> metricsConsumer) {
		// Stays null if listing fails, which serves as the signal to skip all collection below.
		List<ProjectInfo> allProjectInfos = null;
		try {
			ProjectIndex projectIndex = indexLayer.openProjectIndex();
			allProjectInfos = projectIndex.getAllProjectInfos();
		} catch (StorageException storageException) {
			LOGGER.error("Could not retrieve list of projects to collect project metrics.", storageException);
		}
		// The consumer is not called at all when the project list could not be read.
		if (allProjectInfos == null) {
			return;
		}

		try {
			// Producers may run concurrently on several workers, so they must be thread-safe.
			// Results are wrapped in Optional because Collectors.toMap rejects null values. The
			// map is keyed by primary public id, so these ids must be distinct across projects for
			// toMap to succeed.
			Map<PublicProjectId, Optional<INTERMEDIATE>> results = PARALLEL_TASK_EXECUTOR.computeInParallel(
					allProjectInfos, project -> {
						// The storage system is opened inside the task, so each project's I/O also
						// runs on the worker thread.
						ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
						return Map.entry(project.getPrimaryPublicId(),
								Optional.ofNullable(metricsProducer.apply(projectStorageSystem)));
					}, Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			// Empty Optionals are filtered out before calling the consumer. The consumer then runs
			// sequentially in the map's iteration order, not in the order of the project list.
			results.entrySet().stream().filter(entry -> entry.getValue().isPresent())
					.map(entry -> Map.entry(entry.getKey(), entry.getValue().get()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)).forEach(metricsConsumer);
		} catch (InterruptedException | ExecutionException e) {
			// Because computeInParallel throws before the consumer stage is reached, a failure
			// here means no project is consumed, not even those that succeeded.
			LOGGER.error("Error collecting Prometheus metrics.", e);
		}
	}

	/**
	 * Retrieves all projects in the project index, then iterates through all connectors of every and executes
	 * metricsProducer for every connector of every project (in parallel, if possible). Then, metricsConsumer is
	 * executed sequentially for all results of the metricsProducer for every connector.
	 */
	protected <INTERMEDIATE> void doForAllConnectors(
			@ThreadSafe FunctionWithException<ProjectConnectorCallbackInfo, @Nullable INTERMEDIATE, StorageException> metricsProducer,
			BiConsumer<Pair<PublicProjectId, String>, INTERMEDIATE> metricsConsumer) {
		// The per-project result is a map from connector identifier to Optional result. A project
		// whose connectors all return null still yields a non-empty map and reaches the consumer
		// step.
		doForAllProjects(projectStorageSystem -> {
			return produceMetricsForAllConnectorsOfProject(metricsProducer, projectStorageSystem);
		}, (projectId, resultPerConnector) -> {
			// Null connector results are dropped here, one project at a time. A project without
			// configuration arrives as an empty map and produces no consumer calls.
			Map<String, INTERMEDIATE> intermediateResults =
					resultPerConnector.entrySet().stream()
							.filter(entry -> entry.getValue().isPresent())
							.map(entry -> Map.entry(entry.getKey(), entry.getValue().get()))
							.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			consumeMetricsForAllConnectorsOfProject(metricsConsumer, projectId, intermediateResults);
		});
	}

	private static <INTERMEDIATE> void consumeMetricsForAllConnectorsOfProject(
			BiConsumer<Pair<PublicProjectId, String>, INTERMEDIATE> metricsConsumer, PublicProjectId projectId,
			Map<String, INTERMEDIATE> resultPerConnector) {
		if (resultPerConnector == null) {
			return;
		}

		// Each remaining connector leads to exactly one consumer call, keyed by Pair(projectId,
		// connectorIdentifier).
		for (Map.Entry<String, INTERMEDIATE> resultAndConnectorIdentifier : resultPerConnector.entrySet()) {
			metricsConsumer.accept(Pair.createPair(projectId, resultAndConnectorIdentifier.getKey()),
					resultAndConnectorIdentifier.getValue());
		}
	}

	private static <INTERMEDIATE> Map<String, Optional<INTERMEDIATE>> produceMetricsForAllConnectorsOfProject(
			FunctionWithException<ProjectConnectorCallbackInfo, @Nullable INTERMEDIATE, StorageException> metricsProducer,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		// A project without a configuration yields an empty map rather than null, so the consumer
		// side simply has nothing to iterate.
		if (projectConfiguration == null) {
			return Collections.emptyMap();
		}
		// ConcurrentHashMap also rejects null values, hence the Optional wrapping. If two
		// connectors share an identifier, the later one overwrites the earlier result.
		ConcurrentHashMap<String, Optional<INTERMEDIATE>> resultPerConnector = new ConcurrentHashMap<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			// A StorageException here aborts the remaining connectors of this project and
			// propagates out of the project task.
			INTERMEDIATE result = metricsProducer.apply(new ProjectConnectorCallbackInfo(projectStorageSystem, connector));
			resultPerConnector.put(connector.getIdentifier(), Optional.ofNullable(result));
		}
		return resultPerConnector;
	}

	/**
	 * Bundles the project's storage system with one connector's configuration, so the producer can
	 * query connector-specific data.
	 */
	protected record ProjectConnectorCallbackInfo(ProjectStorageSystem projectStorageSystem, ConnectorConfiguration connector) {
	}
}
