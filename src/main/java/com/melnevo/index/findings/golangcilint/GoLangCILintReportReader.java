package com.melnevo.index.findings.golangcilint;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.resource.path_lookup.PreloadedPathLookup;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.util.Map;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.lib.commons.assessment.ETrafficLightColor;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Reads the JSON output of golangci-lint runs (one document a line, each with its {@code Issues}) into findings of
 * the analysed files. A finding's group, as its assessment, comes from the check mapping of its linter
 * ({@code check-mappings.tsv}); an issue of a linter without mapping is kept under the linter's name.
 */
public class GoLangCILintReportReader {

	/** The check mappings of the linters. */
	private static final Map<String, CheckMapping> CHECK_MAPPINGS = CheckMappingAndCheckOptionTSVUtils
			.readCheckMappingsFromTsv(Resource.of(GoLangCILintReportReader.class, "check-mappings.tsv"));

	/** Resolves the reported paths to uniform paths. */
	private final PreloadedPathLookup pathLookup;

	/** Constructor. */
	public GoLangCILintReportReader(PreloadedPathLookup pathLookup) {
		this.pathLookup = pathLookup;
	}

	/** Returns the findings of the report by uniform path. */
	public ListMap<String, IndexFinding> parseReport(String report) throws ConQATException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// Each non-blank line is its own JSON document; one bad line fails the whole report.
		for (String line : StringUtils.splitLines(report)) {
			if (line.isBlank()) {
				continue;
			}
			JsonNode issues;
			try {
				issues = JsonUtils.deserializeFromJson(line).get("Issues");
			} catch (JsonSerializationException e) {
				throw new ConQATException("golangci-lint wrote no JSON report: " + line, e);
			}
			if (issues == null) {
				throw new ConQATException("golangci-lint report without issues: " + line);
			}
			for (JsonNode issue : issues) {
				// path() yields a missing node instead of null, so absent fields read as "" or 0
				// rather than throwing.
				JsonNode position = issue.path("Pos");
				String uniformPath = pathLookup.lookup(position.path("Filename").asText());
				// Issues in files that the lookup does not resolve are dropped.
				if (uniformPath == null) {
					continue;
				}
				String linter = issue.path("FromLinter").asText();
				CheckMapping mapping = CHECK_MAPPINGS.get(linter);
				String group = linter;
				// Yellow is the assessment of linters without a mapping.
				ETrafficLightColor assessment = ETrafficLightColor.YELLOW;
				if (mapping != null) {
					group = mapping.group;
					assessment = mapping.getDefaultAssessment();
				}
				int lineNumber = position.path("Line").asInt();
				int offset = position.path("Offset").asInt();
				// The type id is the linter's name even when a mapping exists. Offset serves as
				// both start and end, so the region is empty.
				findings.add(uniformPath, new IndexFinding(linter, group, issue.path("Text").asText(),
						new TextRegionLocation(uniformPath, offset, offset, lineNumber, lineNumber), assessment));
			}
		}
		return findings;
	}
}
