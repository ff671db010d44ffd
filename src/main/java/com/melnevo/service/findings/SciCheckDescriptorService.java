package com.melnevo.service.findings;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.findings.SciCheckId;
import com.melnevo.core.findings.SciFindingsDescriptionOverrideCache;
import com.melnevo.core.findings.SciFormatException;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectorVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;
import com.melnevo.service.admin.sap.SciCheckDescriptorUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.logging.UncriticalStatusCodes;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.cache.SynchronizedCacheAccess;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.filesystem.CanonicalFile;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.system.SystemProperties;

/**
 * A web service that proxies to a SAP ATC system to retrieve the descriptions of SAP Code Inspector checks
 */
@Path("api/sci-check-descriptor")
public class SciCheckDescriptorService extends ApiBase {

	/** The logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@link #fetchDescriptionForUseInFindingsDetailView} parameter name */
	public static final String CHECK_ID_PARAMETER = "check-id";

	/** {@link #fetchDescriptionForUseInFindingsDetailView} parameter name */
	public static final String FINDING_MESSAGE_PARAMETER = "finding-message";

	/**
	 * Path (in the SAP system) of the documentation endpoint of the Connector for SAP, relative to the SAP system's
	 * base URL.
	 */
	public static final String SAP_SYSTEM_DESCRIPTIONS_REQUEST_PATH =
			"/melnevo/api/atc/documentation/check-name/{name}/message-code/{code}";

	/** Unlike other checks, the check name alone already suffices to retrieve the documentation for some SCI checks */
	private static final String CHECK_NAME_ONLY_DOCUMENTATION_MESSAGE_CODE = "NONE";

	/** Error marker for {@link WebApplicationException}s when no SAP system connection is activated */
	public static final String NO_SAP_CONNECTION_ERROR_MARKER = "NO_SAP_CONNECTION";

	/** Error marker for {@link WebApplicationException}s when no SAP message is available for the check's findings */
	public static final String SELF_EXPLANATORY_MESSAGES_ONLY_ERROR_MARKER = "SELF_EXPLANATORY_MESSAGES_ONLY";

	/**
	 * Error marker for {@link WebApplicationException}s when the Melnevo Connector for SAP is too old to serve SCI
	 * check documentation.
	 */
	public static final String SAP_CONNECTOR_TOO_OLD_ERROR_MARKER = "SAP_CONNECTOR_TOO_OLD";

	/**
	 * JVM property listing internal SAP systems that should be accessed with certificate verification disabled, e.g.
	 * {@code -Dcom.melnevo.sap-systems-to-perform-insecure-descriptions-fetch=id-dev,id-qa}. By default, SCI check
	 * descriptions are fetched from SAP systems with full certificate verification.
	 */
	public static final String SAP_SYSTEMS_TO_PERFORM_INSECURE_FETCH =
			"com.melnevo.sap-systems-to-perform-insecure-descriptions-fetch";

	/**
	 * Pattern to identify links to SAP systems in check documentations and replace the SAP system internal host name
	 * (which is probably not reachable for the browser) from the string
	 */
	private static final Pattern SAP_INTERNAL_DOCUMENTATION_LINK_PATTERN =
			Pattern.compile("href=\"(http(s)?://)?[^/\"]+(/sap[^\"]*)\"");

	/** Read timeout for requests to the SAP system */
	private static final Duration SAP_SYSTEM_READ_TIMEOUT = Duration.ofSeconds(30);

	/**
	 * Re-used API clients, one per SAP system connection and certificate validation mode. The client stores the HTTP
	 * connection pool and the certificate validation mode.
	 */
	private static final ConcurrentMap<DocumentationApiKey, ISapAtcDocumentationApi> DOCUMENTATION_APIS =
			new ConcurrentHashMap<>();

