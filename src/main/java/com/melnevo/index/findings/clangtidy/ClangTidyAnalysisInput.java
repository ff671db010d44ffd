package com.melnevo.index.findings.clangtidy;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.CppToolAnalysisTokenElementDetails;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.filesystem.CanonicalFile;

/**
 * What clang-tidy analyses: the files, the directory of its execution setup, the {@code --checks} selector per
 * language (C or C++) and the global compiler arguments per code scope, and the details of the files.
 *
 * @param elements the files to analyse
 * @param targetDirectory the directory of the execution setup
 * @param checkSelectorByLanguage the check selectors by language
 * @param globalCompilerArguments the compiler arguments
 * @param tokenElementDetails the details of the files
 */
public record ClangTidyAnalysisInput(List<TokenElementInfo> elements, CanonicalFile targetDirectory,
		CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage,
		CodeScopeAware<List<String>> globalCompilerArguments, CppToolAnalysisTokenElementDetails tokenElementDetails) {
}
