package com.melnevo.core.authenticate;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;

/** The rules of the claims verifier as the OpenID login sets them up, with and without a dry run. */
class JwtClaimsVerifierTest {

	/** Times and identities are checked with the clock skew tolerance; a dry run lets violations pass. */
	@Test
	void rulesRefuseViolationsUnlessDryRun() {
		// Times are relative to the real clock, because the verifier checks expiry against the
		// current time.
		long now = System.currentTimeMillis();
		// Expired 30 s ago passes, but 120 s ago fails. The test holds only while the default skew
		// tolerance is between these values.
		assertDoesNotThrow(() -> verifier(false).verify(claims(now - 30_000, "client", "alice")));
		assertEquals("Invalid JWT claims: expired at " + new Date(now - 120_000).toInstant(),
				assertThrows(BadJWTException.class, () -> verifier(false).verify(claims(now - 120_000, "client", "alice")))
						.getMessage());
		// Every violation is reported in one message, in this order.
		assertEquals("Invalid JWT claims: audience [other] does not contain client, no subject",
				assertThrows(BadJWTException.class, () -> verifier(false).verify(claims(now + 60_000, "other", null)))
						.getMessage());
		// In a dry run the same violations pass without an exception.
		assertDoesNotThrow(() -> verifier(true).verify(claims(now + 60_000, "other", null)));
	}

	private static JwtClaimsVerifier verifier(boolean dryRun) {
		return JwtClaimsVerifier.builder().clockSkew(JwtClaimsVerifier.DEFAULT_CLOCK_SKEW_TOLERANCE).dryRun(dryRun)
				.requireExpiration().notBeforeIfPresent().requireIssuedAt().requireAudience("client")
				.requireIssuer("https://issuer").requireSubject().build();
	}

	private static JWTClaimsSet claims(long expiration, String audience, String subject) {
		// Issue time is five minutes before expiry, so it is in the past for every case above.
		return new JWTClaimsSet.Builder().issuer("https://issuer").audience(audience).subject(subject)
				.issueTime(new Date(expiration - 300_000)).expirationTime(new Date(expiration)).build();
	}
}
