/*
 * Starts a Log4j context whose only appender is GoogleCloudLog and points it at a
 * GoogleCloudStandIn server through system properties and a written credentials file. It then
 * checks the log entries that server records in two steps: a batch it waits for by polling, then a
 * batch it expects once the context has been stopped. The finally block stops the context and
 * clears both properties even when an assertion fails.
 */
package com.melnevo.logging.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.stubs.google.GoogleCloudStandIn;

/**
 * Tests the GoogleCloudLog appender of a Log4j configuration against the Google Cloud stand-in. The build sets the
 * environment the appender reads: CONTAINER_NAME, NAMESPACE, HOSTNAME and GOOGLE_APPLICATION_CREDENTIALS (the file this
 * test writes).
 */
class GoogleCloudLogAppenderTest {

	/**
	 * Sends every logger at INFO and above to the appender; the test expects the two messages
	 * logged first to arrive together in one batch, which fits maxBatchSize of 2.
	 */
	private static final String CONFIGURATION = """
			<Configuration>
				<Appenders><GoogleCloudLog name="google" maxBatchSize="2" minInterval="0" maxInterval="60000"/></Appenders>
				<Loggers><Root level="INFO"><AppenderRef ref="google"/></Root></Loggers>
			</Configuration>""";

	/**
	 * Two logged messages reach the logging API in one batch, with the resource read from the metadata server; a
	 * message logged last has been written when stopping the logging ends.
	 */
	@Test
	void sendsLoggedMessagesInOneBatch() throws Exception {
		String credentialsFile = System.getenv("GOOGLE_APPLICATION_CREDENTIALS");
		assertNotNull(credentialsFile, "GOOGLE_APPLICATION_CREDENTIALS must be set by the build");
		// These are the metadata entries the server answers with; the assertions below expect the
		// project id in the log name, the last segment of the zone path as the location, and the
		// cluster name as a label.
		Map<String, String> metadata = Map.of("project/project-id", "demo-project", "instance/zone",
				"projects/123/zones/europe-west3-a", "instance/attributes/cluster-name", "demo-cluster");
		LoggerContext context = new LoggerContext("google-cloud-log-test");
		try (GoogleCloudStandIn standIn = new GoogleCloudStandIn(metadata, "refresh-token")) {
			Files.createDirectories(Path.of(credentialsFile).getParent());
			// The token URI is the server's base URL followed by token, so a token request made
			// with these credentials also goes to that server.
			Files.writeString(Path.of(credentialsFile), """
					{"type": "authorized_user", "client_id": "client", "client_secret": "secret",
					 "refresh_token": "refresh-token", "token_uri": "%stoken"}""".formatted(standIn.getBaseUrl()));
			// Both URLs are set before the context starts the configuration below, which is where
			// the appender is built.
			System.setProperty("com.melnevo.google.logging-api-url", standIn.getBaseUrl());
			System.setProperty("com.melnevo.google.metadata-url", standIn.getBaseUrl() + "computeMetadata/v1/");
			context.start(new XmlConfiguration(context,
					new ConfigurationSource(new ByteArrayInputStream(CONFIGURATION.getBytes(StandardCharsets.UTF_8)))));
			Logger logger = context.getLogger("test");
			logger.info("first message");
			logger.error("second {}", "message");
			// Polls at most 100 times with 100 ms pauses, so the test waits about ten seconds for
			// the first batch before the check below fails.
			for (int i = 0; i < 100 && standIn.getReceivedBatches().isEmpty(); i++) {
				Thread.sleep(100);
			}

			assertFalse(standIn.getReceivedBatches().isEmpty(), "No entries:write request arrived");
			List<JsonNode> batch = standIn.getReceivedBatches().getFirst();
			assertEquals(2, batch.size());
			assertEquals("first message", batch.get(0).at("/jsonPayload/message").asText());
			// Cloud Logging severity numbers: INFO maps to 200 and ERROR to 500.
			assertEquals(200, batch.get(0).get("severity").asInt());
			assertEquals("second message", batch.get(1).at("/jsonPayload/message").asText());
			assertEquals(500, batch.get(1).get("severity").asInt());
			assertEquals("projects/demo-project/logs/melnevo-log", batch.get(0).get("logName").asText());
			assertEquals("europe-west3-a", batch.get(0).at("/resource/labels/location").asText());
			assertEquals("demo-cluster", batch.get(0).at("/resource/labels/cluster_name").asText());

			logger.info("last message");
			// Stopping the context is expected to send the entry still pending, which then lands
			// as the first entry of the last received batch.
			context.stop();
			assertEquals("last message", standIn.getReceivedBatches().getLast().getFirst().at("/jsonPayload/message")
					.asText());
		} finally {
			context.stop();
			System.clearProperty("com.melnevo.google.logging-api-url");
			System.clearProperty("com.melnevo.google.metadata-url");
		}
	}
}
