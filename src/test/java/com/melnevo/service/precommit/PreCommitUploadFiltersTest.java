package com.melnevo.service.precommit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.user.User;
import com.melnevo.index.precommit.PreCommitUploadData;
import com.melnevo.index.precommit.PrecommitStatisticsIndex;
import com.melnevo.service.precommit.filters.ContentExcludesFilter;
import com.melnevo.service.precommit.filters.FileCountLimitFilter;
import com.melnevo.service.precommit.filters.FileSizeLimitFilter;
import com.melnevo.service.precommit.filters.PathIncludesExcludesFilter;
import com.melnevo.service.precommit.filters.RateLimitFilter;
import com.melnevo.service.precommit.filters.SnippetAnalysisOverrideFilter;

import eu.galriro.check.framework.scanner.ELanguage;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.uniformpath.CodeUniformPath;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.junit.jupiter.api.Test;

/** Tests the pre-commit upload filters, one rule each. */
class PreCommitUploadFiltersTest {

	/** A Git connector that takes Java files below src/, except generated ones, and content-excludes "@Generated". */
	private static final RepositoryConnectorShallowConfig GIT = connector("Git",
			Map.of("Included file names", "src/**/*.java", "Excluded file names", "**/gen/**", "Content exclude",
					"@Generated", "Prepend repository identifier", "true", "Repository identifier", "app",
					"Path prefix transformation", "src -> source"));

	@Test
	void fileCountLimitCountsOnlyAddedOrModifiedFiles() {
		Map<CodeUniformPath, String> upload = upload("a.java", "x", "b.java", "y", "c.java", null);
		assertEquals(List.of(), describe(new FileCountLimitFilter(2).check(upload)));
		assertEquals(List.of("FILE_COUNT_LIMIT: Too many files. This Pre-Commit contains 2 added or modified files, "
				+ "but only 1 are allowed."), describe(new FileCountLimitFilter(1).check(upload)));
	}

	@Test
	void fileSizeLimitCountsUtf8Bytes() {
		Map<CodeUniformPath, String> upload = upload("a.java", "a\u00e9\u20ac\uD83D\uDE00", "deleted.java", null);
		assertEquals(List.of(), describe(new FileSizeLimitFilter(10).check(upload)));
		assertEquals(List.of("FILE_SIZE_LIMIT a.java: File a.java is with 0.01 kB too large. The maximum allowed "
				+ "filesize is 0.009 kB."), describe(new FileSizeLimitFilter(9).check(upload)));
	}

	@Test
	void rateLimitRejectsUploadsWithinTheLimitUnlessOnlyDeleting() {
		Instant last = Instant.parse("2024-01-01T10:00:00Z");
		Duration limit = Duration.ofSeconds(60);
		Map<CodeUniformPath, String> edit = upload("a.java", "x");
		assertEquals(List.of(), describe(new RateLimitFilter(last, last.plusSeconds(60), limit).check(edit)));
		assertEquals(List.of("USER_TIME_LIMIT: Pre-Commit is limited to use every 60s. For this project, you used "
				+ "it last time  59s ago."), describe(new RateLimitFilter(last, last.plusSeconds(59), limit).check(edit)));
		assertEquals(List.of(), describe(
				new RateLimitFilter(last, last.plusSeconds(1), limit).check(upload("a.java", null))));
	}

	@Test
	void limitsCheckerAppliesCountAndSizeLimitsAndTheUsersRateLimit() throws StorageException {
		Map<String, String> files = new HashMap<>();
		for (int i = 0; i < 101; i++) {
			files.put("src/F" + i + ".java", i == 0 ? "x".repeat(1_000_001) : "x");
		}
		PreCommitUploadData tooMany = new PreCommitUploadData(files, List.of("src/Gone.java"), Set.of());
		GlobalStorageSystem storage = new GlobalStorageSystem();
		PublicProjectId project = new PublicProjectId("demo");
		assertEquals(List.of("FILE_COUNT_LIMIT: Too many files. This Pre-Commit contains 101 added or modified "
				+ "files, but only 100 are allowed.", "FILE_SIZE_LIMIT src/F0.java: File src/F0.java is with 1000.001 "
				+ "kB too large. The maximum allowed filesize is 1000.0 kB."),
				describe(PreCommitLimitsChecker.getLimitViolations("dev", project, tooMany, storage)));

		PreCommitUploadData oneFile = new PreCommitUploadData(Map.of("src/A.java", "x"), List.of(), Set.of());
		storage.openGlobalIndex(PrecommitStatisticsIndex.class).storeNewTask(new InternalProjectId(UUID.randomUUID().toString()), project,
				"token", new User("dev", "", "", "", ""), oneFile, "main");
		assertEquals(List.of("USER_TIME_LIMIT"), PreCommitLimitsChecker.getLimitViolations("dev", project, oneFile,
				storage).stream().map(error -> error.errorType.name()).toList());
		assertEquals(List.of(), describe(PreCommitLimitsChecker.getLimitViolations("other", project, oneFile, storage)));
	}

