package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadContentUpdaterBase;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.IArtifactStoreClient;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.JacocoReportParser;
import com.melnevo.index.report.TestReportParser;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveInfo;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.tests.TestExecutionIndex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * Records an upload commit of an S3 connector: reads the report zips of the commit from the bucket, keeps which
 * reports of which format each holds (files that no report mapping names are left out), and stores the commit's
 * status in its partitions and its repository log entry with one file entry per report. The methods of the analysed
 * code at the commit ({@link MethodInfoIndex}) whose lines a JaCoCo report of a partition covers are recorded as
 * tested by that partition at the commit's timestamp ({@link MethodLastTestedIndex}), as are those that testwise
 * coverage reports cover; the tests of JUnit and testwise coverage reports are recorded as executed, the latter with
 * the methods they executed.
 */
public class S3ContentUpdater extends ExternalUploadContentUpdaterBase {

	/** The user that the repository log names for uploads. */
	private static final String UPLOAD_USER = "External upload";

	/** The bucket. */
	@StepParameterObject
	private S3ArtifactConnector connector;

	/** The commit tree of the connector. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private CommitTreeIndex commitTreeIndex;

	/** The analysed revisions of the code repositories, which revision-named uploads refer to. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryRevisionIndex repositoryRevisionIndex;

	/** The status of the uploads. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/** The report archives of the uploads. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisReportArchiveIndex reportArchiveIndex;

	/** The uploads of the scheduling commit. */
	private List<S3ArtifactConnector.S3Upload> uploads;

	/** Lists the uploads of the scheduling commit, whose node in the tree knows its original timestamp. */
	@PostStepParameterInjection
	private void readUploads() throws StorageException {
		// Set before the lookup, so a missing node leaves an empty list rather than null for the
		// later steps.
		uploads = new ArrayList<>();
		// The scheduling commit carries the adjusted timestamp, so the node is found by that.
		ICommitTreeNode node = commitTreeIndex.loadTree().getNodeByBranchAndAdjustedTimestamp(
				getSchedulingCommit().getBranchName(), getSchedulingCommit().getTimestamp());
		if (node == null) {
			return;
		}
		// Uploads are listed with their original timestamps, so only this descriptor compares
		// equal with theirs.
		CommitDescriptor uploadCommit = node.getCommitDescriptorWithOriginalTimestamp();
		// The bucket is listed again, so the uploads are those present now with this commit.
		try (IArtifactStoreClient client = connector.createClient(getIndexLayer())) {
			for (S3ArtifactConnector.S3Upload upload : connector.listUploads(client, repositoryRevisionIndex)) {
				if (upload.commit().equals(uploadCommit)) {
					uploads.add(upload);
				}
			}
		} catch (RepositoryException e) {
			throw new StorageException(e.getMessage(), e);
		}
	}

	/** Returns the keys of the scheduling commit's uploads as added keys. */
	@Override
	protected KeyDelta getCommitTreeDelta() {
		// Uploads are only added; no key is removed.
		return new KeyDelta(uploads.stream().map(S3ArtifactConnector.S3Upload::key).toList(), List.of());
	}

