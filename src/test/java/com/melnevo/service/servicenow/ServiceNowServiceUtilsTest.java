/*
 * Checks the static helpers behind the ServiceNow export. One test validates export project ids
 * against a project index that knows only demo. The other renders the markdown report from a
 * connector without a commit and a single export item.
 */
package com.melnevo.service.servicenow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.lib.commons.collections.ListMap;
import org.junit.jupiter.api.Test;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.service.repository.RequiredPartitionsChecker.MissingPartitionInfo;

/** The helpers of the markdown security overview: export project ids and the rendered report. */
class ServiceNowServiceUtilsTest {

	/** Known public ids validate; unknown ones are all named in one error with their configuring projects. */
	@Test
	void validatesExportProjectIds() throws Exception {
		// The fresh project index holds exactly one project, with the public id demo.
		ProjectIndex projectIndex = new IndexLayer().openProjectIndex();
		projectIndex.updateProjectInfo(new ProjectInfo(new InternalProjectId(UUID.randomUUID().toString()),
				List.of(new PublicProjectId("demo")), "Demo", "main", "main", false, false));
		// A known id comes back as its PublicProjectId; the second argument, a, only names the
		// project the id is configured in.
		assertEquals(new PublicProjectId("demo"),
				ServiceNowServiceUtils.validateServiceNowExportProjectId(projectIndex, new PublicProjectId("a"), "demo"));
		// Neither x nor y is a known project, so the single error must name both, each with the
		// project that configures it, in the order added.
		ListMap<String, PublicProjectId> ids = ListMap.of("x", List.of(new PublicProjectId("a")));
		ids.add("y", new PublicProjectId("b"));
		ServiceNowConfigurationException error = assertThrows(ServiceNowConfigurationException.class,
				() -> ServiceNowServiceUtils.validateServiceNowExportProjectIds(projectIndex, ids));
		assertTrue(error.getMessage().endsWith("'x' (configured in a), 'y' (configured in b)"), error.getMessage());
	}

	/** The report flags a connector without commit and lists items with one column per property. */
	@Test
	void rendersMarkdownReport() {
		// The title holds a pipe to test cell escaping, the timestamp 0L must render as
		// 1970-01-01, and the property team=A adds one column.
		ServiceNowExportItem item = ServiceNowExportItem.from(new PublicProjectId("demo"), "a1", "security/xss",
				"XSS | here", "Escape output", "Red", 0L, Map.of("team", "A"), null);
		// The partition info for git passes null where a commit would go, which the report flags
		// as "No commit found".
		String markdown = ServiceNowMarkdownExporter.createMarkdownContent("demo", "main",
				List.of(new MissingPartitionInfo("git", null, List.of("unit"), List.of("unit"))), List.of(item));
		assertTrue(markdown.contains("[!] **git**: No commit found"), markdown);
		// The header ends with the property column team, giving eight separator cells: seven fixed
		// columns plus one per property.
		assertTrue(markdown.contains("| Exclusion State | team |\n|---|---|---|---|---|---|---|---|\n"), markdown);
		assertTrue(markdown.contains("| a1 | security/xss | XSS \\| here | Escape output | Red | 1970-01-01 | Not excluded | A |"),
				markdown);
	}
}
