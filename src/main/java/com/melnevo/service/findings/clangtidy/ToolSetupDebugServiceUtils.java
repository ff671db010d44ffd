package com.melnevo.service.findings.clangtidy;

import com.melnevo.core.analysis.configuration.TriggerParameters;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;

import java.util.List;

import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Reads the parameters of a tool's trigger as the tool's step does. The parameters hold the values of the default
 * code scope, the only one of projects here.
 */
public final class ToolSetupDebugServiceUtils {

	/**
	 * Static helpers only; never instantiated.
	 */
	private ToolSetupDebugServiceUtils() {
	}

	/** Returns the parameter's lines {@code <key>=<value>} as pairs. */
	public static CodeScopeAware<PairList<String, String>> loadCodeScopeAwarePairListParameter(
			TriggerParameters parameters, String name, CodeScopeName codeScopeName) {
		// Each line "<key>=<value>" becomes one pair, in line order.
		return loadCodeScopeAwareListParameter(parameters, name, codeScopeName)
				.map(ClangTidySynchronizer::parseCheckOptions);
	}

	/** Returns the parameter's lines. */
	public static CodeScopeAware<List<String>> loadCodeScopeAwareListParameter(TriggerParameters parameters,
			String name, CodeScopeName codeScopeName) {
		// codeScopeName is not used; the value always goes into the default code scope.
		return CodeScopeAware.defaultCodeScopeWithValue(StringUtils.splitLinesAsList(parameters.getParameter(name)));
	}

	/** Returns the parameter. */
	public static CodeScopeAware<String> loadStringParameter(TriggerParameters parameters, String name,
			CodeScopeName codeScopeName) {
		// As above, codeScopeName is ignored and the default scope is used.
		return CodeScopeAware.defaultCodeScopeWithValue(parameters.getParameter(name));
	}
}
