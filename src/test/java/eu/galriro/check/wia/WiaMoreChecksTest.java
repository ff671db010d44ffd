package eu.galriro.check.wia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.SpecItem.Link;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.SourceFile;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the work item checks. */
class WiaMoreChecksTest extends CheckTestBase {

	/** Returns a requirement file whose work item has the given description, links and closed state. */
	private static SourceFile requirement(String id, String description, boolean closed, Link... links) {
		SpecItem item = new SpecItem(MelnevoIssueId.fromInternalId("jira/" + id), "Login " + id, closed,
				Map.of("Description", description), "Requirement", "REQ", List.of(links));
		// Findings name this path, as in "requirements/R-1:1".
		return new SourceFile("requirements/" + id, ELanguage.NL_REQUIREMENTS, "Login " + id + "\n" + description,
				false, item);
	}

	/** A blank description (markup only) is reported; a filled one and one of a closed item are not. */
	@Test
	void noEmptyRequiredFields() throws CheckException {
		// R-1 holds only markup and a non-breaking space, so it is reported. R-2 has text inside
		// markup. R-3 is blank but closed, so it is skipped.
		assertEquals(List.of("requirements/R-1:1: Empty, required field: 'Description'"),
				findings(NoEmptyRequiredFieldsCheck.class,
						List.of(requirement("R-1", "<p>&nbsp;</p>", false), requirement("R-2", "<b>Users</b>", false),
								requirement("R-3", " ", true)),
						"No Empty Required Fields - Required Field Rules", "REQ | Epic -> Description"));
	}

	/** An item without a link of a required relation to a required target type is reported. */
	@Test
	void traceabilityViolation() throws CheckException {
		// R-1 has the required link. R-2 has the right relation to the wrong type and the wrong
		// relation to the right type, so it is reported. "Test Case|TC" appears in the message as
		// two alternatives.
		assertEquals(List.of("requirements/R-2:1: Requirement has no link of type 'Is Tested By' to an item of type "
				+ "'Test Case' or 'TC'"),
				findings(TraceabilityViolationCheck.class,
						List.of(requirement("R-1", "a", false, new Link("Is Tested By", "Test Case", "TC")),
								requirement("R-2", "b", false, new Link("Is Tested By", "Epic", "EP"),
										new Link("Relates To", "Test Case", "TC"))),
						"Traceability Violation - Required Link Rules", "(Requirement) --[Is Tested By]-> (Test Case|TC)"));
	}

	/** A link rule that lacks its form fails the check with a message naming the rule. */
	@Test
	void malformedLinkRule() {
		// The rule lacks the ">" of its arrow, so the check throws instead of reporting findings.
		CheckException error = assertThrows(CheckException.class, () -> findings(TraceabilityViolationCheck.class,
				List.of(requirement("R-1", "a", false)), "Traceability Violation - Required Link Rules",
				"(Requirement) --[Is Tested By]- (Test Case)"));
		// The message must quote the rule text. The message is also passed so that a failure shows
		// it.
		assertTrue(error.getMessage().contains("'(Requirement) --[Is Tested By]- (Test Case)'"), error.getMessage());
	}
}
