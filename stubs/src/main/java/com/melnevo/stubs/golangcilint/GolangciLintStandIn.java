package com.melnevo.stubs.golangcilint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stands in for the golangci-lint command line (Go linters runner), which is not available here. It is started as
 * the executable through {@code stubs/bin/golangci-lint} and knows the commands the golangci-lint synchronizer runs:
 * {@code --version}, {@code cache clean} and {@code run --out-format json [--issues-exit-code <code>]}. A run lints
 * the {@code .go} files below the working directory with the linters that the {@code .golangci.json} there enables,
 * of which it has one: {@code godot}, which reports a comment before a top-level declaration whose last line does not
 * end in a period (or {@code ?}, {@code !}, {@code :}). It prints the issues as golangci-lint's JSON report on one
 * line.
 */
public final class GolangciLintStandIn {

	/** A top-level declaration. */
	private static final Pattern DECLARATION = Pattern.compile("^(func|type|var|const|package)\\b.*");

	/** The list of enabled linters in the configuration. */
	private static final Pattern ENABLED_LINTERS = Pattern.compile("\"enable\"\\s*:\\s*\\[([^\\]]*)\\]");

	private GolangciLintStandIn() {
	}

	/** Runs the command of the arguments. */
	public static void main(String[] args) throws IOException {
		List<String> arguments = List.of(args);
		if (arguments.contains("--version") || arguments.contains("version")) {
			System.out.println("golangci-lint has version 0.0.0-stand-in");
			return;
		}
		if (arguments.size() >= 2 && arguments.get(0).equals("cache") && arguments.get(1).equals("clean")) {
			// This stub does nothing for cache clean and exits normally, while golangci-lint
			// itself deletes its cache.
			return;
		}
		if (arguments.isEmpty() || !arguments.get(0).equals("run")) {
			System.err.println("level=error msg=\"unknown command " + arguments + "\"");
			System.exit(3);
		}
		int issuesExitCode = 1;
		int codeIndex = arguments.indexOf("--issues-exit-code");
		if (codeIndex >= 0) {
			issuesExitCode = Integer.parseInt(arguments.get(codeIndex + 1));
		}
		Path root = Path.of("").toAbsolutePath();
		List<String> issues = new ArrayList<>();
		if (readEnabledLinters(root).contains("godot")) {
			try (Stream<Path> files = Files.walk(root)) {
				for (Path file : files.filter(path -> path.toString().endsWith(".go")).sorted().toList()) {
					lintGodot(root.relativize(file).toString().replace('\\', '/'), Files.readString(file), issues);
				}
			}
		}
		System.out.println("{\"Issues\":[" + String.join(",", issues)
				+ "],\"Report\":{\"Linters\":[{\"Name\":\"godot\",\"Enabled\":true}]}}");
		if (!issues.isEmpty()) {
			System.exit(issuesExitCode);
		}
	}

	/** Returns the linters that the configuration file in the directory enables. */
	private static List<String> readEnabledLinters(Path directory) throws IOException {
		// Only .golangci.json and its first "enable" list are read. With no such file, no linter
		// runs here, while golangci-lint also reads YAML and TOML files and otherwise runs its
		// default linters.
		Path configuration = directory.resolve(".golangci.json");
		if (!Files.exists(configuration)) {
			return List.of();
		}
		Matcher matcher = ENABLED_LINTERS.matcher(Files.readString(configuration));
		if (!matcher.find()) {
			return List.of();
		}
		return Stream.of(matcher.group(1).split(",")).map(name -> name.strip().replace("\"", "")).toList();
	}

	/** Adds the godot issues of the file: declaration comments whose last line does not end a sentence. */
	private static void lintGodot(String fileName, String text, List<String> issues) {
		String[] lines = text.split("\n", -1);
		int offset = 0;
		int[] lineOffsets = new int[lines.length];
		for (int i = 0; i < lines.length; i++) {
			lineOffsets[i] = offset;
			offset += lines[i].getBytes(StandardCharsets.UTF_8).length + 1;
		}
		for (int i = 1; i < lines.length; i++) {
			String previous = lines[i - 1].stripTrailing();
			if (!DECLARATION.matcher(lines[i]).matches() || !previous.startsWith("//")) {
				continue;
			}
			String comment = previous.substring(2).strip();
			if (comment.isEmpty() || comment.startsWith("nolint") || comment.matches(".*[.?!:]$")) {
				continue;
			}
			int column = previous.getBytes(StandardCharsets.UTF_8).length;
			issues.add("{\"FromLinter\":\"godot\",\"Text\":\"Comment should end in a period\",\"Severity\":\"\","
					+ "\"SourceLines\":[\"" + escape(previous) + "\"],\"Pos\":{\"Filename\":\"" + escape(fileName)
					+ "\",\"Offset\":" + (lineOffsets[i - 1] + column) + ",\"Line\":" + i + ",\"Column\":" + column
					+ "}}");
		}
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t");
	}
}
