package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/**
 * Detects language-specific compiler warning suppressions.
 * This tool detects such cases for GCC/CLANG (pragma directive with "diagnostic ignored")
 * and for Microsoft Visual Studio (pragma directive with "warning" and "disable" or "suppress").
 * <br />
 * Documentation for GCC/CLANG pragma directives:
 * <br />
 * - https://gcc.gnu.org/onlinedocs/gcc/Diagnostic-Pragmas.html#Diagnostic-Pragmas
 * <br />
 * - https://clang.llvm.org/docs/UsersManual.html#controlling-diagnostics-in-specific-code-sections
 * <br />
 * Documentation for C/C++ preprocessors for Microsoft Visual Studio:
 * <br />
 * - https://learn.microsoft.com/en-us/cpp/preprocessor/warning?view=msvc-170
 * <br />
 * - https://learn.microsoft.com/en-us/cpp/preprocessor/pragma-directives-and-the-pragma-keyword?view=msvc-170
 */
@Check(id = "cqse-cpp-disabled-compiler-warnings", languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP}, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class CppDisabledCompilerWarningsCheck extends CheckImplementationBase {

	/** Detects the prefix of a pragma directive (e.g. {@code #pragma}) in the text of a
	 * {@code ETokenType.PRAGMA_DIRECTIVE} token. */
	private static final Pattern PRAGMA_DIRECTIVE_PREFIX_PATTERN = Pattern.compile("^#\\s*pragma\\s+");

	/** Detects a warning being disabled for GCC/CLANG via {@code GCC diagnostic ignored "..."}.
	 * @see <a href="https://gcc.gnu.org/onlinedocs/gcc/Diagnostic-Pragmas.html">https://gcc.gnu.org/onlinedocs/gcc/Diagnostic-Pragmas.html</a> */
	private static final Pattern GCC_CLANG_DIAGNOSTIC_IGNORED_PATTERN =
			Pattern.compile("GCC\\s+diagnostic\\s+ignored\\s*\".*\"");

	/** Detects a warning being disabled for Visual Studio's preprocessor via {@code warning(disable: ...)} or
	 * {@code warning(suppress: ...)}. */
	private static final Pattern VS_WARNING_DISABLE_PATTERN =
			Pattern.compile("warning\\s*\\(.*(disable|suppress)\\s*:\\s*[0-9]+.*\\)");

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> entities = this.context.getAbstractSyntaxTree(this.getCodeViewOption());
		for(ShallowEntity metaEntity : ShallowEntityTraversalUtils.listEntitiesOfType(
				entities, EShallowEntityType.META)) {
			if (metaEntity.getSubtype().equals("pragma directive")) {
				if (!PreprocessedTokenStreamUtils.containsMacroExpandedContent(metaEntity.ownStartTokens())
						||
						this.isPragmaDirectiveInUnpreprocessedCode(metaEntity)) {
					String pragmaArgument = getPragmaArgument(metaEntity);
					if (pragmaArgument != null && !pragmaArgument.isEmpty() && isDisableWarning(pragmaArgument)) {
						buildFinding("Compiler warning disabled in code",
								buildLocation().forEntity(metaEntity)).createAndStore();
					}
				}
			}
		}
	}

	/** Checks if the Pragma Directive is also in code without preprocessing.
	 * So no macro expansion made the Pragma Directive appear after preprocessing. */
	private boolean isPragmaDirectiveInUnpreprocessedCode(ShallowEntity pragmaDirectiveEntity) throws CheckException {
		// Without a start token there is no offset to look up, so the check falls back to false
		// and the entity is not reported when it holds macro-expanded content.
		if (pragmaDirectiveEntity.ownStartTokens().isEmpty()) {
			// No start tokens: Cannot conclude by offsets
			return false;
		}

		List<IToken> unpreprocessedTokens = this.context.getTokens(ECodeViewOption.FILTERED);
		// The lookup goes by character offset, so it only succeeds when the preprocessed token
		// keeps the offset it had in the source file.
		int indexInUnpreprocessedTokens = eu.galriro.check.framework.shallowparser.TokenStreamUtils.indexOfByOffset(
				unpreprocessedTokens, pragmaDirectiveEntity.ownStartTokens().get(0).getOffset());
		if (indexInUnpreprocessedTokens == -1) {
			// Token offset not found, so not in unpreprocessed code
			return false;
		}

		IToken unpreprocessedToken = unpreprocessedTokens.get(indexInUnpreprocessedTokens);
		return PRAGMA_DIRECTIVE_PREFIX_PATTERN.matcher(unpreprocessedToken.getText()).find();
	}

	/** Gets the pragma argument.
	 * @return The Pragma Argument excluding the pragma-directive prefix (e.g. {@code #pragma}), otherwise {@code null}. */
	private static @Nullable String getPragmaArgument(ShallowEntity pragmaDirectiveEntity) {
		UnmodifiableList<IToken> tokens = pragmaDirectiveEntity.ownStartTokens();
		if (!tokens.isEmpty() && tokens.get(0).getType() == ETokenType.PRAGMA_DIRECTIVE) {
			String tokenText = tokens.get(0).getText();
			Matcher matcher = PRAGMA_DIRECTIVE_PREFIX_PATTERN.matcher(tokenText);
			if (matcher.find()) {
				return tokenText.substring(matcher.end()).trim();
			}
		}
		return null;
	}

	/** @param pragmaArgument The rest of the pragma directive without its prefix, trimmed. */
	private static boolean isDisableWarning(String pragmaArgument) {
		// matches() must cover the whole argument, so "GCC diagnostic ignored" with no quoted
		// name, or "warning(disable: C4996)" with a non-digit code, is not reported.
		return GCC_CLANG_DIAGNOSTIC_IGNORED_PATTERN.matcher(pragmaArgument).matches() ||
				VS_WARNING_DISABLE_PATTERN.matcher(pragmaArgument).matches();
	}
}
