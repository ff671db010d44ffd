package com.melnevo.index.external.input.info;

import java.util.List;

import org.conqat.engine.index.shared.IndexFinding;

/** What an import of an external analysis report found in one file: its findings. */
public class ExternalAnalysisImportInfoFindings {

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The findings. */
	private final List<IndexFinding> data;

	/** Constructor. */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<IndexFinding> data) {
		// The list is kept as given, not copied.
		this.uniformPath = uniformPath;
		this.data = data;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the findings. */
	public List<IndexFinding> getData() {
		return data;
	}
}
