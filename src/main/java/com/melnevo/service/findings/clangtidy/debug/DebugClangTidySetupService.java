/*
 * Two admin-only endpoints rebuild the exact clang-tidy execution environment for one project file
 * at a chosen commit. Both endpoints call createToolSetupInDirectory, which works in four steps.
 * It loads the file from the content index and reads checks, check options and the C-check regex
 * from the stored ClangTidySynchronizer trigger for the file's code scope. It then builds an
 * include handler from the project's indexes. Finally, ClangTidyRunner writes the setup into a
 * target directory. One endpoint writes into a caller-named directory, while the other uses a
 * fresh temporary directory, streams it back as a ZIP and deletes it afterwards.
 */
package com.melnevo.service.findings.clangtidy.debug;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppToolAnalysisTokenElementDetails;
import com.melnevo.index.findings.clangtidy.ClangTidyAnalysisInput;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.SetupVerificationServiceUtils;
import com.melnevo.service.findings.clangtidy.ToolSetupDebugServiceUtils;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.filesystem.CanonicalFile;
import org.conqat.lib.commons.reflect.TypeConversionException;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A service that allows to inspect the clang-tidy set up for Melnevo's execution of clang-tidy.
 */
@Path("api/projects/{project}/clang-tidy/debug/execution-setup")
public class DebugClangTidySetupService extends ApiBase {

	/**
	 * Public so tests can address the target-directory query parameter by name.
	 */
	@VisibleForTesting
	public static final String TARGET_DIRECTORY_PARAM_NAME = "targetDir";

	private static final String TARGET_DIRECTORY_PARAM_DESCRIPTION =
			"The directory in which the service will store the execution environment. All current files in the directory " +
					"will be deleted. The service requires admin permission since this can be abused.";

	/**
	 * Stores the execution setup for clang-tidy for the given uniform path in the given directory. The service
	 * requires global admin access.
	 */
	@GET
	@Path("disk/{uniformPath: .*}")
	@Operation(summary = "Stores a clang-tidy execution setup for the given uniform path in the given directory. The file "
			+ "ClangTidyCommand.txt contains the exact command we execute to run clang-tidy.",
			description = "Stores a clang-tidy execution setup for the given uniform path in the given directory.",
			tags = "Source Code")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String storeExecutionSetup(@PathParam("uniformPath") UniformPath uniformPath,
									  @QueryParam(TARGET_DIRECTORY_PARAM_NAME)
									  @Parameter(description = TARGET_DIRECTORY_PARAM_DESCRIPTION) String directoryPath,
									  @QueryParam("t") @Parameter(description = "This parameter can be "
											  + "used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should "
											  + "be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
									  UnresolvedCommitDescriptor commit)
			throws StorageException, IOException, TypeConversionException {

		File targetDir = SetupVerificationServiceUtils.setupCleanTargetDir(directoryPath);

		createToolSetupInDirectory(uniformPath, commit, targetDir);

		// Echoes the caller's path string as given, not a resolved or absolute form.
		return "Prepared the setup in " + directoryPath + ". Execute the command listed in check/ClangTidyCommand.txt to run the setup.";
	}

	/**
	 * Returns the execution setup for clang-tidy for the given uniform path as a ZIP file. The service requires global admin
	 * access.
	 */
	@GET
	@Path("zip/{uniformPath: .*}")
	@Produces("application/zip")
	@Operation(summary = "Returns a clang-tidy execution setup for the given uniform path as a ZIP file. The file "
			+ "ClangTidyCommand.txt contains the exact command we execute to run clang-tidy.",
			description = "Returns a clang-tidy execution setup for the given uniform path as a ZIP file.",
			tags = "Source Code")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response getExecutionSetupAsZip(@PathParam("uniformPath") UniformPath uniformPath, @QueryParam("t")
	@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
			+ "since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
										   UnresolvedCommitDescriptor commit)
			throws StorageException, IOException, TypeConversionException {

		// A new uniquely named temp directory per request, so concurrent downloads do not
		// overwrite each other.
		File targetDir = Files.createTempDirectory("clang-tidy-setup").toFile();

		createToolSetupInDirectory(uniformPath, commit, targetDir);

		// The ZIP is written only when the framework writes the response body, after this method
		// has returned, so the directory must survive until then; the finally deletes it whether
		// or not zipping succeeds.
		StreamingOutput streamingOutput = output -> {
			// Closing the archive stream finishes the ZIP central directory and closes the
			// response output as well.
			try (var zipOutputStream = new ZipArchiveOutputStream(new BufferedOutputStream(output))) {
				addDirectoryToZip(targetDir, zipOutputStream, "");
			} finally {
				FileUtils.deleteDirectory(targetDir);
			}
		};

		// The download name uses only the last path segment, e.g. "src/lib/foo.cpp" gives
		// "clang-tidy-setup_foo.cpp.zip".
		return ResponseUtils.getFileDownloadResponse(streamingOutput, MoreMediaTypes.APPLICATION_ZIP_TYPE,
				"clang-tidy-setup_" + uniformPath.getLastSegment() + ".zip");
	}

	private void createToolSetupInDirectory(UniformPath uniformPath, UnresolvedCommitDescriptor commit, File targetDir)
			throws StorageException, TypeConversionException, IOException {
		// The history option derived from the commit makes this read the file as it was at that
		// commit; a null result means the path did not exist there.
		TokenElementInfo subjectElement = openProjectIndex(TokenElementIndex.class, "content", determineHistoryOption(commit))
				.getTokenElementByPath(uniformPath);

		if (subjectElement == null) {
			throw new IllegalArgumentException("Could not find file " + uniformPath + " in commit " + commit);
		}

		// The file's code scope selects which of the scoped trigger parameter values apply.
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(subjectElement);

		var triggerParameters = determineTriggerProperties().getTriggerParameters();
		var checkOptions = ToolSetupDebugServiceUtils.loadCodeScopeAwarePairListParameter(triggerParameters, "check-options", codeScopeName);
		var selectedChecks = ToolSetupDebugServiceUtils.loadCodeScopeAwareListParameter(triggerParameters, "checks", codeScopeName);
		var enabledChecksForCRegex = ToolSetupDebugServiceUtils.loadStringParameter(triggerParameters, "enabled-checks-for-c-regex", codeScopeName);
		// Selectors are built for this single code scope only, mirroring the one file being set
		// up.
		var checkSelectorByLanguage = ClangTidySynchronizer.buildCheckSelectorsForCodeScopes(selectedChecks,
				enabledChecksForCRegex, Collections.singleton(codeScopeName));
		// Global include-directory arguments come from the meta index, which is opened without a
		// history option and so does not follow the requested commit.
		var globalCompilerArgumentsBasedOnCMake = CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(
				openProjectIndex(MetaIndex.class, null), Collections.singleton(codeScopeName));
		var tokenElementDetails = CppToolAnalysisTokenElementDetails.extractFromTokenElement(subjectElement);

		CppIncludeHandler includeHandler = createCppIncludeHandler(determineHistoryOption(commit));
		// Each scope's option pair list is turned into a map, the shape the runner also receives
		// from the verification service.
		ClangTidyRunner runner = new ClangTidyRunner(checkOptions.map(PairList::toMap));
		var analysisInput = new ClangTidyAnalysisInput(
				Collections.singletonList(subjectElement),
				new CanonicalFile(targetDir),
				checkSelectorByLanguage,
				globalCompilerArgumentsBasedOnCMake,
				tokenElementDetails
		);
		// Findings are discarded here; only the files the runner leaves in targetDir matter, such
		// as the ClangTidyCommand.txt the responses point to.
		runner.prepareAndRunClangTidy(analysisInput, true, includeHandler, false);
	}

	/**
	 * Project indexes are opened at the requested commit, while the meta index and the global
	 * system-include cache are not; the server's lock provider replaces the local one used for
	 * in-memory checks.
	 */
	private CppIncludeHandler createCppIncludeHandler(HistoryAccessOption historyAccessOption) throws StorageException {
		BasicTokenElementIndex basicContentIndex = openProjectIndex(BasicTokenElementIndex.class,
				historyAccessOption);
		CompileCommandIndex compileCommandIndex = openProjectIndex(CompileCommandIndex.class,
				historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex = openGlobalIndex(
				SystemIncludeFileCacheIndex.class);
		SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex,
				systemIncludeFileCacheIndex);
		FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);
		return new CppIncludeHandler(basicContentIndex, compileCommandIndex, fileIncludeLookup,
				serviceInfo.getLockProvider());
	}

