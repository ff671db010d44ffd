/*
 * Exposes two administrative debugging endpoints over the project's active pre-commit request
 * index. The GET endpoint renders each pre-commit commit known to the index as plain text, grouped
 * by branch. The DELETE endpoint empties the backing store. The GET endpoint reads commits and
 * requests through the index object. The DELETE endpoint bypasses the index and clears the raw
 * store it opens by name, so the two share nothing beyond the persisted data.
 */
package com.melnevo.service.precommit.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.precommit.ActivePreCommitRequestsIndex;
import com.melnevo.index.precommit.PreCommitRequest;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.util.StorageUtils;

/**
 * Endpoints to debug the {@link ActivePreCommitRequestsIndex}.
 */
@Path("api/projects/{project}/pre-commit/debug/requests")
public class ActivePreCommitRequestsIndexDebugService extends ApiBase {

	/**
	 * Dumps all currently active pre-commit requests.
	 */
	@GET
	@Operation(
			description = "Dumps the currently active pre-commit requests.",
			tags = "Debugging"
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getIndexContents() throws StorageException {
		ActivePreCommitRequestsIndex activeRequestsIndex = openProjectIndex(ActivePreCommitRequestsIndex.class, null);
		// Grouping by branch name with a TreeSet per branch sorts each branch's commits by the
		// descriptors' natural order. The map that groupingBy returns here is a HashMap, so the
		// order of branches in the output is not sorted.
		Map<String, SortedSet<ParentedCommitDescriptor>> commitsByBranch = activeRequestsIndex
				.getPreCommitCommits().stream()
				.collect(Collectors.groupingBy(ParentedCommitDescriptor::getBranchName,
						Collectors.toCollection(TreeSet::new)));

		StringBuilder indexContents = new StringBuilder();
		for (Map.Entry<String, SortedSet<ParentedCommitDescriptor>> commitsForBranch : commitsByBranch.entrySet()) {
			SortedSet<ParentedCommitDescriptor> commits = commitsForBranch.getValue();
			for (ParentedCommitDescriptor commit : commits) {
				// A separator is added only once something has been written. The text therefore
				// starts without a blank line, and consecutive commit blocks, also across
				// branches, are separated by exactly one.
				if (!indexContents.isEmpty()) {
					indexContents.append("\n"); // empty line between commits
				}
				indexContents.append("commit: ").append(commit.getCommit()).append("\n");
				indexContents.append("parent: ").append(commit.getFirstParentCommit()).append("\n");

				// A commit listed in the index may have no stored request. It is then marked as
				// missing, and its hints and file counts are skipped.
				PreCommitRequest request = activeRequestsIndex.getRequest(commit.getCommit()).orElse(null);
				if (request == null) {
					indexContents.append(" REQUEST MISSING\n");
					continue;
				}

				indexContents.append("hints: ").append(String.join(", ", request.revisionHints())).append("\n");
				indexContents.append("files modified/deleted: ")
						.append(request.getModifiedPaths().size()).append("/")
						.append(request.getDeletedPaths().size()).append("\n");
			}
		}
		return indexContents.toString();
	}

	/**
	 * Deletes all currently active pre-commit requests.
	 */
	@DELETE
	@Operation(
			description = "Deletes the currently active pre-commit requests.",
			tags = "Debugging"
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteIndexContents() throws StorageException {
		// Clears the store by its name instead of going through the index API, removing everything
		// held in that store for the project.
		IStore store = openStoreInProject("active-precommit-requests", ActivePreCommitRequestsIndex.class);
		StorageUtils.clearStore(store);
	}
}