	/** Fetches the documentation of an SCI check from an activated SAP system connection for use in Findings View */
	@POST
	@Path("{project}")
	@Operation(summary = "Retrieves the documentation of an SAP Code Inspector check to be shown as check descriptions in the findings detail view.", description = "Retrieves the documentation of an SAP Code Inspector check to be shown as check descriptions in " + "the findings detail view.", tags = {
			"SAP", "System" }, responses = {
			@ApiResponse(responseCode = "412", description = "No activated SAP ABAP system connection, or its Melnevo Connector for SAP is too old to serve check documentation."),
			@ApiResponse(responseCode = "404", description = "The SAP system has no documentation for the check.") })
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@UncriticalStatusCodes({ @UncriticalStatusCode(Response.Status.PRECONDITION_FAILED),
			@UncriticalStatusCode(Response.Status.NOT_FOUND) })
	public String fetchDescriptionForUseInFindingsDetailView(
			@PathParam("project") String project, @Parameter(
			description = "The ID of the SAP Code " + "Inspector " + "check") @FormParam(CHECK_ID_PARAMETER) String sciCheck, @Parameter(
			description = "Finding message produced by the Sap Code Inspector (SCI) check") @FormParam(FINDING_MESSAGE_PARAMETER) String findingMessage) throws StorageException {

		// Among several activated connections, the one with the most recent ABAP version is used.
		String sapConnectionConfigId = SciCheckDescriptorUtils
				.getSapConnectionWithMostRecentAbapVersion(project, getIndexLayer()).orElse(null);
		if (sapConnectionConfigId == null) {
			throw noSapConnectionException();
		}
		return downloadDescription(sciCheck, sapConnectionConfigId, findingMessage);
	}

	/** Fetches the documentation of an SCI check from an activated SAP system connection for use in Checks Browser */
	@POST
	@Operation(summary = "Retrieves the documentation of an SAP Code Inspector check to be shown as check descriptions in the Checks Browser.", description = "Retrieves the documentation of an SAP Code Inspector check to be shown as check descriptions in " + "the Checks Browser.", tags = {
			"SAP", "System" }, responses = {
			@ApiResponse(responseCode = "412", description = "No activated SAP ABAP system connection, or its Melnevo Connector for SAP is too old to serve check documentation."),
			@ApiResponse(responseCode = "404", description = "The SAP system has no documentation for the check.") })
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@UncriticalStatusCodes({ @UncriticalStatusCode(Response.Status.PRECONDITION_FAILED),
			@UncriticalStatusCode(Response.Status.NOT_FOUND) })
	public String fetchDescriptionForUseInChecksBrowser(
			@Parameter(description = "The ID of an SAP Code Inspector check") @FormParam(CHECK_ID_PARAMETER) String sciCheck)
			throws StorageException {
		SapVersionIndex sapVersionIndex = openGlobalIndex(SapVersionIndex.class);
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		String sapConnectionConfigId = SciCheckDescriptorUtils
				.getSapConnectionWithMostRecentAbapVersion(sapVersionIndex, serverOptionIndex)
				.orElse(null);
		if (sapConnectionConfigId == null) {
			throw noSapConnectionException();
		}
		// With no finding message there is no self-explanatory fallback, so missing documentation
		// always ends in an exception.
		return downloadDescription(sciCheck, sapConnectionConfigId, "");
	}

	/** Returns a 412 exception indicating that no SAP system connection is activated */
	private static WebApplicationException noSapConnectionException() {
		return new WebApplicationException(
				Response.status(Response.Status.PRECONDITION_FAILED).entity(NO_SAP_CONNECTION_ERROR_MARKER)
						.type(MediaType.TEXT_PLAIN).build());
	}

