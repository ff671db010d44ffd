package com.melnevo.core.config;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Properties;

import org.conqat.engine.core.logging.ELogLevel;
import org.conqat.lib.commons.string.StringUtils;

/**
 * The configuration of the REST server, read from properties (e.g. the server's configuration file). Every key is
 * optional:
 * <ul>
 * <li>{@code server.port} (default 8080; 0 switches plain HTTP off), {@code server.bind-hostname} (default: all
 * interfaces), {@code server.url-prefix} (default: none);</li>
 * <li>{@code https.port} (default 0: no HTTPS), {@code https.keystore-path}, {@code https.keystore-password},
 * {@code https.certificate-alias};</li>
 * <li>{@code servicelog.level} (an {@link ELogLevel}, default WARN: only calls that logged warnings or errors),
 * {@code servicelog.include-users} (default true: else pseudonyms), {@code servicelog.include-ip} (default
 * false);</li>
 * <li>{@code cors.allowed-origins} (default: none), {@code cors.allowed-methods}, {@code cors.allowed-headers}
 * (comma-separated), {@code cors.allow-credentials} (default false).</li>
 * </ul>
 */
public class ServerConfiguration {

	private final int httpPort;
	private final String bindHostname;
	private final String urlPrefix;
	private final int httpsPort;
	private final String keyStorePath;
	private final String keyStorePassword;
	private final String certificateAlias;
	private final ELogLevel serviceLogLevel;
	private final boolean serviceLogIncludeUsers;
	private final boolean serviceLogIncludeIp;
	private final CorsConfiguration corsConfiguration;
	private final String instanceName;

	/** The user name of the administrator. */
	private final String adminUsername;

	/** Constructor; fails with an {@link IllegalArgumentException} for a malformed value. */
	public ServerConfiguration(Properties properties) {
		// The range is 0 to 65535, and 0 switches plain HTTP off. Anything else fails
		// construction.
		httpPort = readPort(properties, "server.port", 8080);
		// An empty value becomes null, which means binding to all interfaces.
		bindHostname = StringUtils.nullIfEmpty(properties.getProperty("server.bind-hostname"));
		urlPrefix = properties.getProperty("server.url-prefix", "");
		httpsPort = readPort(properties, "https.port", 0);
		keyStorePath = properties.getProperty("https.keystore-path");
		// With no password configured, the key store is opened with an empty password.
		keyStorePassword = properties.getProperty("https.keystore-password", "");
		// An empty alias becomes null, which means the key store's only certificate is used.
		certificateAlias = StringUtils.nullIfEmpty(properties.getProperty("https.certificate-alias"));
		// Upper-casing with Locale.ROOT lets "warn" match WARN on any default locale. An unknown
		// level name throws IllegalArgumentException.
		serviceLogLevel = ELogLevel.valueOf(properties.getProperty("servicelog.level", "WARN").toUpperCase(Locale.ROOT));
		// Only "true", ignoring case, gives true. Any other text, including a typo, silently gives
		// false, and then pseudonyms are logged.
		serviceLogIncludeUsers = Boolean.parseBoolean(properties.getProperty("servicelog.include-users", "true"));
		serviceLogIncludeIp = Boolean.parseBoolean(properties.getProperty("servicelog.include-ip", "false"));
		instanceName = properties.getProperty("server.instance-name", "default");
		// The name is trimmed. A value that is only spaces gives an empty user name.
		adminUsername = properties.getProperty("admin.username", "admin").trim();
		// By default the origin list is empty, so no other origin is allowed.
		corsConfiguration = new CorsConfiguration(
				properties.getProperty("cors.allowed-headers", "X-Requested-With,Content-Type,Accept,Origin,Authorization"),
				properties.getProperty("cors.allowed-origins", ""),
				properties.getProperty("cors.allowed-methods", "GET,POST,PUT,DELETE,HEAD,OPTIONS"),
				Boolean.parseBoolean(properties.getProperty("cors.allow-credentials", "false")));
	}

