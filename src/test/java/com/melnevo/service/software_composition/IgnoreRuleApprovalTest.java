package com.melnevo.service.software_composition;

import static com.melnevo.service.software_composition.SoftwareCompositionServiceTest.call;
import static com.melnevo.service.software_composition.SoftwareCompositionServiceTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.melnevo.core.authenticate.AccessKeyIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.xray.XrayStandIn;

/**
 * The approval workflow of ignore rules on the project of {@link SoftwareCompositionServiceTest} (deletion of rules on
 * Xray disabled), with the approval option on and mails sent to a local SMTP server: the user {@code bob}
 * ({@code bob@example.org}) may view the project and exclude violations, the administrator approves and rejects. The
 * option and bob's permissions come from the project file.
 */
class IgnoreRuleApprovalTest {

	/**
	 * The index layer is static because the server is started once for all tests.
	 */
	private static final IndexLayer INDEX_LAYER = new IndexLayer();

	private static GreenMail mail;

	private static XrayStandIn xray;

	private static TestServer server;

	@BeforeAll
	static void start(@TempDir Path directory) throws Exception {
		// A dynamic port keeps the SMTP server from clashing with ports already in use.
		mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		// false turns off deletion of rules on Xray; the project file members start with a comma
		// because they follow the file's content, and the trailing strings are setting pairs.
		xray = SoftwareCompositionServiceTest.startXray(directory, INDEX_LAYER, false, """
				, "options": {"finding-exclusion-approval": {"approvalWorkflowForCompositionViolations": true}},
				 "permissions": {"users": {"bob": ["VIEW", "EXCLUDE_RED_FINDINGS", "APPROVE_VIOLATION_EXCLUSION"]}}""",
				"mail.smtp-host", "127.0.0.1", "mail.smtp-port", String.valueOf(mail.getSmtp().getPort()));
		// startXray stores its server in startedServer, which the shared call helpers use.
		server = SoftwareCompositionServiceTest.startedServer;
		GlobalStorageSystem globalStorage = INDEX_LAYER.openGlobalStorageSystem();
		// bob's mail address is where the rejection mail is expected.
		globalStorage.openGlobalIndex(UserIndex.class).setUser(new User("bob", "Bob", "", "bob@example.org", "Built-in"),
				INDEX_LAYER.getMessageBroker());
		globalStorage.openGlobalIndex(AccessKeyIndex.class).setAccessKey("bob", "bob-key");
	}

	@AfterAll
	static void stop() throws Exception {
		server.server().stopServer();
		xray.close();
		mail.stop();
	}

	/**
	 * A requested rule is pending and not on Xray; its creator may not approve it; once approved it is created on Xray.
	 * A rule on Xray is not deleted while the connector does not allow it.
	 */
	@Test
	void pendingRuleReachesXrayOnceApproved() throws Exception {
		// XRAY-2 affects org.lib:json:2.0, which is in both app builds.
		String ruleId = requestRule("XRAY-2", "Not used at runtime");
		// A pending rule is not sent to Xray.
		assertTrue(xray.getIgnoreRules().isEmpty());
		assertEquals(ruleId, get("violations/ignored/pending").get(0).path("rule").path("id").asText());
		// A pending rule already hides its violation unless include-pending-ignored is set.
		assertEquals(List.of("XRAY-3|org.lib:log:1.1"), get("violations").get(0).path("violations").findValuesAsText("id"));
		assertEquals(List.of("XRAY-2|org.lib:json:2.0", "XRAY-3|org.lib:log:1.1"),
				get("violations?include-pending-ignored=true").get(0).path("violations").findValuesAsText("id"));
		// bob has the approval permission, yet approving his own rule answers 400.
		assertEquals(400, call("POST", "ignore-rules/" + ruleId + "/approve?comment=ok", null, "bob", "bob-key")
				.statusCode());

		JsonNode pushed = approve(ruleId);
		// Approval answers with the Xray id of the rule it created there.
		assertEquals(xray.getIgnoreRules().keySet().iterator().next(), pushed.path("xrayIdOfCreatedRule").asText());
		assertEquals("APPROVAL", get("ignore-rules/" + ruleId).path("approvalState").path("state").asText());
		// With rule deletion off, deleting the approved rule answers 400 and the rule stays on
		// Xray.
		assertEquals(400, call("DELETE", "ignore-rules/" + ruleId, null).statusCode());
		assertEquals(1, xray.getIgnoreRules().size());
	}

	/** A rejected rule is mailed to its creator with the comment and never reaches Xray. */
	@Test
	void rejectionIsMailedToCreator() throws Exception {
		String ruleId = requestRule("XRAY-1", "Old version only");
		// The encoded comment Still%20shipped arrives decoded in the mail body.
		assertEquals(204, call("POST", "ignore-rules/" + ruleId + "/reject?comment=Still%20shipped", null).statusCode());

		// Mail is sent asynchronously, so the test waits up to 10 seconds for one message.
		assertTrue(mail.waitForIncomingEmail(10_000, 1));
		assertEquals("bob@example.org", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("Still shipped"));
		assertEquals("REJECTION", get("ignore-rules/" + ruleId).path("approvalState").path("state").asText());
		assertTrue(xray.getIgnoreRules().values().stream().noneMatch(rule -> rule.toString().contains("XRAY-1")));
	}

	/** A rule that does not exist is neither approved nor rejected. */
	@Test
	void unknownRuleIsNotFound() throws Exception {
		assertEquals(404, call("POST", "ignore-rules/unknown/approve?comment=ok", null).statusCode());
		assertEquals(404, call("POST", "ignore-rules/unknown/reject?comment=no", null).statusCode());
	}

	/** Requests a rule of the vulnerability as {@code bob} and returns its id. */
	private static String requestRule(String vulnerability, String notes) throws Exception {
		// The request answers [] even though the rule is only pending; the rule is then found by
		// its notes, so each test uses different notes.
		assertEquals("[]", call("POST", "violations/ignore", """
				{"notes": "%s", "vulnerabilities": ["%s"], "tsAccountIdentifier": "xray"}""".formatted(notes,
				vulnerability), "bob", "bob-key").body());
		for (JsonNode rule : get("ignore-rules")) {
			if (rule.path("notes").asText().equals(notes)) {
				assertEquals("PENDING_EXCLUSION", rule.path("approvalState").path("state").asText());
				return rule.path("id").asText();
			}
		}
		throw new AssertionError("No rule " + notes);
	}

	private static JsonNode approve(String ruleId) throws Exception {
		// Approves as administrator, which is not the creator.
		HttpResponse<String> response = call("POST", "ignore-rules/" + ruleId + "/approve?comment=Agreed", null);
		assertEquals(200, response.statusCode(), response.body());
		return JsonUtils.getObjectMapper().readTree(response.body());
	}
}
