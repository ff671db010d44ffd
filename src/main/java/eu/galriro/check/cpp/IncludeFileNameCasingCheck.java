/*
 * Flags include and import directives whose written file name matches the resolved file's name
 * only when case is ignored. Preprocessor expansions are walked, keeping those that resolved to a
 * visible file. Each expansion's start index locates the directive token in the filtered token
 * stream. That token is parsed for the written path and is also the finding's location. Only the
 * last path segment is compared, so case differences in directory names are not reported.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.PreprocessorIncludeTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.markup.MarkupUtils;

/**
 * Finds files that are included with incorrect casing.
 * In case-insensitive file systems this leads to correct compilation,
 * but breaks in case-sensitive file systems.
 */
@Check(id = "cqse-include-file-name-casing", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
        ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, parameters = {
                ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.PREPROCESSOR_EXPANSIONS })
public class IncludeFileNameCasingCheck extends CheckImplementationBase {

    @Override
    public void execute() throws CheckException {
        // The expansions' `originalTokensStartIndex` values index into this unpreprocessed list,
        // not into the preprocessed stream.
        List<IToken> unpreprocessedTokens = context.getTokens(ECodeViewOption.FILTERED);

        for (PreprocessorTokenReplacement expansion : context.getPreprocessorExpansions()) {
            // Other expansion kinds and includes whose target file is not visible are skipped.
            if (expansion instanceof PreprocessorIncludeTokenReplacement resolvedInclude && resolvedInclude.includedFileIsVisible) {
                IToken includeToken = unpreprocessedTokens.get(resolvedInclude.originalTokensStartIndex);

                // A token that cannot be parsed as an include directive is skipped rather than
                // reported.
                IncludeDirective directive = IncludeDirective.createFromToken(includeToken).orElse(null);
                if (directive == null) {
                    continue;
                }

                // For written path `Foo/Bar.h` resolving to `src/foo/bar.h`, this compares `Bar.h`
                // with `bar.h` and reports it; the `Foo`/`foo` directory difference is ignored.
                String fileNameAsWrittenInDirective = extractLastPathSegment(directive.getIncludedFilePath());
                String fileNameOfResolvedFile = extractLastPathSegment(resolvedInclude.uniformPathOfIncludedFile);

                // Identical names and names that differ beyond casing both yield no finding.
                boolean onlyDiffersInCasing = fileNameAsWrittenInDirective.equalsIgnoreCase(fileNameOfResolvedFile)
                        && !fileNameAsWrittenInDirective.equals(fileNameOfResolvedFile);

                if (!onlyDiffersInCasing) {
                    continue;
                }

                String directiveKind = directive.isImport() ? "Import" : "Include";

                String message = directiveKind + " of " + MarkupUtils.formatAsSourceCode(fileNameAsWrittenInDirective)
                        + " resolves to file with different casing: " + MarkupUtils.formatAsSourceCode(fileNameOfResolvedFile);

                // The message shows only file names, so the full resolved path is attached as a
                // property.
                FindingPropertyList findingProperties = FindingPropertyList.singleton("Resolved Path", resolvedInclude.uniformPathOfIncludedFile);
                buildFinding(message, buildLocation().forToken(includeToken))
                        .addFindingProperties(findingProperties)
                        .createAndStore();
            }
        }
    }

    private static String extractLastPathSegment(String path) {
        // Separators are normalized first, so the search for `/` below also splits
        // backslash-separated paths.
        String pathWithUnixSeparators = FileSystemUtils.normalizeSeparatorsPlatformIndependently(path);

        int lastSeparatorIndex = pathWithUnixSeparators.lastIndexOf('/');
        // A path without any separator is already a bare file name; a path ending in `/` yields an
        // empty string below.
        if (lastSeparatorIndex < 0) {
            // no separators
            return pathWithUnixSeparators;
        }

        return pathWithUnixSeparators.substring(lastSeparatorIndex + 1);
    }

}