	/**
	 * Tries to download the check description from the SAP system. If the documentation is found, it is saved to a
	 * file. If the <class>ConnectionDetails</class> were not found by the <code>sapSystemId</code>, a
	 * <code>BadRequestException</code> is thrown. If the check's HTML docu was not found in the SAP system, this method
	 * remembers that in the cache and returns a self-explanatory message. If none exists, an error will be thrown.
	 */
	private String downloadDescription(String sciCheck, String sapSystemId, String selfExplanatoryDescription)
			throws StorageException {
		Optional<ConnectionDetails> connectionDetails = getConnectionDetails(sapSystemId);
		if (connectionDetails.isEmpty()) {
			throw new BadRequestException("No SAP ABAP system connection found with ID " + sapSystemId);
		}
		// The version check comes before the cache lookup, so with an old connector the remembered
		// state of the check is never consulted and a fallback or the too-old error is returned.
		if (determineConnectorVersion(sapSystemId).isOlderThan(
				SapConnectorVersion.FIRST_CONNECTOR_RELEASE_WITH_DOCUMENTATION_ENDPOINT)) {
			return handleConnectorWithoutDocumentationEndpoint(sciCheck, selfExplanatoryDescription);
		}
		SynchronizedCacheAccess<SciFindingsDescriptionOverrideCache> cacheAccess = getSciDescriptionCacheAccess();
		// A check remembered as undocumented for this SAP system is answered without contacting
		// the SAP system again; the entry stays until deleteDescriptions removes it.
		if (cacheAccess.getOrUpdate(cache -> cache.hasNoDescription(sapSystemId, sciCheck))) {
			return handleMissingDocumentation(sciCheck, sapSystemId, selfExplanatoryDescription);
		}

		// Checks without a message code are requested by their check name only
		SciCheckId checkId = SciCheckId.from(sciCheck);
		String messageCode = checkId.messageCode();
		// An empty message code is sent as NONE, because the endpoint path needs a value in that
		// segment.
		if (messageCode.isEmpty()) {
			messageCode = CHECK_NAME_ONLY_DOCUMENTATION_MESSAGE_CODE;
		}
		String documentation;
		try {
			documentation = requestDocumentation(sapSystemId, connectionDetails.get(), checkId.checkName(), messageCode);
		} catch (NotFoundException e) {
			// Other failures, such as timeouts or bad requests, propagate without being cached, so
			// they are retried on the next request.
			return rememberMissingDocumentation(sciCheck, sapSystemId, selfExplanatoryDescription, cacheAccess);
		}
		// An empty body is treated the same as a 404 and also cached as missing.
		if (StringUtils.isEmpty(documentation)) {
			return rememberMissingDocumentation(sciCheck, sapSystemId, selfExplanatoryDescription, cacheAccess);
		}
		// The HTML wrapper is stripped before host names are rewritten and before the result is
		// saved, so the file and the response hold the same fragment.
		documentation = unwrapHtmlDocument(documentation);
		documentation = replaceSapSystemInternalHostNames(documentation, connectionDetails.get().systemHostAddress());
		// Failing to save the file is logged but does not fail the request; the fetched
		// documentation is still returned.
		try {
			saveCheckDescriptionToFile(documentation, sciCheck, sapSystemId);
		} catch (SciFormatException | StorageException | IOException e) {
			LOGGER.error("Could not save SCI check documentation for check {}", sciCheck, e);
		}
		return documentation;
	}

	/**
	 * A system with no recorded version falls back to the default version, whose connector version
	 * then decides whether the documentation endpoint is used.
	 */
	private SapConnectorVersion determineConnectorVersion(String sapSystemId) throws StorageException {
		SapVersion sapVersion = openGlobalIndex(SapVersionIndex.class).getVersionsByConnectionId()
				.getOrDefault(sapSystemId, SapVersion.getDefaultVersion());
		return new SapConnectorVersion(sapVersion.getConnectorVersion());
	}

	/**
	 * Returns a fallback if a Connector for SAP does not offer the documentation endpoint. Throws an exception if no
	 * fallback exists.
	 */
	private static String handleConnectorWithoutDocumentationEndpoint(
			String sciCheck, String selfExplanatoryDescription) {
		// The fallback is only used when the check is known to produce self-explanatory messages
		// and a finding message was actually supplied; the Checks Browser passes an empty one, so
		// it always gets the too-old error here.
		if (SciCheckDescriptorUtils.checkOffersSelfExplanatoryMessages(sciCheck) &&
				!StringUtils.isEmpty(selfExplanatoryDescription)) {
			return selfExplanatoryDescription;
		}
		throw sapConnectorTooOldException();
	}

	/** Returns a 412 exception indicating the Melnevo Connector for SAP is too old to serve SCI check documentation */
	private static WebApplicationException sapConnectorTooOldException() {
		return new WebApplicationException(
				Response.status(Response.Status.PRECONDITION_FAILED).entity(SAP_CONNECTOR_TOO_OLD_ERROR_MARKER)
						.type(MediaType.TEXT_PLAIN).build());
	}