	/**
	 * Records the uploads of the scheduling commit, whose node comes last. The nodes before it are uploads of the
	 * branch it forked from, which were recorded when their own commits were processed.
	 */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		CommitDescriptor commit = getSchedulingCommit();
		List<ExternalAnalysisReportArchiveInfo> archives = new ArrayList<>();
		List<UniformPath> reportPaths = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		// Keyed by partition, so uploads of one partition share their covered lines and tests.
		Map<String, Map<String, Set<Integer>>> coveredLinesByPartition = new HashMap<>();
		Map<String, List<TestReportParser.ReportedTest>> testsByPartition = new HashMap<>();
		try (IArtifactStoreClient client = connector.createClient(getIndexLayer())) {
			for (S3ArtifactConnector.S3Upload upload : uploads) {
				try {
					// computeIfAbsent gives every upload's partition an entry even when its zip
					// holds no coverage, so its tested methods are still written, possibly none.
					List<String> reports = readReports(upload.key(), client.readObject(upload.key()),
							coveredLinesByPartition.computeIfAbsent(upload.partition(), partition -> new HashMap<>()),
							testsByPartition.computeIfAbsent(upload.partition(), partition -> new ArrayList<>()));
					// An archive is recorded only if its zip was read to the end.
					archives.add(new ExternalAnalysisReportArchiveInfo(upload.key(), upload.partition(), reports));
					for (String report : reports) {
						// Drops the "<format>: " part, relying on the format holding no space;
						// e.g. "JACOCO: build/jacoco.xml" in partition "unit" gives
						// "unit/build/jacoco.xml".
						reportPaths.add(UniformPath.parse(upload.partition() + "/" + report.substring(report.indexOf(' ') + 1)));
					}
				} catch (IOException e) {
					// Only read failures are collected, and the other uploads are still read.
					// Lines and tests read before the failure stay in the maps; a StorageException
					// ends the whole step.
					errors.add("Cannot read " + upload.key() + ": " + e.getMessage());
				}
			}
		}
		// E.g. archives with 3 and 1 reports give "4 reports read". Any failure replaces the count
		// with the errors, one a line.
		String message = errors.isEmpty() ? archives.stream().mapToInt(archive -> archive.reports().size()).sum()
				+ " reports read" : String.join("\n", errors);
		// One failed upload marks the whole commit failed, yet what was read is still stored
		// below.
		storeStatus(commit, message, !errors.isEmpty());
		storeTestedMethods(commit, coveredLinesByPartition, testsByPartition);
		reportArchiveIndex.setReportArchiveInfos(commit, archives);
		writeRepositoryLogFileEntries(commit, reportPaths, List.of(), getCommitType());
		writeRepositoryLogEntry(commit, EExternalUploadType.EXTERNAL_STORAGE, message, UPLOAD_USER, reportPaths.size(),
				0, 0);
	}

	/**
	 * Records the methods of the analysed code at the commit that the covered lines (by path within the package, per
	 * partition) execute as tested at the commit. A method belongs to a covered file if its uniform path ends with the
	 * file's path. The tests of each partition are recorded as executed ({@link TestExecutionIndex}) and, for testwise
	 * coverage, with the methods they executed ({@link CoverageUnitToMethodsMapIndex}).
	 */
	private void storeTestedMethods(CommitDescriptor commit, Map<String, Map<String, Set<Integer>>> coveredLinesByPartition,
			Map<String, List<TestReportParser.ReportedTest>> testsByPartition) throws StorageException {
		// The indexes are opened at the commit, so they see the code as analysed there.
		ProjectStorageSystem storageSystem = getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId());
		HistoryAccessOption atCommit = HistoryAccessOption.readCommit(commit);
		List<MethodInfo> methods = storageSystem.openProjectIndex(MethodInfoIndex.class, atCommit)
				.getMethodsStartingWith("");
		MethodLastTestedIndex methodLastTestedIndex = storageSystem.openProjectIndex(MethodLastTestedIndex.class,
				atCommit);
		// Every partition with an entry is written, even one whose lines hit no method.
		for (Map.Entry<String, Map<String, Set<Integer>>> partition : coveredLinesByPartition.entrySet()) {
			methodLastTestedIndex.setLastTested(partition.getKey(), getCoveredMethodKeys(methods, partition.getValue()),
					commit.getTimestamp());
		}
		TestExecutionIndex testExecutionIndex = storageSystem.openProjectIndex(TestExecutionIndex.class, atCommit);
		CoverageUnitToMethodsMapIndex coverageIndex = storageSystem.openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				atCommit);
		for (Map.Entry<String, List<TestReportParser.ReportedTest>> partition : testsByPartition.entrySet()) {
			for (TestReportParser.ReportedTest test : partition.getValue()) {
				testExecutionIndex.setExecution(test.testPath(), partition.getKey(), test.durationMs());
				// Tests without covered lines get only an execution.
				if (!test.coveredLines().isEmpty()) {
					coverageIndex.setMethodsCoveredBy(new PartitionAndPath(partition.getKey(), test.testPath()),
							getCoveredMethodKeys(methods, test.coveredLines()).stream().map(MethodId::new)
									.collect(Collectors.toSet()));
				}
			}
		}
	}

	/** Returns the keys of the methods that the covered lines (by path within the package) execute. */
	private static List<String> getCoveredMethodKeys(List<MethodInfo> methods, Map<String, Set<Integer>> coveredLines) {
		List<String> coveredMethods = new ArrayList<>();
		for (Map.Entry<String, Set<Integer>> file : coveredLines.entrySet()) {
			for (MethodInfo method : methods) {
				String path = method.getLocation().getUniformPath().toString();
				// A report path matches the method's path whole or after a "/": "com/x/A.java"
				// matches "src/main/java/com/x/A.java" but not "src/main/java/dcom/x/A.java". Line
				// ranges include both ends.
				if ((path.equals(file.getKey()) || path.endsWith("/" + file.getKey())) && file.getValue().stream()
						.anyMatch(line -> line >= method.getStartLine() && line <= method.getEndLine())) {
					coveredMethods.add(method.getMethodKey());
				}
			}
		}
		return coveredMethods;
	}

	/**
	 * Returns the reports of the zip as {@code <format>: <file>}, for the files that a report mapping names, and adds
	 * the lines that its JaCoCo and testwise coverage reports cover to the covered lines by path and the tests of its
	 * JUnit and testwise coverage reports to the tests.
	 */
	private List<String> readReports(String key, byte[] zip, Map<String, Set<Integer>> coveredLines,
			List<TestReportParser.ReportedTest> tests) throws IOException, StorageException {
		List<String> reports = new ArrayList<>();
		try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// readAllBytes below reads only the current entry, so each entry is parsed on its own.
			for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
				// Directories are never reports. A file's format comes from the mappings for this
				// zip's key and the entry's name.
				Optional<String> format = entry.isDirectory() ? Optional.empty()
						: connector.getReportFormat(key, entry.getName());
				if (format.isPresent()) {
					reports.add(format.get() + ": " + entry.getName());
					// Formats compare with the enum names, case-sensitively. Other formats are
					// listed as reports but not parsed.
					if (format.get().equals(EReportFormat.JACOCO.name())) {
						addCoveredLines(coveredLines, JacocoReportParser.parseCoveredLines(entries.readAllBytes()));
					} else if (format.get().equals(EReportFormat.JUNIT.name())) {
						tests.addAll(TestReportParser.parseJUnit(entries.readAllBytes()));
					} else if (format.get().equals(EReportFormat.TESTWISE_COVERAGE.name())) {
						// Testwise coverage counts both as test execution and as coverage of the
						// partition.
						for (TestReportParser.ReportedTest test : TestReportParser.parseTestwiseCoverage(entries.readAllBytes())) {
							tests.add(test);
							addCoveredLines(coveredLines, test.coveredLines());
						}
					}
				}
			}
		}
		return reports;
	}

	/** Adds the lines of a report (by path) to the covered lines. */
	private static void addCoveredLines(Map<String, Set<Integer>> coveredLines, Map<String, Set<Integer>> reported) {
		// Merges by union; e.g. {A: [1, 2]} and {A: [2, 3]} give {A: [1, 2, 3]}.
		reported.forEach((path, lines) -> coveredLines.computeIfAbsent(path, file -> new HashSet<>()).addAll(lines));
	}

	/** Stores the status of the commit in the partitions of its uploads. */
	private void storeStatus(CommitDescriptor commit, String message, boolean failed) throws StorageException {
		// The partitions come from the uploads listed for the scheduling commit; with none, the
		// status names no partition.
		List<String> partitions = uploads.stream().map(S3ArtifactConnector.S3Upload::partition).distinct().toList();
		EExternalAnalysisProcessingStatus state = failed ? EExternalAnalysisProcessingStatus.FAILED
				: EExternalAnalysisProcessingStatus.PROCESSED;
		ExternalAnalysisStatusInfo status = new ExternalAnalysisStatusInfo(commit, partitions, message);
		long now = System.currentTimeMillis();
		status.addProcessingStep(new ExternalAnalysisProcessingStepInfo(state, failed, now, true));
		ExternalAnalysisShortStatusInfo shortStatus = new ExternalAnalysisShortStatusInfo(failed, message, state, true,
				now, true);
		// Written under the status index's lock.
		statusIndex.computeWithLock(index -> index.setStatus(status, partitions, shortStatus));
	}

	/** Records the failure in the status of the upload's partitions. */
	@Override
	protected void markUploadAsFailed(String errorMessage, CommitDescriptor currentCommit) throws StorageException {
		// The partitions are those of the listed uploads, whatever commit is passed.
		storeStatus(currentCommit, errorMessage, true);
	}

	/**
	 * Adds the store of the tested methods and that of the methods the coverage is mapped to: the latter is only read,
	 * but as a write store it orders the upload after the analysis of the code at earlier commits, and a code commit
	 * analysed after a later upload rolls the upload back, so that its coverage is mapped anew.
	 */
	@Override
	public Set<String> getWriteStores() {
		// Adds to a copy, leaving the base class's set as it is.
		Set<String> stores = new HashSet<>(super.getWriteStores());
		stores.add(MethodLastTestedIndex.NAME);
		stores.add(TestExecutionIndex.NAME);
		stores.add(CoverageUnitToMethodsMapIndex.NAME);
		stores.add(MethodInfoIndex.NAME);
		return stores;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected ECommitType getCommitType() {
		return ECommitType.EXTERNAL_UPLOAD;
	}
}
