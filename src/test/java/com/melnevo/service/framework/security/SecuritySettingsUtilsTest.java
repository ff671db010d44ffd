package com.melnevo.service.framework.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/** Tests the per-response script allowances of {@link SecuritySettingsUtils}. */
class SecuritySettingsUtilsTest {

	/** An inline script is allowed by the quoted CSP hash source of its code. */
	@Test
	void allowScriptSetsHashSourceOfCode() throws Exception {
		Response.ResponseBuilder builder = Response.ok();
		SecuritySettingsUtils.allowScript(builder, "doSomething();");
		// This is the Base64 SHA-256 of exactly "doSomething();" in quoted CSP form. Any change to
		// the script text changes it.
		assertEquals("'sha256-RFWPLDbv2BY+rCkDzsE+0fr8ylGr2R2faWMhq4lfEQc='",
				builder.build().getHeaderString(SecuritySettingsUtils.ALLOWED_SCRIPT_HASH_HEADER));
	}
}