	@Test
	void pathIncludesExcludesUsesPatternsPrependedIdentifierAndTransformations() {
		Map<CodeUniformPath, String> upload = upload("app/src/A.java", "x", "app/source/B.java", "x",
				"app/src/gen/C.java", "x", "app/README.md", null);
		assertEquals(List.of(
				"FILE_EXCLUDED_BY_PROJECT_CONFIGURATION app/README.md: app/README.md is excluded by project project "
						+ "include/exclude-path pattern.",
				"FILE_EXCLUDED_BY_PROJECT_CONFIGURATION app/src/gen/C.java: app/src/gen/C.java is excluded by project "
						+ "project include/exclude-path pattern."),
				describe(new PathIncludesExcludesFilter(List.of(GIT)).check(upload)));
	}

	@Test
	void contentExcludesRejectsMatchingContentOfIncludedFiles() {
		Map<CodeUniformPath, String> upload = upload("app/src/A.java", "@Generated class A {}", "app/src/B.java",
				"class B {}", "app/src/C.java", null, "other/D.java", "@Generated");
		assertEquals(List.of("FILE_EXCLUDED_BY_PROJECT_CONFIGURATION app/src/A.java: app/src/A.java is excluded by "
				+ "project content-exclude pattern."), describe(new ContentExcludesFilter(List.of(GIT)).check(upload)));
	}

	@Test
	void snippetFilesBypassPathRulesIfTheirLanguageIsAccepted() {
		Map<CodeUniformPath, String> upload = upload("snippet-analysis-file-1.java", "x",
				"snippet-analysis-file-2.py", "x", "other/D.java", "x");
		SnippetAnalysisOverrideFilter filter = new SnippetAnalysisOverrideFilter(List.of(GIT), Set.of(ELanguage.JAVA),
				new PathIncludesExcludesFilter(List.of(GIT)));
		assertEquals(List.of(
				"FILE_EXCLUDED_BY_PROJECT_CONFIGURATION other/D.java: other/D.java is excluded by project project "
						+ "include/exclude-path pattern.",
				"FILE_EXCLUDED_BY_PROJECT_CONFIGURATION snippet-analysis-file-2.py: Project not configured for "
						+ "language."), describe(filter.check(upload)));
	}

	@Test
	void connectorFiltersNeedAConnectorThatAcceptsPreCommits() {
		List<RepositoryConnectorShallowConfig> connectors = List.of(
				connector("Git", Map.of("Source library connector", "true")), connector("ABAP Git", Map.of()));
		assertEquals(List.of("NO_VALID_CONNECTOR: The project has no connector which accepts pre-commits."),
				describe(new PathIncludesExcludesFilter(connectors).check(upload("src/A.java", "x"))));
	}

	private static RepositoryConnectorShallowConfig connector(String type, Map<String, String> options) {
		return new RepositoryConnectorShallowConfig(new ConnectorConfiguration(type, options));
	}

	/** Builds the upload from path/content pairs; a null content marks a deleted file. */
	private static Map<CodeUniformPath, String> upload(String... pathsAndContents) {
		Map<CodeUniformPath, String> upload = new HashMap<>();
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			upload.put(UniformPath.parse(pathsAndContents[i]).resolveToCodePath(), pathsAndContents[i + 1]);
		}
		return upload;
	}

	/** Describes the errors as "TYPE path: message", sorted. */
	private static List<String> describe(List<PreCommit3ErrorDetail> errors) {
		return errors.stream().map(error -> error.errorType
				+ (error.affectedUniformPath == null ? "" : " " + error.affectedUniformPath) + ": " + error.message)
				.sorted().toList();
	}
}
