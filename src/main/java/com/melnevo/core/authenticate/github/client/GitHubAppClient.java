package com.melnevo.core.authenticate.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.dto.InstallationRepositories;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.rest.client.Retrofit;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

/**
 * Client of the GitHub REST API acting as a GitHub App: it signs JSON web tokens with the app's private key (PKCS#8
 * PEM) and creates the access tokens of the app's installations, which it keeps until shortly before they expire.
 */
public class GitHubAppClient {

	/** Number of entries asked for per page of a list. */
	private static final int PAGE_SIZE = 100;

	/** The installation tokens by GitHub server URL and installation id, kept for all clients of the server. */
	private static final Map<String, IGitHubAppApi.AccessToken> INSTALLATION_TOKENS = new ConcurrentHashMap<>();

	private final GitHubApplicationDescription description;

	private final IGitHubAppApi api;

	/** Constructor. */
	public GitHubAppClient(GitHubApplicationDescription description, Logger logger) {
		this.description = description;
		// No default authorization, as each call passes its own header: the app's JSON web token
		// or an installation token.
		api = Retrofit.builder(description.getApiUrl()).withInteractionLogger(logger).withNoAuthentication()
				.create(IGitHubAppApi.class);
	}

	/** Returns the URL of the app's GitHub server. */
	public String getApplicationDescriptionServerUrl() {
		return description.serverUrl;
	}

	/** Returns the ids of the app's installations. */
	public List<Long> listInstallationIds() throws ServiceCallException {
		List<Long> ids = new ArrayList<>();
		// Pages are counted from 1.
		for (int page = 1;; page++) {
			// A fresh app token is signed for every page.
			List<IGitHubAppApi.Installation> installations = api.listInstallations(createAppAuthorization(),
					PAGE_SIZE, page);
			installations.forEach(installation -> ids.add(installation.id()));
			// A short page is the last one. If the last page is full, one more request returns an
			// empty page and ends the loop.
			if (installations.size() < PAGE_SIZE) {
				return ids;
			}
		}
	}

	/** Returns the repositories the installation reaches, from all pages. */
	public InstallationRepositories getInstallationRepositories(long installationId) throws ServiceCallException {
		List<InstallationRepository> repositories = new ArrayList<>();
		for (int page = 1;; page++) {
			InstallationRepositories pageRepositories = api.listInstallationRepositories(
					"token " + getOrCreateInstallationToken(installationId), PAGE_SIZE, page);
			repositories.addAll(pageRepositories.getRepositories());
			// The empty-page check ends the loop even if fewer repositories than total_count ever
			// arrive, for example when the list shrinks between pages.
			if (repositories.size() >= pageRepositories.getTotalCount()
					|| pageRepositories.getRepositories().isEmpty()) {
				// The total is the number actually collected, which can differ from GitHub's count
				// if the list changed while paging.
				return new InstallationRepositories(repositories.size(), repositories);
			}
		}
	}

	/** Returns an access token of the installation, created anew if the kept one expires within a minute. */
	public String getOrCreateInstallationToken(Long installationId) throws ServiceCallException {
		// The cache is static and shared by all clients, and installation ids are per server, so
		// the server URL is part of the key.
		String key = description.serverUrl + "#" + installationId;
		IGitHubAppApi.AccessToken token = INSTALLATION_TOKENS.get(key);
		// Renewing a minute ahead means a returned token stays valid for at least a minute.
		if (token == null || Instant.parse(token.expiresAt()).isBefore(Instant.now().plus(Duration.ofMinutes(1)))) {
			token = api.createInstallationToken(createAppAuthorization(), installationId);
			// Concurrent callers may each create a token. The last one stored wins, and both stay
			// usable.
			INSTALLATION_TOKENS.put(key, token);
		}
		return token.token();
	}

	/** Creates the authorization header value with a JSON web token of the app, valid for nine minutes. */
	private String createAppAuthorization() throws ServiceCallException {
		Instant now = Instant.now();
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(description.appId)
				.issueTime(Date.from(now.minusSeconds(60))).expirationTime(Date.from(now.plusSeconds(540))).build();
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims);
		try {
			jwt.sign(new RSASSASigner(readPrivateKey(description.privateKey)));
		} catch (JOSEException | GeneralSecurityException | IllegalArgumentException e) {
			throw new ServiceCallException("The private key of the GitHub App " + description.appId
					+ " cannot sign: " + e.getMessage(), e);
		}
		// App calls use "Bearer" with the JSON web token. Installation calls use "token" with the
		// access token.
		return "Bearer " + jwt.serialize();
	}

	/** Reads an RSA private key in PKCS#8 PEM form. */
	private static PrivateKey readPrivateKey(String pem) throws GeneralSecurityException {
		// Drops the armor lines and all whitespace. Only a PKCS#8 body parses below, so a key in
		// "BEGIN RSA PRIVATE KEY" form fails with InvalidKeySpecException.
		String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
	}
}
