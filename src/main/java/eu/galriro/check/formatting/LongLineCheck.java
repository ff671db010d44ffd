/*
 * Reports every line of the filtered file text that is longer than a configurable limit, one
 * finding per line. `initialize` compiles the optional exclusion regex, and `execute` then walks
 * the lines. Before measuring, it can skip lines covered by import-like statements found in the
 * shallow syntax tree, skip lines matching the exclusion regex, and strip trailing whitespace.
 */
package eu.galriro.check.formatting;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.conqat.lib.commons.string.StringUtils;

/**
 * Checks that a line has a maximum length.
 */
@Check(id = "cqse-long-line", languages = {ELanguage.JAVA, ELanguage.ADA,
		ELanguage.CS, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C,
		ELanguage.PLSQL, ELanguage.ABAP, ELanguage.JAVASCRIPT,
		ELanguage.PYTHON, ELanguage.DELPHI, ELanguage.MATLAB,
		ELanguage.FORTRAN, ELanguage.IEC61131, ELanguage.XTEND,
		ELanguage.OCAML, ELanguage.TSQL, ELanguage.GROOVY, ELanguage.PHP,
		ELanguage.SQLSCRIPT, ELanguage.OPEN_CL, ELanguage.RUST, ELanguage.VB,
		ELanguage.SWIFT, ELanguage.GOSU, ELanguage.OSCRIPT, ELanguage.COBOL,
		ELanguage.KOTLIN, ELanguage.LINE, ELanguage.OBJECTIVE_C,
		ELanguage.OBJECTIVE_CPP,  ELanguage.ESQL, ELanguage.GO}, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class LongLineCheck extends CheckImplementationBase {

	/** Pattern to find trailing spaces. */
	private static final Pattern TRAILING_SPACE = Pattern.compile("\\s+$");

	/** Check option for ignoring trailing spaces. */
	@CheckOption(name = "Long lines: ignore trailing space", description = "If "
			+ "this is true, spaces at the end of the line are not counted.")
	private boolean ignoreTrailingSpace = true;

	/** Check option for maximum line length. */
	@CheckOption(name = "Long lines: maximal length", description = "The "
			+ "maximal length of the lines in characters.")
	private int longLinesMaxLength = 120;

	/** Check option for ignoring import statements */
	@CheckOption(name = "Long lines: ignore import statements", description = "If "
			+ "enabled, import and package statements are excluded")
	private boolean ignoreImportStatements = false;

	/** Custom exclusion pattern option */
	@CheckOption(name = "Long lines: custom exclusion pattern", description = "Optional "
			+ "regular expression to exclude matching lines", multilineText = true)
	private String customExclusionPattern = "";

	/** Compiled pattern for exclusion */
	private Pattern compiledExclusionPattern = null;

	/** Subtypes representing import statements across all languages */
	private static final Set<String> IMPORT_SUBTYPES = Set.of(
			"import", "static import", "package", "requires", "from",
			"include", "using", "use", "require"
	);

	@Override
	public void initialize() {
		// An empty option leaves `compiledExclusionPattern` null, which disables the exclusion
		// test in `execute`; an invalid regex makes `Pattern.compile` throw here.
		if (!StringUtils.isEmpty(customExclusionPattern)) {
			compiledExclusionPattern = Pattern.compile(customExclusionPattern);
		}
	}

	@Override
	public void execute() throws CheckException {
		// Stays null unless import lines are to be ignored, so the syntax tree is only read when
		// that option is on.
		Set<Integer> importLines = null;
		if (ignoreImportStatements) {
			importLines = collectImportLines();
		}

		String[] lines = StringUtils
				.splitLines(context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT));

		for (int currentLine = 0; currentLine < lines.length; currentLine++) {
			String line = lines[currentLine];
			// Array indices start at 0 but entity lines and finding locations count from 1; this
			// keeps the lookup in `importLines` aligned.
			int lineNumber = currentLine + 1;

			if (ignoreImportStatements && importLines != null && importLines
					.contains(lineNumber)) {
				continue;
			}

			// `find()` excludes a line if the regex matches anywhere in it, not only if it matches
			// the whole line; the test runs on the unstripped line.
			if (compiledExclusionPattern != null && compiledExclusionPattern.matcher(line).find()) {
				continue;
			}

			// With the limit at 3, "abc   " is stripped to length 3 and passes; without stripping
			// it has length 6 and is reported.
			if (ignoreTrailingSpace) {
				line = TRAILING_SPACE.matcher(line).replaceAll("");
			}
			// The comparison is strict, so a line of exactly `longLinesMaxLength` characters
			// produces no finding.
			if (line.length() > longLinesMaxLength) {
				buildFinding("Violation of Line length of "
						+ longLinesMaxLength + ": " + line.length(),
						buildLocation().forLine(lineNumber)).createAndStore();
			}
		}
	}

	/**
	 * Collects all line numbers that belong to import-like statements.
	 */
	private Set<Integer> collectImportLines() throws CheckException {
		Set<Integer> lines = new HashSet<>();
		// Import-like statements are META entities whose subtype is in IMPORT_SUBTYPES.
		List<ShallowEntity> importEntities = ShallowEntityTraversalUtils
				.listEntitiesOfTypesWithSubtypes(context
						.getAbstractSyntaxTree(getCodeViewOption()), Set
								.of(EShallowEntityType.META), IMPORT_SUBTYPES);

		for (ShallowEntity entity : importEntities) {
			for (int line = entity.getStartLine(); line <= entity
					.getEndLine(); line++) {
				lines.add(line);
			}
		}
		return lines;
	}

}
