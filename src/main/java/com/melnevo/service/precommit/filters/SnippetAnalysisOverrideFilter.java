package com.melnevo.service.precommit.filters;

import com.google.common.collect.Sets;
import com.melnevo.service.precommit.RepositoryConnectorShallowConfig;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A filter that overrides the default behavior of other filters for special "snippet analysis files," i.e. files sent
 * to pre-commit for the user's convenience that should not actually make it into a commit.
 */
@NullMarked
public class SnippetAnalysisOverrideFilter extends ConnectorDependentPerFileFilterBase {

	/**
	 * Files whose first path segment starts with this prefix will be treated as snippet analysis files.
	 */
	public static final String INTERNAL_SNIPPET_ANALYSIS_FILE_PREFIX = "snippet-analysis-file";

	private final Set<ELanguage> acceptedLanguages;
	private final PerFileFilterBase delegate;

	/**
	 * Constructor.
	 */
	public SnippetAnalysisOverrideFilter(List<RepositoryConnectorShallowConfig> connectorConfigs,
										 Set<ELanguage> acceptedLanguages, PerFileFilterBase delegate) {
		super(connectorConfigs);
		// The languages are copied, so later changes to the caller's set have no effect here.
		this.acceptedLanguages = Set.copyOf(acceptedLanguages);
		this.delegate = Objects.requireNonNull(delegate);
	}

	@Override
	protected Optional<PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath,
																   @Nullable String content) {
		// Only the first segment is tested; a path like "src/snippet-analysis-file.java" goes to
		// the delegate.
		String firstPathSegment = uniformPath.getPathSegments().getFirst();
		if (!firstPathSegment.startsWith(INTERNAL_SNIPPET_ANALYSIS_FILE_PREFIX)) {
			// not a snippet analysis file -> use the delegate's check
			return delegate.getFileSpecificError(uniformPath, content);
		}

		// Snippet files skip the include/exclude and content rules. They pass if any language
		// detected from the path is accepted, so a path with no detected language is rejected.
		Set<ELanguage> detectedLanguages = ELanguage.getAllLanguagesForPath(uniformPath.toString());
		if (!Sets.intersection(detectedLanguages, acceptedLanguages).isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(PreCommit3ErrorDetail.createErrorForFile(
				EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION,
				"Project not configured for language.", uniformPath, true));
	}
}
