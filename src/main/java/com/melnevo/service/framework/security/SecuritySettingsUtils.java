package com.melnevo.service.framework.security;

import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Helpers that pass per-response script allowances to the layer building the
 * Content-Security-Policy header, through a custom response header.
 */
public class SecuritySettingsUtils {

	 /** Defines header to allow script based on its content. */
	public static final String ALLOWED_SCRIPT_HASH_HEADER = "X-ALLOWED-CSP-SCRIPT-HASH";

	/**
     * Defines header to allow a single inline script by the hash of its code.
     *
     * @param builder A {@link jakarta.ws.rs.core.Response.ResponseBuilder}
     * @param allowedScriptCode The code of the inline script that should be allowed.
     * @throws NoSuchAlgorithmException
     */
    public static void allowScript(Response.ResponseBuilder builder, String allowedScriptCode) throws NoSuchAlgorithmException {
        builder.header(ALLOWED_SCRIPT_HASH_HEADER, generateCSPHash(allowedScriptCode));
    }

    /** Sets the allowed script header to 'unsafe-eval'. */
    public static void allowUnsafeEval(Response.ResponseBuilder builder) {
        // The single-quoted keyword form is used as is, so it can sit among hash sources in a CSP
        // source list.
        builder.header(ALLOWED_SCRIPT_HASH_HEADER, "'unsafe-eval'");
    }

	private static String generateCSPHash(String input) throws NoSuchAlgorithmException {
		byte[] byteInput = input.getBytes(StandardCharsets.UTF_8);

		MessageDigest digestInstance = MessageDigest.getInstance("SHA-256");
		byte[] rawHashBytes = digestInstance.digest(byteInput);
		// A SHA-256 digest is 32 bytes, giving 44 Base64 characters, below the MIME encoder's
		// 76-character line limit, so no line break is inserted.
		String rawHash = Base64.getMimeEncoder().encodeToString(rawHashBytes);
		// The result has the CSP hash-source form, with quotes, for example 'sha256-' followed by
		// the 44 Base64 characters.
		return String.format("'sha256-%s'", rawHash);
	}
}
