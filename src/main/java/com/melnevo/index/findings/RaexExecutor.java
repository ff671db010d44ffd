package com.melnevo.index.findings;

import com.melnevo.core.utils.TempFileFactory;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.lib.commons.filesystem.CanonicalFile;

/**
 * Runs the RA&Euml;X executable that the system property {@value #EXECUTABLE_PROPERTY} names (by default
 * {@code raex} on the path) on copies of C# files: {@code raex -o <report> [-r <rules file>] <files>}, where the
 * rules file lists the ids of the rules to run (all without it). The report is the JSON file RA&Euml;X writes.
 */
public class RaexExecutor {

	/** The system property with the path of the RA&Euml;X executable. */
	public static final String EXECUTABLE_PROPERTY = "com.melnevo.raex-exe";

	/** Creates the report file. */
	private final TempFileFactory tempFileFactory;

	/** The files to analyse. */
	private final List<TokenElementInfo> elements;

	/** Writes the copies of the files. */
	private final FileToDiskWriter fileToDiskWriter;

	/** The rules file, {@code null} for all rules. */
	private final CanonicalFile rulesFile;

	/** The report that the last run wrote. */
	private File reportFile;

	/** Constructor. */
	public RaexExecutor(TempFileFactory tempFileFactory, List<TokenElementInfo> elements,
			FileToDiskWriter fileToDiskWriter, CanonicalFile rulesFile) {
		this.tempFileFactory = tempFileFactory;
		this.elements = elements;
		this.fileToDiskWriter = fileToDiskWriter;
		this.rulesFile = rulesFile;
	}

	/** Runs RA&Euml;X on the files. */
	public void execute() throws ConQATException, IOException {
		// Each run writes a new report file. getReportFileContent reads this file, so it may only
		// be called after execute.
		reportFile = tempFileFactory.getTempFile("raex", ".json");
		List<String> command = new ArrayList<>(
				List.of(System.getProperty(EXECUTABLE_PROPERTY, "raex"), "-o", reportFile.getPath()));
		if (rulesFile != null) {
			command.addAll(List.of("-r", rulesFile.getPath()));
		}
		for (TokenElementInfo element : elements) {
			// Each file is written to disk while the command is built. The paths of the copies
			// come after all options.
			command.add(fileToDiskWriter.write(element).getPath());
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Standard error is merged into this stream. It is read to the end before waitFor, so the
		// process cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0) {
				throw new ConQATException("RA\u00cbX failed: " + output);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			throw new ConQATException("Interrupted while RA\u00cbX ran", e);
		}
	}

	/** Returns the content of the report of the last run. */
	public String getReportFileContent() throws IOException {
		return Files.readString(reportFile.toPath());
	}
}
