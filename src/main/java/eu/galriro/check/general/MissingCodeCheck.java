package eu.galriro.check.general;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;

import org.conqat.engine.resource.util.UniformPathUtils;
import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.string.StringUtils;

/**
<check-description>
Finds files that do not contain any code, but only comments.
Doing this, the check will compare the filtered against the unfiltered view (thus ignoring files that
become empty because of the filtering, but were non-empty before).
</check-description>
 */
@Check(
		id = "cqse-missing-code",
		languages = { ELanguage.ABAP, ELanguage.ADA, ELanguage.COBOL, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C,
				ELanguage.CS, ELanguage.DELPHI, ELanguage.HANA_VIEW, ELanguage.FORTRAN, ELanguage.GO,
				ELanguage.GROOVY, ELanguage.IEC61131, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.LINE,
				ELanguage.MATLAB, ELanguage.OPEN_CL, ELanguage.OSCRIPT, ELanguage.PHP, ELanguage.PLSQL,
				ELanguage.PYTHON, ELanguage.RUST, ELanguage.SQLSCRIPT, ELanguage.VB, ELanguage.XML, ELanguage.XTEND,
				ELanguage.SWIFT, ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP,
				ELanguage.TSQL, ELanguage.ESQL })
public class MissingCodeCheck extends CheckImplementationBase {

	/** Finding message for no code findings. */
	private static final String FINDING_MESSAGE = "File does not contain any code";

	/**
	 * Maps each language to the file names which are excluded from this check.
	 */
	private static final SetMap<ELanguage, String> IGNORED_FILENAMES_BY_LANGUAGE = new SetMap<>();

	static {
		IGNORED_FILENAMES_BY_LANGUAGE.add(ELanguage.PYTHON, "__init__.py");
	}

	/** Set of token classes which are ignored. */
	private static final EnumSet<ETokenType.ETokenClass> COMMENT_TOKEN_CLASSES = EnumSet.of(ETokenType.ETokenClass.COMMENT, ETokenType.ETokenClass.SYNTHETIC, ETokenType.ETokenClass.WHITESPACE);

	/** {@inheritDoc} */
	public void execute() throws CheckException {
		// Only the bare file name is compared, so every file with a listed name is skipped for
		// that language, whatever its directory. An example is each `__init__.py` in a Python
		// project.
		if (IGNORED_FILENAMES_BY_LANGUAGE.contains(context.getLanguage(),
				UniformPathUtils.getElementName(context.getUniformPath()))) {
			return;
		}

		// One token outside the comment, synthetic and whitespace classes with non-empty text
		// counts as code, and the check ends with no finding. An empty token list falls through to
		// the length comparison.
		for (IToken token : context.getTokens(ECodeViewOption.FILTERED)) {
			if (!COMMENT_TOKEN_CLASSES.contains(token.getType().getTokenClass())
					&& !StringUtils.isEmpty(token.getText())) {
				return;
			}
		}

		// Reaching this point means the filtered view holds no code. If the unfiltered text is
		// longer, the emptiness came from filtering and no finding is made. For example, 120
		// unfiltered characters against 40 filtered ones returns here.
		int filteredLength = context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT).length();
		int unfilteredLength = context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT).length();
		if (unfilteredLength > filteredLength) {
			return;
		}
		// The finding covers the whole file rather than a region.
		buildFinding(FINDING_MESSAGE, buildLocation().forElement()).createAndStore();
	}
}
