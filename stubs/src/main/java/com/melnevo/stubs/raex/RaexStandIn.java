package com.melnevo.stubs.raex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for RA&Euml;X, the command line runner of the SonarLint and StyleCop rules on C# files, which is not
 * available here. It is started as the executable through {@code stubs/bin/raex}:
 * {@code raex -o <report> [-r <rules file>] <files>}. It has one rule, StyleCop's {@code SA1300}: a type or method
 * whose name begins with a lower-case letter. It runs it unless a rules file (one rule id a line) leaves it out, and
 * writes the warnings as JSON report ({@code warnings} with {@code analyzer}, {@code ruleId}, {@code file},
 * {@code line}, {@code column} and {@code message}).
 */
public final class RaexStandIn {

	/** A declaration of a type or method with its name. */
	private static final Pattern DECLARATION = Pattern.compile("\\b(?:class|struct|interface|enum)\\s+(\\w+)"
			+ "|^\\s*(?:(?:public|private|protected|internal|static|virtual|override|async)\\s+)+[\\w<>\\[\\],]+\\s+(\\w+)\\s*\\(",
			Pattern.MULTILINE);

	private RaexStandIn() {
	}

	/** Lints the files of the arguments. */
	public static void main(String[] args) throws IOException {
		Path report = null;
		Set<String> rules = null;
		List<Path> files = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-o")) {
				report = Path.of(args[++i]);
			} else if (args[i].equals("-r")) {
				rules = new HashSet<>(Files.readAllLines(Path.of(args[++i])));
			} else {
				files.add(Path.of(args[i]));
			}
		}
		if (report == null) {
			System.err.println("usage: raex -o <report> [-r <rules file>] <files>");
			System.exit(2);
		}
		List<String> warnings = new ArrayList<>();
		if (rules == null || rules.contains("SA1300")) {
			for (Path file : files) {
				String text = Files.readString(file);
				Matcher matcher = DECLARATION.matcher(text);
				// Only the names of types and methods are checked here. StyleCop's SA1300 also
				// applies to other elements, such as namespaces, properties and events.
				while (matcher.find()) {
					int group = matcher.group(1) != null ? 1 : 2;
					String name = matcher.group(group);
					if (!Character.isLowerCase(name.charAt(0))) {
						continue;
					}
					int line = 1 + (int) text.substring(0, matcher.start(group)).chars().filter(c -> c == '\n').count();
					int column = matcher.start(group) - text.lastIndexOf('\n', matcher.start(group) - 1);
					warnings.add("{\"analyzer\": \"STYLECOP\", \"ruleId\": \"SA1300\", \"file\": \""
							+ file.toAbsolutePath().toString().replace("\\", "\\\\") + "\", \"line\": " + line
							+ ", \"column\": " + column + ", \"message\": \"Element '" + name
							+ "' should begin with an uppercase letter\"}");
				}
			}
		}
		Files.writeString(report, "{\"warnings\": [" + String.join(",\n", warnings) + "]}\n");
	}
}
