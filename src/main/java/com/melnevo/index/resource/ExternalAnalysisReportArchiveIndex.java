package com.melnevo.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The report archives of the external upload commits of a project ({@link ExternalAnalysisReportArchiveInfo}). */
@Index(name = ExternalAnalysisReportArchiveIndex.NAME, valueClasses = ExternalAnalysisReportArchiveInfo.class)
public class ExternalAnalysisReportArchiveIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "external-analysis-report-archives";

	/** The archives by commit (service call format). */
	private final ValueIndex<ArrayList<ExternalAnalysisReportArchiveInfo>> delegate;

	/** Constructor. */
	public ExternalAnalysisReportArchiveIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the archives of the commit, replacing those stored before. */
	public void setReportArchiveInfos(CommitDescriptor commit, List<ExternalAnalysisReportArchiveInfo> infos)
			throws StorageException {
		// The list is copied into an ArrayList, so later changes to the caller's list do not reach
		// the stored value.
		delegate.setValue(commit.toServiceCallFormat(), new ArrayList<>(infos));
	}

	/** Returns the archives of the commit, or {@code null} if none are stored. */
	public List<ExternalAnalysisReportArchiveInfo> getReportArchiveInfos(CommitDescriptor commit)
			throws StorageException {
		// Lookups need the same service call format that was used when storing, or they find
		// nothing.
		return delegate.getValue(commit.toServiceCallFormat());
	}
}