	/**
	 * Add all files from a specified directory into the producedPath to the ZipArchiveOutputStream
	 *
	 * @param directory          directory containing the files which should be added
	 * @param zipOutputStream    the zipArchiveOutputStream
	 * @param producedPath       structure producedPath which should be used in the zip archive, empty string uses root.
	 * @throws IOException thrown when there is IO problems
	 */
	public static void addDirectoryToZip(File directory, ZipArchiveOutputStream zipOutputStream, String producedPath)
			throws IOException {
		// Zip64 records are written only when sizes or entry counts need them; repeating this on
		// every recursive call has no further effect.
		zipOutputStream.setUseZip64(Zip64Mode.AsNeeded);
		// listFiles returns null when the path is not a directory or cannot be read; then nothing
		// is added.
		File[] files = directory.listFiles();

		if (files == null) {
			return;
		}

		for (var file : files) {
			// For example, producedPath "check" and file "a.txt" give "check/a.txt", and at the
			// root "" gives "a.txt". Directories get no entry of their own, so empty directories
			// do not appear in the archive.
			String entryPath = producedPath.isEmpty() ? file.getName() : producedPath + '/' + file.getName();
			if (file.isDirectory()) {
				addDirectoryToZip(file, zipOutputStream, entryPath);
			} else {
				// Each entry must be closed before the next one is opened, which is why the copy
				// sits between put and close.
				zipOutputStream.putArchiveEntry(new ZipArchiveEntry(entryPath));
				try (FileInputStream inputStream = new FileInputStream(file)) {
					IOUtils.copy(inputStream, zipOutputStream);
				}
				zipOutputStream.closeArchiveEntry();
			}
		}

	}

	/**
	 * The trigger is found by the synchronizer's class name, the name it is stored under.
	 */
	private TriggerDescription determineTriggerProperties() throws StorageException {
		// The trigger index is opened without a history option, so current settings apply even
		// when an older commit is requested.
		TriggerDescription clangTidyTriggerDescriptor = openProjectIndex(TriggerIndex.class, null)
				.getTrigger(ClangTidySynchronizer.class.getName());

		if (clangTidyTriggerDescriptor == null) {
			throw new IllegalArgumentException(
					"Did not find a ClangTidySynchronizer to determine enabled checks and options.");
		}

		// Fails fast if the stored trigger lacks any of the three parameter keys that
		// createToolSetupInDirectory reads by name.
		CCSMAssert
				.isTrue(clangTidyTriggerDescriptor.getTriggerParameters().getParameterKeys()
								.containsAll(Arrays.asList("checks", "check-options", "enabled-checks-for-c-regex")),
						"Options of ClangTidySynchronizer have been renamed.");

		return clangTidyTriggerDescriptor;
	}
}
