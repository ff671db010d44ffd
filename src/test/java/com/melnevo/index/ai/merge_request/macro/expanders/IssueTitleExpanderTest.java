/*
 * Stores two issues and two merge requests in a fresh project, then runs an IssueTitleExpander for
 * each merge request. For the title "PROJ-12: fix login, see PROJ-7" the result is the quoted
 * subject of PROJ-12, the issue named first in the title, even though PROJ-7 was stored first. For
 * "Refactor PROJ-123" no stored issue matches, so the expansion throws a MacroExpansionException
 * with a fixed message. The string argument to expand is null in one call and "ignored" in the
 * other.
 */
package com.melnevo.index.ai.merge_request.macro.expanders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.junit.jupiter.api.Test;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

/** Tests the {@link IssueTitleExpander} on merge requests stored in a project. */
class IssueTitleExpanderTest {

	/** The quoted subject of the issue named first in the title; without a linked issue the expansion fails. */
	@Test
	void expandsToQuotedSubjectOfFirstLinkedIssue() throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		InternalProjectId projectId = new InternalProjectId(UUID.randomUUID().toString());
		indexLayer.openProjectIndex().updateProjectInfo(new ProjectInfo(projectId, List.of(new PublicProjectId("demo")),
				"Demo", "main", "main", false, false));
		IssueIndex issues = indexLayer.openProjectIndex(projectId, IssueIndex.class, null);
		// The internal ids carry a prefix before the key that appears in titles. The quotes in
		// this subject keep it distinct from the expected result.
		issues.setIssue(issue("jira/PROJ-7", "Other \"issue\""));
		issues.setIssue(issue("jira/PROJ-12", "Login fails"));
		MergeRequestIndex mergeRequests = indexLayer.openProjectIndex(projectId, MergeRequestIndex.class, null);
		MergeRequestIdentifier linked = new MergeRequestIdentifier("repo", 1);
		mergeRequests.reAssociateMergeRequest(new MergeRequest(linked, "PROJ-12: fix login, see PROJ-7"));
		MergeRequestIdentifier unlinked = new MergeRequestIdentifier("repo", 2);
		// "PROJ-123" begins with "PROJ-12", yet the expansion must fail, so a longer key does not
		// count as a mention of PROJ-12.
		mergeRequests.reAssociateMergeRequest(new MergeRequest(unlinked, "Refactor PROJ-123"));

		IssueTitleExpander expander = new IssueTitleExpander();
		// The expected value wraps "Login fails" in double quotes.
		assertEquals("\"Login fails\"", expander.expand(null, new MacroExpansionContext(linked, indexLayer, projectId)));
		MacroExpansionException e = assertThrows(MacroExpansionException.class,
				() -> expander.expand("ignored", new MacroExpansionContext(unlinked, indexLayer, projectId)));
		assertEquals("No linked issue found for the merge request.", e.getMessage());
	}

	/**
	 * Builds an issue from an internal id and subject, with false and an empty map for the
	 * remaining constructor arguments.
	 */
	private static MelnevoIssue issue(String id, String subject) {
		return new MelnevoIssue(MelnevoIssueId.fromInternalId(id), subject, false, Map.of());
	}
}