	private static int readPort(Properties properties, String key, int defaultPort) {
		String value = properties.getProperty(key);
		if (StringUtils.isEmpty(value)) {
			return defaultPort;
		}
		try {
			// Surrounding whitespace is ignored, so " 8443 " reads as 8443.
			int port = Integer.parseInt(value.trim());
			if (port >= 0 && port <= 65535) {
				return port;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		// This is reached for a non-number or an out-of-range value, such as "70000" or "-1".
		throw new IllegalArgumentException("Invalid port for " + key + ": " + value);
	}

	/** Returns the user name of the administrator. */
	public String getAdminUsername() {
		return adminUsername;
	}

	/** Returns the HTTP port; 0 means that the server does not serve plain HTTP. */
	public int getHttpPort() {
		return httpPort;
	}

	/** Returns the host name to bind to, or {@code null} to bind to all interfaces. */
	public String getBindHostname() {
		return bindHostname;
	}

	/** Returns the prefix of all URLs of the server (possibly empty). */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns whether the server also serves HTTPS. */
	public boolean isHttpsConfigured() {
		// HTTPS counts as configured from the port alone. Whether a key store path is given is
		// checked only when the key store is loaded.
		return httpsPort != 0;
	}

	/** Returns the HTTPS port; 0 if HTTPS is not configured. */
	public int getHttpsPort() {
		return httpsPort;
	}

	/** Returns the path of the key store with the HTTPS certificate. */
	public String getKeyStorePath() {
		return keyStorePath;
	}

	/** Returns the password of the key store. */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	/** Returns the alias of the HTTPS certificate in the key store, or {@code null} to use the only one. */
	public String getCertificateAlias() {
		return certificateAlias;
	}

	/**
	 * Loads the HTTPS key store (of any type the JDK detects). Fails if it cannot be read or opened with the password,
	 * or if it lacks the configured certificate alias.
	 */
	public KeyStore loadHttpsKeyStore() throws IOException {
		// A missing path is detected only here, not by the constructor.
		if (StringUtils.isEmpty(keyStorePath)) {
			throw new IOException("HTTPS is configured but no key store path (https.keystore-path) is given");
		}
		KeyStore keyStore;
		try {
			// The JDK detects the key store type from the file. I/O failures pass out unchanged.
			keyStore = KeyStore.getInstance(new File(keyStorePath), keyStorePassword.toCharArray());
			// Without an alias, nothing is checked, and whichever certificate the store holds is
			// used.
			if (certificateAlias != null && !keyStore.containsAlias(certificateAlias)) {
				throw new IOException("Key store " + keyStorePath + " has no certificate " + certificateAlias);
			}
		} catch (GeneralSecurityException e) {
			// Security failures are wrapped, so callers only need to handle IOException.
			throw new IOException("Cannot open key store " + keyStorePath + ": " + e.getMessage(), e);
		}
		return keyStore;
	}

	/** Returns the lowest level of the messages of a service call that make it go into the service log. */
	public ELogLevel getServiceLogLevel() {
		return serviceLogLevel;
	}

	/** Returns whether the service log names users (else it uses pseudonyms). */
	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}

	/** Returns whether the service log records the IP addresses of clients. */
	public boolean isServiceLogIncludeIp() {
		return serviceLogIncludeIp;
	}

	/** Returns which cross-origin requests the server allows. */
	public CorsConfiguration getCorsConfiguration() {
		return corsConfiguration;
	}

	/** Returns the name of this server instance (setting {@code server.instance-name}) shown to outside systems. */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * The cross-origin resource sharing (CORS) settings; the lists are comma-separated, an empty origin list allows no
	 * other origin.
	 */
	public record CorsConfiguration(String allowedHeaders, String allowedOrigins, String allowedMethods,
			boolean allowCredentials) {
	}
}
