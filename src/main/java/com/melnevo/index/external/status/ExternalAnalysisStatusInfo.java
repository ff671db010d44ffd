package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import com.melnevo.index.resource.ExternalAnalysisReportArchiveInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;

/** The full status of an external upload commit: its partitions, processing steps and report archives. */
public class ExternalAnalysisStatusInfo implements Serializable {

	/**
	 * Stored through Java serialization, so field changes must stay compatible with this version
	 * number.
	 */
	private static final long serialVersionUID = 1L;

	/** The upload commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The partitions the commit uploaded to. */
	@JsonProperty("partitions")
	private final ArrayList<String> partitions;

	/** The processing steps, oldest first. */
	@JsonProperty("processingSteps")
	private final ArrayList<ExternalAnalysisProcessingStepInfo> processingSteps = new ArrayList<>();

	/** The report archives of the commit. */
	@JsonProperty("reportArchives")
	private final ArrayList<ExternalAnalysisReportArchiveInfo> reportArchives = new ArrayList<>();

	/** The message of the last step (e.g. the failure). */
	@JsonProperty("message")
	private final String message;

	/** Constructor. */
	public ExternalAnalysisStatusInfo(CommitDescriptor commit, List<String> partitions, String message) {
		this.commit = commit;
		// Copying keeps later changes to the caller's list out of the status. The ArrayList field
		// type keeps the field serializable.
		this.partitions = new ArrayList<>(partitions);
		this.message = message;
	}

	/** Returns the upload commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the processing steps, oldest first. */
	public List<ExternalAnalysisProcessingStepInfo> getProcessingSteps() {
		// Returns the live list, so changes through it alter the stored steps directly.
		return processingSteps;
	}

	/** Appends a processing step. */
	public void addProcessingStep(ExternalAnalysisProcessingStepInfo step) {
		// Steps keep append order, so callers must add them oldest first for the field's order to
		// hold.
		processingSteps.add(step);
	}

	/** Adds report archives of the commit. */
	public void addReportArchiveInfos(List<ExternalAnalysisReportArchiveInfo> infos) {
		// Appends without removing duplicates.
		reportArchives.addAll(infos);
	}
}
