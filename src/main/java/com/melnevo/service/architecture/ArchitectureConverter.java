package com.melnevo.service.architecture;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Converts an uploaded architecture file of a format into the XML text (or editor JSON) of an architecture, which
 * the upload then validates.
 */
public class ArchitectureConverter {

	/**
	 * Constructor. The service info, template path, architecture path, history access option and executor serve
	 * formats derived from the project's code; the one format here is stored as uploaded and needs none of them.
	 */
	public ArchitectureConverter(IMelnevoServiceInfo serviceInfo, String templatePath, String architecturePath,
			HistoryAccessOption historyAccessOption, IParallelTaskExecutor parallelTaskExecutor) {
		// nothing to keep for the format
	}

	/** Returns the XML text of the uploaded architecture of the format. */
	public String convertArchitecture(String content, EArchitectureFormat format) {
		// A switch expression over the enum must cover every constant, so adding a format without
		// a case here fails to compile.
		return switch (format) {
			// The content is returned unchanged; it is checked only later, when the upload reads
			// it as an architecture.
			case MELNEVO_ARCHITECTURE -> content;
		};
	}

	/** The formats of uploaded architectures. */
	public enum EArchitectureFormat {

		/** The server's own XML architecture format (or the editor's JSON), stored as it is. */
		MELNEVO_ARCHITECTURE
	}
}
