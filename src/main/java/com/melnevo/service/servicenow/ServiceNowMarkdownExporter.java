/*
 * Builds the Markdown security report served by the vulnerabilities download: a title with project
 * and branch, a section on required partition uploads, then a table with one row per export item.
 * All text is appended in that order to one StringBuilder. Every data cell passes through
 * escapeMarkdown, so a pipe or line break inside a value does not split the table.
 */
package com.melnevo.service.servicenow;

import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.service.repository.RequiredPartitionsChecker;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.date.DateTimeUtils;

public class ServiceNowMarkdownExporter {

	private ServiceNowMarkdownExporter() {
	}

	public static String createMarkdownContent(String projectId, String branchName,
			List<RequiredPartitionsChecker.MissingPartitionInfo> missingPartitions, List<ServiceNowExportItem> exportItems) {
		var markdown = new StringBuilder();
		markdown.append("# Security Overview: ").append(projectId).append(" - ").append(branchName).append("\n\n");
		appendUploadStatus(markdown, missingPartitions);
		appendVulnerabilitiesTable(markdown, exportItems);
		return markdown.toString();
	}

	/**
	 * An empty list yields one summary line. Otherwise each connector gets a line such as "[!]
	 * **name**: Missing upload in required partitions: a, b", followed by the latest commit's date
	 * when there is one.
	 */
	private static void appendUploadStatus(StringBuilder markdown, List<RequiredPartitionsChecker.MissingPartitionInfo> missingPartitions) {
		markdown.append("## Code Connector Upload Status\n\n");
		if (missingPartitions.isEmpty()) {
			markdown.append("All uploads present in required partitions\n");
		} else {
			for (var info : missingPartitions) {
				markdown.append(getStatusIndicator(info)).append(" **").append(escapeMarkdown(info.connectorIdentifier()))
						.append("**: ").append(getStatusMessage(info));
				if (info.latestCommit() != null) {
					var dateString = DateTimeUtils.getUiFormattedDateString(info.latestCommit().getTimestamp());
					markdown.append(" (Latest commit: ").append(dateString).append(")");
				}
				markdown.append("\n");
			}
		}
		markdown.append("\n");
	}

	private static void appendVulnerabilitiesTable(StringBuilder markdown, List<ServiceNowExportItem> exportItems) {
		markdown.append("## Vulnerabilities\n\n");
		if (exportItems.isEmpty()) {
			markdown.append("No vulnerabilities found.\n");
			return;
		}

		// The LinkedHashSet keeps first-seen order and drops duplicates. For example, items with
		// keys {a, b} and {b, c} give columns a, b, c after the seven fixed ones.
		Set<String> propertyKeys = new LinkedHashSet<>();
		for (var item : exportItems) {
			propertyKeys.addAll(item.properties().keySet());
		}

		appendTableHeader(markdown, propertyKeys);
		for (var item : exportItems) {
			appendTableRow(markdown, item, propertyKeys);
		}
	}

	private static void appendTableHeader(StringBuilder markdown, Set<String> propertyKeys) {
		markdown.append("| ID | Type ID | Message | Description | Severity | Due Date | Exclusion State");
		for (var propertyKey : propertyKeys) {
			markdown.append(" | ").append(escapeMarkdown(propertyKey));
		}
		markdown.append(" |\n");

		markdown.append("|---|---|---|---|---|---|---");
		// Adds one separator per property column so the separator row matches the header: with 3
		// keys, three "|---" follow the seven fixed ones.
		markdown.append("|---".repeat(propertyKeys.size()));
		markdown.append("|\n");
	}

	/**
	 * Cells follow the header order and iterate the same key set, so every row has as many columns
	 * as the header. A key this item lacks gives an empty cell.
	 */
	private static void appendTableRow(StringBuilder markdown, ServiceNowExportItem item, Set<String> propertyKeys) {
		markdown.append("| ").append(escapeMarkdown(item.fullQualifiedId().getItemId()));
		markdown.append(" | ").append(escapeMarkdown(item.typeId()));
		markdown.append(" | ").append(escapeMarkdown(item.message()));
		markdown.append(" | ").append(escapeMarkdown(item.description()));
		markdown.append(" | ").append(escapeMarkdown(item.severity()));
		markdown.append(" | ").append(item.dueDate() != null ? escapeMarkdown(item.dueDate()) : "");
		markdown.append(" | ").append(escapeMarkdown(item.getHumanReadableExclusionState()));

		for (var propertyKey : propertyKeys) {
			var propertyValue = item.properties().get(propertyKey);
			markdown.append(" | ").append(propertyValue != null ? escapeMarkdown(propertyValue) : "");
		}
		markdown.append(" |\n");
	}

	/**
	 * "[OK]" requires both a latest commit and no missing partitions; any other state is flagged.
	 */
	private static String getStatusIndicator(RequiredPartitionsChecker.MissingPartitionInfo info) {
		if (info.latestCommit() != null && info.missingPartitions().isEmpty()) {
			return "[OK]";
		}
		return "[!]";
	}

	/**
	 * Checks in order: a missing commit is reported before missing partitions, and the required
	 * partitions are listed only when nothing is missing.
	 */
	private static String getStatusMessage(RequiredPartitionsChecker.MissingPartitionInfo info) {
		if (info.latestCommit() == null) {
			return "No commit found for the selected branch and timestamp";
		} else if (!info.missingPartitions().isEmpty()) {
			return "Missing upload in required partitions: " + String.join(", ", info.missingPartitions());
		} else {
			return "All uploads present in required partitions: " + String.join(", ", info.requiredPartitions());
		}
	}

	/**
	 * Null becomes an empty cell, pipes are escaped, and line breaks are flattened. For example,
	 * "a|b\r\nc" becomes "a\|b\r c" after the first two replacements and "a\|b c" after the third.
	 */
	private static String escapeMarkdown(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("|", "\\|").replace("\n", " ").replace("\r", "");
	}
}
