/*
 * Lints changed C# files with RAËX and converts the resulting report into realtime index findings.
 * The set of files to lint is widened through the type index to files tied to the types of the
 * changed files. executeLint writes a rules file of enabled RAËX tool IDs, runs RaexExecutor and
 * returns its report text, wrapping failures in a ConQATException. parseReport reads that text
 * with RaexWarningsParser, marks each finding as realtime and attaches guideline mappings from its
 * rule ID.
 */
package com.melnevo.index.findings.raex;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.utils.TempFileFactory;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.findings.FileToDiskWriter;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;
import com.melnevo.index.findings.RaexExecutor;
import com.melnevo.index.report.parser.RaexWarningsParser;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.reportparser.parser.ReportParserException;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.filesystem.CanonicalFile;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.string.StringUtils;

public class RaexFindingsSynchronizer extends LintFindingsSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final Charset ENCODING = StandardCharsets.UTF_8;

	/**
	 * Read-only type index used both to widen the set of files to lint and by the report parser.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/**
	 * Only files with C# extensions are linted.
	 */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = Set.of(ELanguage.CS.getFileExtensions());

	public RaexFindingsSynchronizer() {
		// The partition name is written as an escape that reads RAËX, the same text as the prefix
		// of RAËX finding type IDs.
		super("RA\u00cbX", SUPPORTED_FILE_EXTENSIONS);
	}

	/**
	 * Extends the changed files by the files the type index associates with the
	 * types of the changed files, restricted to files included in the analysis.
	 */
	@Override
	protected Set<String> getFilesFromDeltaSourcesToBeLinted() throws StorageException {
		// Example: if A.cs declares type Foo and the type index maps Foo to A.cs and B.cs, both
		// are returned. Every path, including the original changed ones, must still pass
		// isIncludedInAnalysis.
		Set<String> changedPaths = super.getFilesFromDeltaSourcesToBeLinted();

		// The index returns one collection of type names per file; these are flattened and
		// deduplicated so each type is looked up once.
		List<String> changedTypes = typeIndex.getTypeNamesForFiles(new ArrayList<>(changedPaths)).stream()
				.flatMap(Collection::stream).distinct().collect(Collectors.toList());

		Stream<String> filesForChangedTypes = typeIndex.getFilesForTypes(changedTypes).stream()
				.flatMap(Collection::stream);

		return Stream.concat(changedPaths.stream(), filesForChangedTypes).distinct().filter(this::isIncludedInAnalysis)
				.collect(Collectors.toSet());
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> changedFiles, CodeScopeName codeScopeName)
			throws ConQATException {
		try {
			// IOException and ConQATException are both wrapped in a new ConQATException whose
			// message lists the uniform paths of all files.
			return Optional.of(executeRaex(changedFiles));
		} catch (IOException | ConQATException e) {
			throw new ConQATException(getErrorMessage(changedFiles), e);
		}
	}

	private static String getErrorMessage(List<TokenElementInfo> tokenElementInfos) {
		return "Failed to execute RAËX for " + CollectionUtils.map(tokenElementInfos, BasicTokenElementInfo::getUniformPath);
	}

	private String executeRaex(List<TokenElementInfo> tokenElements) throws ConQATException, IOException {
		TempFileFactory tempFileFactory = getTempFileFactory();
		// writeRuleFile yields null when there is no findings schema or the file cannot be
		// written, and that null is passed on to the executor.
		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(getTempFileFactory());
		RaexExecutor raexExecutor = new RaexExecutor(tempFileFactory, tokenElements, fileToDiskWriter,
				writeRuleFile(tempFileFactory));
		// The report content is read only after execute has run.
		raexExecutor.execute();
		return raexExecutor.getReportFileContent();
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String report) throws ConQATException {
		// The parser is built with the SonarLint and StyleCop tool set.
		RaexWarningsParser raexWarningsParser = new RaexWarningsParser(
				EnumSet.of(EAnalysisTool.SONAR_LINT, EAnalysisTool.STYLECOP));
		// The parser receives this step's indexes and its executeInParallelBatches method; the
		// remaining arguments are null or false.
		raexWarningsParser.init(getContentIndexCache(), tokenElementLineInfoIndex, null, pathLookupIndex, typeIndex,
				null, null, null, false,this::executeInParallelBatches ,null);

		ListMap<String, IndexFinding> findings = new ListMap<>();
		try {
			// On a ReportParserException the error is logged, and the findings gathered before it
			// are still mapped and returned.
			raexWarningsParser.parseStringReport(report, null);
			List<ExternalAnalysisImportInfoFindings> analysisImportInfos = raexWarningsParser.getInfos()
					.filterByType(ExternalAnalysisImportInfoFindings.class);

			for (ExternalAnalysisImportInfoFindings analysisImportInfo : analysisImportInfos) {
				// Findings are grouped by uniform path and converted to realtime findings.
				findings.addAll(analysisImportInfo.getUniformPath(), analysisImportInfo.getData().stream()
						.map(IndexFinding::asRealtimeFinding).collect(Collectors.toList()));
			}
		} catch (ReportParserException e) {
			LOGGER.error(e, e);
		}

		for (IndexFinding finding : findings.getValues()) {
			// The Rule ID property is cast to String and used to set the C# guideline mapping on
			// each finding.
			String ruleID = (String) finding.getProperty("Rule ID");
			IndexFindingUtils.setGuidelineMapping(finding, ruleID, ELanguage.CS);
		}

		return findings;
	}

	/**
	 * Writes a rule file that can be passed to RAËX. The file contains the tool IDs
	 * of all enabled rules.
	 */
	private CanonicalFile writeRuleFile(TempFileFactory tempFileFactory) {
		try {
			FindingsSchema findingsSchema = findingsSchemaIndex.getFindingsSchema();
			if (findingsSchema == null) {
				return null;
			}
			// Each enabled finding type ID becomes one line; for example, RAËX/ABC is written as
			// ABC.
			String enabledRules = findingsSchema.getEnabledFindingTypeIds().stream()
					.map(RaexFindingsSynchronizer::getToolIdFromFindingTypeId).collect(Collectors.joining("\n"));
			// The list is written to a temporary rules.txt file in UTF-8.
			CanonicalFile rulesFile = tempFileFactory.getTempFile("", "rules.txt");
			FileSystemUtils.writeFile(rulesFile, enabledRules, ENCODING);
			return rulesFile;
		} catch (StorageException | IOException e) {
			LOGGER.warn("Could not write a rules file for RAËX", e);
			return null;
		}
	}

	/**
	 * Returns the tool ID of a RAËX finding type ID, or {@code null} for finding
	 * types of other tools.
	 */
	private static String getToolIdFromFindingTypeId(String findingTypeId) {
		String raexRulePrefix = "RA\u00cbX/";
		// Only IDs starting with the RAËX/ prefix yield a tool ID, which is the ID with that
		// prefix removed.
		if (StringUtils.startsWithOneOf(findingTypeId, raexRulePrefix)) {
			return StringUtils.stripPrefix(findingTypeId, raexRulePrefix);
		}
		return null;
	}

}
