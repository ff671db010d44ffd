/*
 * Adds a TLS connector to a Jetty server from the server configuration. enableHTTPS builds an SSL
 * context factory, checks that the keystore loads, and points the factory at that keystore. It
 * then chains SSL, ALPN, HTTP/2 and HTTP/1.1 connection factories into one connector on the HTTPS
 * port. Two system properties, read with Boolean.getBoolean, control the cipher exclusions and the
 * SNI host check.
 */
package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.service.framework.ServerStartFailedException;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/** Utilities for setting up HTTPS on a Jetty server */
class HTTPSUtils {
	/**
	 * When this system property is "true", all cipher suite exclusions are cleared instead of
	 * adding the two CBC suites.
	 */
	private static final String WEAK_CIPHER_SYSTEM_PROPERTY = "com.melnevo.ssl.allow-weak-ciphers";
	/** System property that disables the SNI host check. */
	private static final String SKIP_SNI_HOST_CHECK_SYSTEM_PROPERTY = "com.melnevo.ssl.skip-sni-host-check";

	/** Enables HTTPS on the given server */
	public static void enableHTTPS(Server server, ServerConfiguration serverConfiguration)
			throws ServerStartFailedException {
		SslContextFactory.Server sslContextFactory = createSslContextFactory();
		validateHttpsKeyStore(serverConfiguration);

		// Separators are normalized before the path becomes a file URI, because the factory takes
		// the keystore location as a URI string.
		File keyStoreFile = new File(FileSystemUtils.normalizeSeparators(serverConfiguration.getKeyStorePath()));
		String keyStorePassword = serverConfiguration.getKeyStorePassword();
		String certificateAlias = serverConfiguration.getCertificateAlias();
		URI keyStoreUri = keyStoreFile.toURI();
		sslContextFactory.setKeyStorePath(keyStoreUri.toString());
		sslContextFactory.setKeyStorePassword(keyStorePassword);
		sslContextFactory.setCertAlias(certificateAlias);
		// Sorts cipher suites so that those usable with HTTP/2 come first.
		sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);

		HttpConfiguration httpsConfiguration = new HttpConfiguration();
		httpsConfiguration.setSendServerVersion(false);
		httpsConfiguration.setUriCompliance(UriCompliance.UNSAFE);
		httpsConfiguration.setSecurePort(serverConfiguration.getHttpsPort());
		// The flag is true unless the skip property is "true", so by default the SNI host is
		// checked against the certificate.
		httpsConfiguration.addCustomizer(new SecureRequestCustomizer(
				!Boolean.getBoolean(SKIP_SNI_HOST_CHECK_SYSTEM_PROPERTY)));

		HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpsConfiguration);
		HTTP2ServerConnectionFactory http2Factory = new HTTP2ServerConnectionFactory(httpsConfiguration);
		ALPNServerConnectionFactory alpnFactory = new ALPNServerConnectionFactory();
		// ALPN falls back to HTTP/1.1 when client and server share no protocol.
		alpnFactory.setDefaultProtocol(httpFactory.getProtocol());
		SslConnectionFactory sslFactory = new SslConnectionFactory(sslContextFactory, alpnFactory.getProtocol());

		// The first factory, SSL, receives new connections and passes them to ALPN by its protocol
		// name; ALPN then picks HTTP/2 or HTTP/1.1.
		ServerConnector serverConnector =
				new ServerConnector(server, sslFactory, alpnFactory, http2Factory, httpFactory);
		serverConnector.setPort(serverConfiguration.getHttpsPort());

		String host = serverConfiguration.getBindHostname();
		// A null or empty hostname leaves the connector bound to all interfaces.
		if (!StringUtils.isEmpty(host)) {
			serverConnector.setHost(host);
		}
		server.addConnector(serverConnector);
	}

	/** Create a {@link SslContextFactory} with sensible defaults. */
	private static SslContextFactory.Server createSslContextFactory() {
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		if (Boolean.getBoolean(WEAK_CIPHER_SYSTEM_PROPERTY)) {
			// Called with no arguments, this sets an empty exclusion list, so Jetty's default
			// exclusions are dropped as well.
			sslContextFactory.setExcludeCipherSuites();
		} else {
			sslContextFactory.addExcludeCipherSuites(

					// Those ciphers use CBC, which is considered
					// potentially unsafe.
					"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
		}
		return sslContextFactory;
	}

	/** Validates the https keystore */
	private static void validateHttpsKeyStore(ServerConfiguration serverConfiguration) {
		try {
			serverConfiguration.loadHttpsKeyStore();
		} catch (IOException e) {
			// A keystore load failure aborts server start, and the exception keeps the IOException
			// as its cause.
			throw new ServerStartFailedException(e);
		}
	}
}
