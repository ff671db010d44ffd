package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Runs the executables of external analysis tools (linters) and collects what they print. */
public final class ExternalToolProcessUtils {

	/**
	 * A utility class; instances are never created.
	 */
	private ExternalToolProcessUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Runs the command in the directory ({@code null} for the current one) and returns its exit code and its standard
	 * and error output. The error output is read beside the standard output, so that a tool that prints much of both
	 * does not block; if it cannot be read, the reason stands in its place. The tool's name is in the message of an
	 * interrupted run, which destroys the process.
	 */
	public static ToolRun run(String toolName, List<String> command, File directory) throws IOException {
		Process process = new ProcessBuilder(command).directory(directory).start();
		// Read on another thread, because a tool whose error pipe fills up would block while this
		// thread still waits for the standard output.
		CompletableFuture<String> errors = CompletableFuture.supplyAsync(() -> {
			try {
				return new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				return e.getMessage();
			}
		});
		// Blocks until the tool closes its standard output.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			// The error output is joined only after the exit, when its stream has ended.
			return new ToolRun(process.waitFor(), output, errors.join());
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers still see it.
			Thread.currentThread().interrupt();
			process.destroy();
			throw new IOException("Interrupted while " + toolName + " ran", e);
		}
	}

	/**
	 * A finished run of a tool.
	 *
	 * @param exitCode its exit code
	 * @param output its standard output
	 * @param errors its error output
	 */
	public record ToolRun(int exitCode, String output, String errors) {
	}
}
