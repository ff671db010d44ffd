package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.user.User;

import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.EUniformPathType;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the strategy that reads the metric values of a kind of uniform path. */
public final class MetricRetrievalStrategyFactory {

	private MetricRetrievalStrategyFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the strategy for paths of the type. Code paths read the project's metric directory; the other types have
	 * no metric values here. Global storage and user are not needed for either.
	 */
	public static IMetricRetrievalStrategy getStrategy(EUniformPathType type, ProjectStorageSystem storageSystem,
			@SuppressWarnings("unused") GlobalStorageSystem globalStorageSystem, @SuppressWarnings("unused") User user,
			MetricSchemaRetrieverFactory schemaRetrieverFactory) {
		return new IMetricRetrievalStrategy() {

			@Override
			public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
					HistoryAccessOption historyOption) throws StorageException {
				// A path that is not a code path always yields null, meaning it has no metric
				// values.
				if (type != EUniformPathType.CODE) {
					return null;
				}
				// The index is opened on each call at the requested history point, so one strategy
				// serves any commit.
				return storageSystem.openProjectIndex(MetricDirectoryIndex.class, historyOption)
						.getMetricDirectoryEntry(uniformPath.toString());
			}

			@Override
			public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyOption)
					throws StorageException {
				// The schema comes from the retriever factory for every path type, including types
				// without metric values.
				return schemaRetrieverFactory.getSchema(historyOption);
			}
		};
	}
}
