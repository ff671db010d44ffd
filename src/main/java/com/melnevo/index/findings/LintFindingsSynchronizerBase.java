package com.melnevo.index.findings;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.utils.TempFileFactory;
import com.melnevo.index.findings.cross_file_analysis.CrossFileFindingsAnalysisBase;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.filesystem.FileSystemUtils;

/**
 * The base of the synchronizers of external linters: they lint the files of the delta whose extension the linter
 * supports ({@link #executeLint}), parse the linter's output into findings ({@link #parseReport}) and store them in
 * the linter's partition. A linter that cannot run stores nothing. The finding types of the linter's enabled checks
 * (parameter {@code checks}) are recorded in the project's findings schema.
 */
public abstract class LintFindingsSynchronizerBase extends CrossFileFindingsAnalysisBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The files that the checks stored or deleted at the commit. */
	@DeltaSource(value = BasicTokenElementIndex.class, indexName = BasicTokenElementIndex.NAME)
	private KeyDelta delta;

	/** Finds the analysed files at the commit from parts of their paths. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected PathLookupIndex pathLookupIndex;

	/** The analysed files at the commit. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementIndex tokenElementIndex;

	/** The texts of the analysed files at the commit. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BasicTokenElementIndex tokenElementLineInfoIndex;

	/** The finding types of the project. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FindingsSchemaIndex findingsSchemaIndex;

	/** The checks of the linter that the profile enables; their finding types are recorded in the schema. */
	@StepParameter(value = "checks", optional = true)
	private List<String> enabledChecks = List.of();

	/** The directories of the temporary file factories of the job, deleted after it. */
	private final List<Path> temporaryDirectories = new ArrayList<>();

	/** The partition of the linter's findings. */
	private final String partition;

	/** The file extensions (without dot) that the linter lints. */
	private final Set<String> fileExtensions;

	/** Constructor. */
	protected LintFindingsSynchronizerBase(String partition, Collection<String> fileExtensions) {
		this.partition = partition;
		this.fileExtensions = new HashSet<>(fileExtensions);
	}

	@Override
	public void execute() throws StorageException {
		// Recorded before linting, so the finding types (id partition/check) are in the schema
		// even when the linter fails or reports nothing.
		for (String check : enabledChecks) {
			findingsSchemaIndex.setFindingTypeDescription(CodeScopeAware.DEFAULT_CODE_SCOPE,
					new FindingTypeDescription(partition + "/" + check, check));
		}
		// Temporary directories created during linting are deleted even when linting throws.
		try {
			lintDelta();
		} finally {
			for (Path directory : temporaryDirectories) {
				try {
					// A failed deletion is only logged, so it never replaces the result or
					// exception of the lint.
					FileSystemUtils.deleteRecursively(directory);
				} catch (IOException e) {
					LOGGER.warn("Could not delete " + directory, e);
				}
			}
		}
	}

	/** Lints the files of the delta and stores the findings. */
	private void lintDelta() throws StorageException {
		Set<String> paths = getFilesFromDeltaSourcesToBeLinted();
		// The index gives null for paths it lacks; the copy is needed so they can be removed.
		List<TokenElementInfo> elements = new ArrayList<>(tokenElementIndex.getTokenElements(new ArrayList<>(paths)));
		elements.removeIf(element -> element == null);
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// With nothing to lint, the linter is not run, but the empty findings and the deleted
		// paths still go to storeFindings.
		if (!elements.isEmpty()) {
			try {
				Optional<String> output = executeLint(elements, CodeScopeAware.DEFAULT_CODE_SCOPE);
				// The linter could not run: this returns before storeFindings, so nothing is
				// stored for this commit.
				if (output.isEmpty()) {
					return;
				}
				findings = parseReport(output.get());
			} catch (ConQATException e) {
				LOGGER.error("Linting of " + partition + " failed: " + e.getMessage(), e);
				return;
			}
		}
		// The linted paths are passed under the default code scope, together with the paths the
		// delta deleted.
		storeFindings(findings.toMapOfLists(), CodeScopeAware.defaultCodeScopeWithValue(
				CollectionUtils.mapToSet(elements, TokenElementInfo::getUniformPath)), delta.getDeletedKeysAsStrings(),
				partition);
	}

	/** Returns a factory of temporary files in a new directory, deleted after the job. */
	protected TempFileFactory getTempFileFactory() throws IOException {
		// Each call makes a new directory; execute deletes all of them in its finally block.
		Path directory = Files.createTempDirectory("melnevo-lint");
		temporaryDirectories.add(directory);
		return new TempFileFactory(directory.toFile());
	}

	/** Returns the analysed files at the commit. */
	protected TokenElementIndex getContentIndexCache() {
		return tokenElementIndex;
	}

	/** Returns the added or changed files of the delta that the linter lints. */
	protected Set<String> getFilesFromDeltaSourcesToBeLinted() throws StorageException {
		// Only added or changed files are linted; deleted paths reach storeFindings separately.
		return delta.getAddedOrChangedKeysAsStrings().stream().filter(this::isIncludedInAnalysis)
				.collect(Collectors.toSet());
	}

	/** Returns whether the linter lints the file (by its extension). */
	protected boolean isIncludedInAnalysis(String uniformPath) {
		// The set lookup is case-sensitive, so extensions must be given in the same case as the
		// paths.
		return fileExtensions.contains(FileSystemUtils.getFileExtension(uniformPath));
	}

	/** Runs the action on the batches (of the size) of the elements in parallel; fails with the first failure. */
	protected void executeInParallelBatches(List<TokenElementInfo> elements, Consumer<List<TokenElementInfo>> action,
			int batchSize) throws ExecutionException {
		List<List<TokenElementInfo>> batches = new ArrayList<>();
		// batchSize must be positive. Example: 10 elements in batches of 4 give [0,4), [4,8),
		// [8,10). The batches are views of the list, so it must not change while they run.
		for (int i = 0; i < elements.size(); i += batchSize) {
			batches.add(elements.subList(i, Math.min(elements.size(), i + batchSize)));
		}
		try {
			// The collected result is discarded; only completion or failure matters.
			getParallelTaskExecutor().computeInParallel(batches, batch -> {
				action.accept(batch);
				return batch;
			}, Collectors.toList());
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the interruption is wrapped as an
			// ExecutionException.
			Thread.currentThread().interrupt();
			throw new ExecutionException(e);
		}
	}

	/** Lints the elements of the code scope; returns the linter's output, empty if it could not run. */
	protected abstract Optional<String> executeLint(List<TokenElementInfo> tokenElements, CodeScopeName codeScopeName)
			throws ConQATException;

	/** Parses the linter's output into findings by uniform path. */
	protected abstract ListMap<String, IndexFinding> parseReport(String reportContent) throws ConQATException;
}
