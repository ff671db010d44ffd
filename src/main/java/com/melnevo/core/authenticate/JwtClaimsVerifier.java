package com.melnevo.core.authenticate;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Checks the claims of a JSON Web Token (JWT) against the rules set up with its {@link #builder()}: times with a
 * tolerance for clock skew, audience, issuer and subject. In a dry run, violated rules are only logged and the token
 * passes; otherwise they are thrown.
 */
public class JwtClaimsVerifier {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The default tolerance for differences between the clocks of token issuer and this server. */
	public static final Duration DEFAULT_CLOCK_SKEW_TOLERANCE = Duration.ofSeconds(60);

	private final Duration clockSkew;

	private final boolean dryRun;

	private final boolean expirationRequired;

	private final boolean notBeforeChecked;

	private final boolean issuedAtRequired;

	private final @Nullable String audience;

	private final @Nullable String issuer;

	private final boolean subjectRequired;

	private JwtClaimsVerifier(Builder builder) {
		clockSkew = builder.clockSkew;
		dryRun = builder.dryRun;
		expirationRequired = builder.expirationRequired;
		notBeforeChecked = builder.notBeforeChecked;
		issuedAtRequired = builder.issuedAtRequired;
		audience = builder.audience;
		issuer = builder.issuer;
		subjectRequired = builder.subjectRequired;
	}

	/** Starts a verifier without rules and without clock skew tolerance. */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Checks the claims against the rules. A violation is thrown, or, in a dry run, logged.
	 *
	 * @throws BadJWTException naming every violated rule
	 */
	public void verify(JWTClaimsSet claims) throws BadJWTException {
		List<String> violations = new ArrayList<>();
		// The current time is read once, so all time checks in one call use the same instant.
		Instant now = Instant.now();
		Date expiration = claims.getExpirationTime();
		if (expirationRequired && expiration == null) {
			violations.add("no expiration time");
		} else if (expiration != null && !now.isBefore(expiration.toInstant().plus(clockSkew))) {
			violations.add("expired at " + expiration.toInstant());
		}
		Date notBefore = claims.getNotBeforeTime();
		// A not-before time is checked only if the rule is set and the claim is present. The token
		// is rejected while now is earlier than nbf minus the skew.
		if (notBeforeChecked && notBefore != null && now.isBefore(notBefore.toInstant().minus(clockSkew))) {
			violations.add("not valid before " + notBefore.toInstant());
		}
		// Only the presence of the issue time is required; its value is not compared with the
		// clock.
		if (issuedAtRequired && claims.getIssueTime() == null) {
			violations.add("no issue time");
		}
		// A missing audience claim counts as a violation whenever an audience is required.
		if (audience != null && (claims.getAudience() == null || !claims.getAudience().contains(audience))) {
			violations.add("audience " + claims.getAudience() + " does not contain " + audience);
		}
		// The issuer must match exactly, and a missing issuer never matches a required one.
		if (issuer != null && !issuer.equals(claims.getIssuer())) {
			violations.add("issuer " + claims.getIssuer() + " is not " + issuer);
		}
		if (subjectRequired && claims.getSubject() == null) {
			violations.add("no subject");
		}
		// All rules are checked before deciding, so the message names every violation, not just
		// the first.
		if (violations.isEmpty()) {
			return;
		}
		String message = "Invalid JWT claims: " + String.join(", ", violations);
		if (dryRun) {
			// In a dry run the token passes even with violations, so callers get no signal other
			// than this log line.
			LOGGER.warn("{} (dry run, the token is accepted)", message);
			return;
		}
		throw new BadJWTException(message);
	}

	/** Collects the rules of a {@link JwtClaimsVerifier}. */
	public static class Builder {

		/**
		 * The builder starts with zero skew, not DEFAULT_CLOCK_SKEW_TOLERANCE. Callers that want
		 * tolerance must set it.
		 */
		private Duration clockSkew = Duration.ZERO;

		private boolean dryRun;

		private boolean expirationRequired;

		private boolean notBeforeChecked;

		private boolean issuedAtRequired;

		private @Nullable String audience;

		private @Nullable String issuer;

		private boolean subjectRequired;

		private Builder() {
		}

		/** Tolerates the given clock difference in the time checks. */
		public Builder clockSkew(Duration clockSkew) {
			this.clockSkew = clockSkew;
			return this;
		}

		/** Sets whether violations are only logged (and the token passes) instead of thrown. */
		public Builder dryRun(boolean dryRun) {
			this.dryRun = dryRun;
			return this;
		}

		/** Requires an expiration time ({@code exp}) that has not passed. */
		public Builder requireExpiration() {
			expirationRequired = true;
			return this;
		}

		/** Requires that the not-before time ({@code nbf}), if there is one, has been reached. */
		public Builder notBeforeIfPresent() {
			notBeforeChecked = true;
			return this;
		}

		/** Requires an issue time ({@code iat}). */
		public Builder requireIssuedAt() {
			issuedAtRequired = true;
			return this;
		}

		/** Requires the audience ({@code aud}) to contain the given one. */
		public Builder requireAudience(String audience) {
			this.audience = audience;
			return this;
		}

		/** Requires the given issuer ({@code iss}). */
		public Builder requireIssuer(String issuer) {
			this.issuer = issuer;
			return this;
		}

		/** Requires a subject ({@code sub}). */
		public Builder requireSubject() {
			subjectRequired = true;
			return this;
		}

		/** Builds the verifier. */
		public JwtClaimsVerifier build() {
			return new JwtClaimsVerifier(this);
		}
	}
}
