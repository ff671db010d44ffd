package com.melnevo.index.findings;

import com.melnevo.core.utils.TempFileFactory;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.File;
import java.io.IOException;

import org.conqat.lib.commons.filesystem.CanonicalFile;
import org.conqat.lib.commons.filesystem.FileSystemUtils;

/** Writes analysed files to disk, below the directory of a temporary file factory at their uniform paths. */
public class FileToDiskWriter {

	/** The factory whose directory holds the files. */
	private final TempFileFactory tempFileFactory;

	/** Constructor. */
	public FileToDiskWriter(TempFileFactory tempFileFactory) {
		this.tempFileFactory = tempFileFactory;
	}

	/** Writes the file and returns where. */
	public CanonicalFile write(TokenElementInfo element) throws IOException {
		// The uniform path is taken as a path relative to the factory's directory, so the files
		// keep the same relative layout as in the project.
		File file = new File(tempFileFactory.getDirectory(), element.getUniformPath());
		// Always written as UTF-8, whatever the file's encoding in the project.
		FileSystemUtils.writeFileUTF8(file.toPath(), element.getText());
		return new CanonicalFile(file);
	}
}
