package com.melnevo.index.architecture.external;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeEntry.EChangeType;
import com.melnevo.index.repository.RepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryContentIndex;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Stores what an architecture upload brings to its branch: the architecture texts in the
 * {@link RepositoryContentIndex} and as text elements in the {@link TokenElementIndex} at the upload commit (deleted
 * architectures are removed), the changed files in the {@link RepositoryChangeIndex} of the architecture uploads and
 * the commit's entry in the {@link RepositoryLogIndex}. An upload deleted since its commit was handed to analysis
 * stores nothing.
 */
public class ArchitectureUploadContentUpdater extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The changed files of the architecture uploads. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private RepositoryChangeIndex changeIndex;

	/** The repository log. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex logIndex;

	@Override
	public void execute() throws StorageException {
		CommitDescriptor commit = getSchedulingCommit();
		// The upload index is opened without a history option. The content and token element
		// indexes below are read and written at the upload commit.
		ProjectStorageSystem storageSystem = getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId());
		ArchitectureUploadInfo upload = storageSystem.openProjectIndex(ExternalArchitectureUploadIndex.class, null)
				.getExternalUpload(commit);
		if (upload == null) {
			// deleted since its commit was handed to analysis: the retriever that the deletion starts rolls it back
			LOGGER.info("The architecture upload at {} was deleted", commit);
			return;
		}
		HistoryAccessOption atCommit = HistoryAccessOption.readCommit(commit);
		RepositoryContentIndex contentIndex = storageSystem.openProjectIndex(RepositoryContentIndex.class, atCommit);
		TokenElementIndex tokenElementIndex = storageSystem.openProjectIndex(TokenElementIndex.class, atCommit);
		List<RepositoryChangeEntry> changes = new ArrayList<>();
		// Index i pairs a path with its text. Fewer texts than paths throws
		// IndexOutOfBoundsException; extra texts are ignored.
		for (int i = 0; i < upload.getUniformPaths().size(); i++) {
			String path = upload.getUniformPaths().get(i);
			String architecture = upload.getArchitectures().get(i);
			// Must run before setContent, which would make every path look modified. A path with
			// no content yet at this commit counts as added.
			EChangeType changeType = contentIndex.getContent(path) == null ? EChangeType.ADDED : EChangeType.MODIFIED;
			contentIndex.setContent(path, architecture);
			tokenElementIndex.setTokenElement(new TokenElementInfo(path, ELanguage.TEXT, architecture));
			changes.add(new RepositoryChangeEntry(commit, path, changeType, null));
		}
		// Deletions run after the uploads, so a path that is both uploaded and deleted ends up
		// deleted. It then has two change entries.
		for (String path : upload.getDeletedPaths()) {
			contentIndex.removeContent(path);
			tokenElementIndex.removeTokenElement(path);
			changes.add(new RepositoryChangeEntry(commit, path, EChangeType.DELETED, null));
		}
		// All changes of the commit are written in one call.
		changeIndex.addChangedFiles(changes);
		// An upload of 2 files with 1 deletion gives the counts 2, 0 and 1. The entry's timestamp
		// is that of the commit.
		logIndex.setEntry(new RepositoryLogEntry(EExternalUploadType.ARCHITECTURE.getRevisionName(commit), commit,
				upload.getMessage(), upload.getUser(), upload.getUniformPaths().size(), 0,
				upload.getDeletedPaths().size(), EExternalUploadType.ARCHITECTURE.getConnectorId(),
				ECommitType.CODE_COMMIT, commit.getTimestamp()));
	}

	@Override
	public Set<String> getWriteStores() {
		// The content and token element indexes are opened directly rather than through annotated
		// fields. They are declared here, in addition to the superclass's stores.
		Set<String> stores = new HashSet<>(super.getWriteStores());
		stores.add(RepositoryContentIndex.NAME);
		stores.add(TokenElementIndex.NAME);
		return stores;
	}
}