	/**
	 * Saves the information that a check doesn't have a description to the cache to prevent repeated SAP system calls.
	 */
	private static String rememberMissingDocumentation(
			String sciCheck, String sapSystemId, String selfExplanatoryDescription,
			SynchronizedCacheAccess<SciFindingsDescriptionOverrideCache> cacheAccess) throws StorageException {
		cacheAccess.getOrUpdate(cache -> {
			cache.markAsWithoutDescription(sapSystemId, sciCheck);
			return null;
		});
		return handleMissingDocumentation(sciCheck, sapSystemId, selfExplanatoryDescription);
	}

	/**
	 * Returns a self-explanatory message (if one exists) or throws an exception indicating that no detailed check
	 * description exists
	 */
	private static String handleMissingDocumentation(
			String sciCheck, String sapSystemId, String selfExplanatoryDescription) {
		// Checks with self-explanatory messages never give a plain 404: they either return the
		// finding message or a 404 with the SELF_EXPLANATORY_MESSAGES_ONLY marker, so a client can
		// tell these cases apart.
		if (SciCheckDescriptorUtils.checkOffersSelfExplanatoryMessages(sciCheck)) {
			if (StringUtils.isEmpty(selfExplanatoryDescription)) {
				throw selfExplanatoryMessagesOnlyException();
			}
			return selfExplanatoryDescription;
		}
		throw new NotFoundException(
				"No detailed check description found on SAP system. SAP system configuration: " + sapSystemId);
	}

