package com.melnevo.index.ai.merge_request;

import com.melnevo.core.index.IndexLayer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.schema.IndexSchema;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Patches in the AI merge-request review indices to all existing project storage system schemas.
 */
public final class AiMergeRequestReviewIndexSchemaPatcher {

    private static final Logger LOGGER = LogManager.getLogger();

    /** {@link IProjectIndex} classes that must be present in each project storage system. */
    private static final List<Class<? extends IProjectIndex>> INDICES_TO_PATCH = List.of(
            AiMergeRequestReviewIndex.class,
            AiReviewFindingRatingIndex.class
    );

    private AiMergeRequestReviewIndexSchemaPatcher() {
        throw new UtilsInstantiationNotSupportedException();
    }

    /**
     * Patches the required indices in the schema of all available project storage systems.
     * 
     * It does NOT add a missing parent project storage system entry.
     */
    public static void patchExistingProjects(IndexLayer indexLayer) throws StorageException {
        // Every index starts at zero and LinkedHashMap keeps the order of INDICES_TO_PATCH, so the
        // summary logs appear in that fixed order.
        Map<Class<? extends IProjectIndex>, Integer> patchedCounts = new LinkedHashMap<>();
        for (Class<? extends IProjectIndex> indexClass : INDICES_TO_PATCH) {
            patchedCounts.put(indexClass, 0);
        }

        for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
            try {
                patchProject(indexLayer, project, patchedCounts);
            } catch (Exception e) {
                // A failure in one project is logged and skipped, so the remaining projects are
                // still patched.
                LOGGER.error("Failed to patch AI merge-request index schemas for project {}", project.getPrimaryPublicId(), e);
            }
        }

        patchedCounts.forEach((indexClass, count) -> {
            if (count > 0) {
                LOGGER.info("Added {} to schema of {} project(s)", getIndexName(indexClass), count);
            }
        });
    }

    /**
     * Adds any missing MR schema entries to the project system if required.
     */
    private static void patchProject(
            IndexLayer indexLayer,
            ProjectInfo project,
            Map<Class<? extends IProjectIndex>, Integer> patchedCounts
    ) throws StorageException {
        // The schema is read and replaced directly, without resolving commits, so patching does
        // not depend on the project's commit state.
        ProjectStorageSystem storageSystem = indexLayer.openNonCommitResolvingProjectStorageSystem(project.getInternalId());
        IndexSchema schema = storageSystem.getSchema();

        // Do not patch the index if the project system does not contain the parent merge-requests index:
        if (schema.getEntry("merge-requests") == null) {
            return;
        }

        IndexSchema patchedSchema = schema;
        for (Class<? extends IProjectIndex> indexClass : INDICES_TO_PATCH) {
            String indexName = getIndexName(indexClass);
            // Indices already in the schema are skipped, so running the patcher again does not
            // change a project that is already patched.
            if (patchedSchema.getEntry(indexName) != null) {
                continue;
            }
            // Each build returns a new schema. Later iterations extend the already patched one, so
            // both indices can be added in a single save.
            patchedSchema = patchedSchema.toBuilder().updateProjectEntry(indexClass).build();
            patchedCounts.merge(indexClass, 1, Integer::sum);
            LOGGER.debug("Added {} to schema of project {}", indexName, project.getPrimaryPublicId());
        }

        // This is a reference comparison. It holds only when nothing was built, so unchanged
        // projects are never written.
        if (patchedSchema != schema) {
            indexLayer.saveProjectIndexSchema(project.getInternalId(), patchedSchema);
        }
    }

    private static String getIndexName(Class<? extends IProjectIndex> indexClass) {
        // Reads the name from the @Index annotation. Each class in INDICES_TO_PATCH must carry it,
        // or this throws a NullPointerException.
        return indexClass.getAnnotation(Index.class).name();
    }
}
