package com.melnevo.index.report.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.findings.raex.RaexFindingsSynchronizer;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.path_lookup.PreloadedPathLookup;
import com.melnevo.reportparser.parser.ReportParserException;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assessment.ETrafficLightColor;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.resources.Resource;

/**
 * Reads the warnings of a RA&Euml;X report (JSON: {@code warnings}, each with {@code analyzer} (the tool, as
 * {@link EAnalysisTool} name), {@code ruleId}, {@code file}, {@code line} and {@code message}) into findings of the
 * analysed files, keeping those of the given tools. A finding's type is its rule id, its group and assessment come
 * from the rule's check mapping ({@code check-mappings.tsv} of the RA&Euml;X synchronizer; the tool and yellow for a
 * rule without mapping), and its property {@value #RULE_ID_PROPERTY} is the rule id.
 */
public class RaexWarningsParser {

	/** The check mappings of the rules. */
	private static final Map<String, CheckMapping> CHECK_MAPPINGS = CheckMappingAndCheckOptionTSVUtils
			.readCheckMappingsFromTsv(Resource.of(RaexFindingsSynchronizer.class, "check-mappings.tsv"));

	/** The property of a finding with the rule id. */
	public static final String RULE_ID_PROPERTY = "Rule ID";

	/** The tools whose warnings are read. */
	private final Set<EAnalysisTool> tools;

	/** The results of the last report. */
	private final ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();

	/** The analysed files' texts, to turn lines into offsets. */
	private BasicTokenElementIndex lineInfoIndex;

	/** Resolves the reported files. */
	private PathLookupIndex pathLookupIndex;

	/** Constructor. */
	public RaexWarningsParser(EnumSet<EAnalysisTool> tools) {
		// The set is kept without copying, so later changes to it change which tools are read.
		this.tools = tools;
	}

	/**
	 * Sets what the parser reads the analysed files from: the content, the files' texts (for line offsets), the
	 * paths and the types of the analysed files, and how tasks run in parallel. The other arguments are not used by
	 * this parser.
	 */
	public void init(TokenElementIndex contentIndex, BasicTokenElementIndex lineInfoIndex, Object unusedSettings,
			PathLookupIndex pathLookupIndex, TypeIndex typeIndex, Object unusedExternalUploadInfo,
			Object unusedPartition, Object unusedCommit, boolean unusedIncrementalUpload,
			IParallelBatchExecutor parallelBatchExecutor, Object unusedMonitor) {
		// Only these two arguments are kept. init must run before parseStringReport, which uses
		// both.
		this.lineInfoIndex = lineInfoIndex;
		this.pathLookupIndex = pathLookupIndex;
	}

	/** Reads the report (the name, if any, is used in messages). */
	public void parseStringReport(String report, String reportName) throws ReportParserException {
		JsonNode warnings;
		PreloadedPathLookup pathLookup;
		try {
			// get() returns null when the field is absent, which is checked below.
			warnings = JsonUtils.deserializeFromJson(report).get("warnings");
			pathLookup = pathLookupIndex.createLoggingPreloadedLookup();
		} catch (JsonSerializationException | StorageException e) {
			throw new ReportParserException("Cannot read the RA\u00cbX report " + reportName, e);
		}
		if (warnings == null) {
			throw new ReportParserException("The RA\u00cbX report " + reportName + " has no warnings", null);
		}
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (JsonNode warning : warnings) {
			String analyzer = warning.path("analyzer").asText();
			String uniformPath = pathLookup.lookup(warning.path("file").asText());
			// Warnings of files the lookup cannot resolve, or of tools not selected, are dropped
			// silently. The tool must match an enum name exactly.
			if (uniformPath == null || tools.stream().noneMatch(tool -> tool.name().equals(analyzer))) {
				continue;
			}
			// A missing or non-numeric line reads as 0, which places the finding at offset 0.
			int line = warning.path("line").asInt();
			int offset = getLineStartOffset(uniformPath, line);
			CheckMapping mapping = CHECK_MAPPINGS.get(warning.path("ruleId").asText());
			// The location is a point: start and end offsets are both the line's start. A missing
			// ruleId reads as "" wherever it is used.
			IndexFinding finding = new IndexFinding(warning.path("ruleId").asText(),
					mapping == null ? analyzer : mapping.group, warning.path("message").asText(),
					new TextRegionLocation(uniformPath, offset, offset, line, line),
					mapping == null ? ETrafficLightColor.YELLOW : mapping.getDefaultAssessment());
			finding.setProperty(RULE_ID_PROPERTY, warning.path("ruleId").asText());
			findings.add(uniformPath, finding);
		}
		// Findings are grouped per file, so each file of this report adds one entry. Entries are
		// never cleared, so they accumulate over all reports read by this parser.
		for (String uniformPath : findings.getKeys()) {
			infos.add(new ExternalAnalysisImportInfoFindings(uniformPath, findings.getCollection(uniformPath)));
		}
	}

	/** Returns the offset where the line (1-based) of the file starts, 0 if unknown. */
	private int getLineStartOffset(String uniformPath, int line) throws ReportParserException {
		BasicTokenElementInfo element;
		try {
			element = lineInfoIndex.getTokenElement(uniformPath);
		} catch (StorageException e) {
			throw new ReportParserException("Cannot read " + uniformPath, e);
		}
		int offset = 0;
		for (int current = 1; element != null && current < line && offset >= 0; current++) {
			offset = element.getText().indexOf('\n', offset) + 1;
		}
		return Math.max(0, offset);
	}

	/** Returns the results of the reports read. */
	public ExternalAnalysisImportInfos getInfos() {
		return infos;
	}

	/** Runs an action on batches of files in parallel. */
	@FunctionalInterface
	public interface IParallelBatchExecutor {

		/** Runs the action on the batches (of the size) of the elements. */
		void execute(List<TokenElementInfo> elements, Consumer<List<TokenElementInfo>> action, int batchSize)
				throws ExecutionException;
	}
}