	/**
	 * Returns a 404 exception indicating that a check provides self-explanatory messages and therefore does not offer
	 * any multi-line documentation in the SAP system
	 */
	private static WebApplicationException selfExplanatoryMessagesOnlyException() {
		return new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
				.entity(SELF_EXPLANATORY_MESSAGES_ONLY_ERROR_MARKER).type(MediaType.TEXT_PLAIN).build());
	}

	/**
	 * The SAP system delivers SCI check descriptions wrapped in an HTML document, which is stripped of its
	 * <code>html</code> element. If the document end was not found in the documentation string, it is returned as is.
	 */
	private static String unwrapHtmlDocument(String documentation) {
		// Only documents ending with the body and html closing tags are unwrapped; otherwise only
		// the outer html tags would be removed, leaving the body in place.
		if (!documentation.contains("</body></html>")) {
			return documentation;
		}
		return StringUtils.stripSuffix(StringUtils.stripPrefix(documentation, "<html>"), "</html>");
	}

	/**
	 * Replaces the SAP system's internal host name in any links to SAP system documentation by the host address of the
	 * SAP system connection.
	 */
	private static String replaceSapSystemInternalHostNames(String documentation, String hostAddress) {
		return SAP_INTERNAL_DOCUMENTATION_LINK_PATTERN
				.matcher(documentation)
				.replaceAll(match -> "href=\"https://" + hostAddress + match.group(3) + "\"");
	}

	private void saveCheckDescriptionToFile(String documentation, String sciCheck, String sapSystemId)
			throws StorageException, IOException, SciFormatException {
		ServerOptionIndex index = openGlobalIndex(ServerOptionIndex.class);
		CanonicalFile checkDescriptionsFolder = SciCheckDescriptorUtils.buildCheckDescriptionsLocation(sapSystemId, index);

		FileSystemUtils.ensureDirectoryExists(checkDescriptionsFolder.toPath());
		String htmlFile = SciCheckId.deriveFileNameFromCheckId(sciCheck);
		java.nio.file.Path htmlFilePath = checkDescriptionsFolder.toPath().resolve(htmlFile);

		FileSystemUtils.writeFileUTF8(htmlFilePath, documentation);
	}

	/**
	 * Whether certificate verification should be disabled for the given SAP system, based on the
	 * {@link #SAP_SYSTEMS_TO_PERFORM_INSECURE_FETCH} JVM property.
	 */
	private static boolean shouldFetchInsecure(String sapSystemId) {
		Optional<String> sapSystemIds = Optional.ofNullable(
				SystemProperties.get(SAP_SYSTEMS_TO_PERFORM_INSECURE_FETCH));
		// The property is split on commas without trimming, so "id-dev, id-qa" would not match
		// "id-qa". An unset property means verification stays enabled.
		return sapSystemIds.map(systemIds -> Set.of(systemIds.split(",")).contains(sapSystemId)).orElse(false);
	}

	/**
	 * Retrieves the <class>ConnectionDetails</class> that belong to an activated
	 * <code>sapConnectionConfigId</code>.
	 */
	private Optional<ConnectionDetails> getConnectionDetails(String sapConnectionConfigId) throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		for (Map.Entry<String, IOption> entry : ServerOptionRegistry.getServerMultiOptionAll("sap.abap.system",
				serverOptionIndex).entrySet()) {
			// Only the selector part of the option key is compared with the ID; the first matching
			// entry wins.
			String configIdFromSettings = OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond();
			if (sapConnectionConfigId.equals(configIdFromSettings)) {
				AbapSystemDescription abapSystemDescription = (AbapSystemDescription) entry.getValue();
				return Optional.of(new ConnectionDetails(abapSystemDescription.determineSystemHostAddress(),
						abapSystemDescription.jcoUser, abapSystemDescription.jcoPasswd));
			}
		}
		return Optional.empty();
	}

	/**
	 * Requests the description of a SCI check from an SAP system through the documentation endpoint of the Connector
	 * for SAP.
	 */
	private static String requestDocumentation(
			String sapSystemId, ConnectionDetails sapConnectionConfig, String checkName, String messageCode) {
		// Spaces are removed from the message code before it is used both for the request and for
		// the logged URL, so both show the same code.
		String requestedMessageCode = messageCode.replace(" ", "");
		try {
			return fetchDocumentation(sapSystemId, sapConnectionConfig, checkName, requestedMessageCode);
		} catch (ServiceCallException e) {
			throw convertToUserVisibleException(sapSystemId, sapConnectionConfig, checkName,
					buildRequestUrl(sapConnectionConfig, checkName, requestedMessageCode), e);
		} catch (IllegalArgumentException e) {
			LOGGER.error("Cannot build a REST client for SAP ABAP system connection {} with host name '{}'", sapSystemId,
					sapConnectionConfig.systemHostAddress(), e);
			throw new WebApplicationException(buildUnusableHostError(sapSystemId, sapConnectionConfig), e,
					Response.Status.INTERNAL_SERVER_ERROR);
		} catch (IOException e) {
			LOGGER.error("Could not read documentation of ATC check {} from {}", checkName,
					sapConnectionConfig.baseUrl(), e);
			throw new WebApplicationException("Retrieval of check descriptions through SAP ABAP system connection "
					+ sapSystemId + " failed. The response of the SAP system could not be read.", e,
					Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/** Calls the documentation endpoint and returns the response body, or an empty string if the body was empty. */
	private static String fetchDocumentation(String sapSystemId, ConnectionDetails sapConnectionConfig,
			String checkName, String messageCode) throws ServiceCallException, IOException {
		ISapAtcDocumentationApi documentationApi = getDocumentationApi(sapSystemId, sapConnectionConfig);
		// The try-with-resources closes the response body so its connection is returned to the
		// pool; an absent body is reported as an empty string.
		try (ResponseBody responseBody = Retrofit.executeServiceCall(
						documentationApi.getDocumentation(checkName, messageCode))
				.orElse(null)) {
			if (responseBody == null) {
				return "";
			}
			return responseBody.string();
		}
	}

	/** Builds the URL of the documentation endpoint of the Connector for SAP, for use in log messages. */
	private static String buildRequestUrl(
			ConnectionDetails sapConnectionConfig, String checkName, String messageCode) {
		return sapConnectionConfig.baseUrl() +
				SAP_SYSTEM_DESCRIPTIONS_REQUEST_PATH
						.replace("{name}", checkName)
						.replace("{code}", messageCode);
	}

	/** Returns the {@link ISapAtcDocumentationApi} that is reused for the given connection and certificate mode. */
	private static ISapAtcDocumentationApi getDocumentationApi(
			String sapSystemId, ConnectionDetails sapConnectionConfig) {
		// Part of the key, so toggling the JVM property for a system yields a separate client
		// rather than reusing one built with the other certificate mode.
		DocumentationApiKey key = new DocumentationApiKey(sapConnectionConfig, shouldFetchInsecure(sapSystemId));
		// computeIfAbsent builds at most one client per key even under concurrent requests, so the
		// connection pool is shared. Entries are never removed, so every distinct key seen stays
		// cached for the life of the JVM.
		return DOCUMENTATION_APIS.computeIfAbsent(key, SciCheckDescriptorService::buildDocumentationApi);
	}

	/** Builds a new client for the given connection and certificate mode. */
	private static ISapAtcDocumentationApi buildDocumentationApi(DocumentationApiKey key) {
		ConnectionDetails sapConnectionConfig = key.connectionDetails();
		Retrofit.Builder clientBuilder = Retrofit.builder(sapConnectionConfig.baseUrl())
				.withBasicAuthentication(sapConnectionConfig.username(), sapConnectionConfig.password(),
						StandardCharsets.UTF_8)
				.withReadTimeout(SAP_SYSTEM_READ_TIMEOUT)
				.withRetryPolicy(null);
		if (key.certificateValidationDisabled()) {
			clientBuilder.withDisabledCertificateValidation();
		}
		return clientBuilder.create(ISapAtcDocumentationApi.class);
	}

	private static String buildUnusableHostError(String sapSystemId, ConnectionDetails sapConnectionConfig) {
		return "Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId
				+ " failed. The host name of that connection ('" + sapConnectionConfig.systemHostAddress()
				+ "') is not a valid address for HTTPS requests.";
	}

	/**
	 * Converts a {@link ServiceCallException} to a user-visible {@link WebApplicationException} and logs the error.
	 */
	private static WebApplicationException convertToUserVisibleException(
			String sapSystemId, ConnectionDetails sapConnectionConfig, String checkName, String requestUrl,
			ServiceCallException e) {
		// A status code of 0 means no HTTP response arrived. Otherwise handleFailedResponse always
		// throws, so the cause-based mapping below is only reached for connection-level failures.
		if (e.getStatusCode() != 0) {
			handleFailedResponse(sapSystemId, checkName, requestUrl, e.getStatusCode(), e.getResponseBody(),
					e.getStatusMessage());
		}
		Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
		Throwable cause = e.getCause();
		String userVisibleError;
		if (cause instanceof SSLHandshakeException) {
			userVisibleError = "Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId
					+ " failed. This is due to SSL certificate issues. See "
					+ "[documentation](./documentation/tutorial/sap-integration/#check-descriptions-for-sap-atc-checks) on "
					+ "how to properly set-up Melnevo.";
		} else if (cause instanceof SocketTimeoutException) {
			userVisibleError = "Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId
					+ " timed out. The SAP system did not respond in time.";
			status = Response.Status.GATEWAY_TIMEOUT;
		} else if (cause instanceof UnknownHostException) {
			userVisibleError = buildUnresolvableHostError(sapSystemId, sapConnectionConfig);
		} else {
			userVisibleError = "Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId
					+ " failed. Could not connect to SAP system.";
		}
		LOGGER.error("Error while fetching documentation for ATC check {} from {}", checkName, requestUrl, e);
		return new WebApplicationException(userVisibleError, e, status);
	}

	private static String buildUnresolvableHostError(String sapSystemId, ConnectionDetails sapConnectionConfig) {
		return "Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId
				+ " failed. The Melnevo server could not resolve the host name `"
				+ sapConnectionConfig.systemHostAddress()
				+ "`, which is taken from the RFC parameters of that connection. Check descriptions are "
				+ "fetched over HTTPS and therefore do not use the SAP Router, so the HTTPS endpoint of the SAP system "
				+ "needs to be reachable from the Melnevo server. See " + "[documentation](./documentation/tutorial/sap-integration/#check-descriptions-for-sap-atc-checks).";
	}

	/**
	 * Converts a non-2xx HTTP response of the Connector for SAP to a user-visible {@link WebApplicationException}. A
	 * 404 is not logged for checks with self-explanatory messages.
	 */
	private static void handleFailedResponse(
			String sapSystemId, String checkName, String requestUrl, int statusCode, String responseBody,
			String reasonPhrase) {
		String detailedError = "HTTP " + statusCode + ". Request to " + requestUrl + " failed. \nReason Phrase: "
				+ reasonPhrase + "\nResponse body:" + responseBody;
		switch (statusCode) {
			case 400:
				LOGGER.error(detailedError);
				throw new BadRequestException(
						"Retrieval of check descriptions through SAP system configuration " + sapSystemId
								+ " failed. Additional information or authorization might be needed.");
			case 404:
				// Checks with self-explanatory messages often have no documentation, so their 404
				// is expected and not logged as an error.
				if (!SciCheckDescriptorUtils.checkOffersSelfExplanatoryMessages(checkName)) {
					LOGGER.error(detailedError);
				}
				throw new NotFoundException(
						"No detailed check description found on SAP system. SAP system configuration: " +
								sapSystemId);
			// Other status codes are passed through to the caller unchanged.
			default:
				LOGGER.error(detailedError);
				throw new WebApplicationException("Retrieval of check descriptions through SAP system configuration "
						+ sapSystemId + " failed.", Response.status(statusCode).build());
		}
	}

	/**
	 * Deletes the cache entries and HTML files for the given checkIds of a specific SAP system configuration via the
	 * cache access and file system respectively
	 */
	@DELETE
	@Path("{sapSystemId}/checks/{checkIds}")
	@Operation(summary = "Deletes cached descriptions of SAP Code Inspector checks", description = "Deletes the cached description files and cached entries of specified SCI checks of a SAP system. " + "The correct check IDs are found in the check-mappings.tsv. This operation removes"
			+ " both the HTML files from disk and the corresponding cache entries.", tags = { "SAP",
			"System" })
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	public void deleteDescriptions(
			@PathParam("sapSystemId") String sapSystemId,
			@Parameter(description = "Comma-separated list of SCI check IDs to delete") @PathParam("checkIds") String checkIds)
			throws StorageException {

		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		CanonicalFile checkDescriptionsFolder = SciCheckDescriptorUtils.buildCheckDescriptionsLocation(sapSystemId,
				serverOptionIndex);
		// The check IDs are trimmed, so "a, b" works. Duplicates collapse into one entry, and an
		// empty segment becomes an empty ID.
		Set<String> trimmedCheckIds = Arrays.stream(checkIds.split(",")).map(String::trim).collect(Collectors.toSet());

		// Delete HTML files from disk
		for (String checkId : trimmedCheckIds) {
			// Each file is deleted separately, so one bad ID does not stop the others. The cache
			// is updated afterwards even if some deletions failed.
			try {
				String htmlFile = SciCheckId.deriveFileNameFromCheckId(checkId);
				java.nio.file.Path htmlFilePath = checkDescriptionsFolder.toPath().resolve(htmlFile);
				Files.deleteIfExists(htmlFilePath);
			} catch (SciFormatException | IOException e) {
				LOGGER.error("Could not delete SCI check documentation file for check {} in SAP system {}", checkId,
						sapSystemId, e);
			}
		}

		// Update cache entries
		getSciDescriptionCacheAccess().getOrUpdate(cache -> cache.removeCachedDescriptions(
				sapSystemId, trimmedCheckIds));
	}

	private SynchronizedCacheAccess<SciFindingsDescriptionOverrideCache> getSciDescriptionCacheAccess() {
		// Uses the global cache, so the missing-description marks are shared by all projects,
		// keyed by the SAP system ID.
		return getIndexLayer().getStorageCacheProvider().getCacheProvider("__global__")
				.getCacheAccess(SciFindingsDescriptionOverrideCache.class);
	}

	/** API key for re-using {@link ISapAtcDocumentationApi} clients across connections and certificate settings */
	private record DocumentationApiKey(
			ConnectionDetails connectionDetails, boolean certificateValidationDisabled) {
	}

	/**
	 * Also part of the client cache key, so a changed host address, user or password produces a
	 * new client instead of reusing one built with stale credentials.
	 */
	private record ConnectionDetails(String systemHostAddress, String username, String password) {

		String baseUrl() {
			return "https://" + systemHostAddress;
		}
	}
}
