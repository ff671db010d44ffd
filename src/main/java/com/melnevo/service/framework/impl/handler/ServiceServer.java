package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.service.framework.IServiceServer;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.ServerStartFailedException;
import com.melnevo.service.framework.impl.ApiApplication;
import com.melnevo.service.framework.impl.factory.StaticContextFactory;

import java.time.Duration;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.conqat.engine.persistence.distribution.ILockProvider;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.resource.util.UniformPathUtils;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlets.CrossOriginFilter;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.Rule;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.util.Callback;
import org.glassfish.jersey.servlet.ServletContainer;

/** Implements an HTTP server */
class ServiceServer implements IServiceServer {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The hostname the server will bind to, or <code>null</code> if it will bind to all hostnames.
	 */
	private final String hostname;

	/** The port the server will listen to for http requests. Zero disables listening on this end point. */
	private final int port;

	/** The prefix under which all URLs are accessible. */
	private final String urlPrefix;

	/** Filter that blocks new requests and counts the number of currently active requests. */
	private final InFlightRequestFilter inFlightRequestFilter;

	/** The server. */
	private Server server;

	/** The server config. */
	private final ServerConfiguration serverConfiguration;

	/**
	 * Whether a Jetty statistics collector was already registered. This is needed in order to avoid registering a
	 * jetty statistics collector when the servlet container is restarted (e.g. in unit tests).
	 */
	private static boolean statisticsCollectorRegistered = false;

	/** Constructor. */
	public ServiceServer(ServerConfiguration configuration) {
		String urlPrefix = configuration.getUrlPrefix();
		// For example, the prefix "/ts" becomes "ts/", and an empty prefix becomes "". Without the
		// trailing slash, the "/" redirect would point at a path with no slash.
		urlPrefix = StringUtils.ensureEndsWith(urlPrefix, "/");
		// Ensure that the prefix does not start with a slash
		urlPrefix = StringUtils.stripPrefix(urlPrefix, "/");

		this.urlPrefix = urlPrefix;
		port = configuration.getHttpPort();
		hostname = configuration.getBindHostname();
		serverConfiguration = configuration;

		inFlightRequestFilter = new InFlightRequestFilter();
	}

	/** Starts the HTTP(S) server */
	@Override
	public void startServer(IndexLayer indexLayer, ILockProvider lockProvider) {
		// Each instance runs at most one Jetty server at a time. stopServer resets the field so
		// the server can start again.
		if (server != null) {
			throw new IllegalStateException("Server already running");
		}

		server = new Server();

		// A port of 0 skips the plain HTTP connector, so the server may serve only HTTPS.
		if (port != 0) {
			HttpConfiguration httpConfiguration = new HttpConfiguration();
			httpConfiguration.setUriCompliance(UriCompliance.UNSAFE);
			httpConfiguration.setSendServerVersion(false);

			if (serverConfiguration.isHttpsConfigured()) {
				// Tells Jetty which port a confidential redirect targets. SecuredRedirectHandler
				// relies on this value.
				httpConfiguration.setSecurePort(serverConfiguration.getHttpsPort());
			}

			ServerConnector httpConnector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
			httpConnector.setPort(port);
			if (hostname != null) {
				httpConnector.setHost(hostname);
			}
			server.addConnector(httpConnector);
		}

		if (serverConfiguration.isHttpsConfigured()) {
			HTTPSUtils.enableHTTPS(server, serverConfiguration);
		}

		try {
			server.setHandler(createHandler(indexLayer, lockProvider));
			server.start();
		} catch (Exception e) {
			LOGGER.fatal("Exception occurred in the HTTP server: " + e.getMessage(), e);
			throw new ServerStartFailedException(e);
		}

		LOGGER.info("Successfully started " + getClass().getSimpleName());
	}

	/** Create the jetty handler for the jersey application */
	private org.eclipse.jetty.server.Handler createJerseyHandler(
			IStaticServiceContext staticServiceContext,
			String prefix
	) {
		ServletContextHandler context = new ServletContextHandler(prefix);
		// The HTTP configurations use UriCompliance.UNSAFE. This also lets the servlet layer
		// decode ambiguous URIs instead of rejecting them.
		context.getServletHandler().setDecodeAmbiguousURIs(true);
		ServletHolder jerseyServlet = context.addServlet(ServletContainer.class, "/*");
		jerseyServlet.setInitParameter("jakarta.ws.rs.Application",
				ApiApplication.class.getName());
		// With load-on-startup, a broken Jersey setup fails server.start() and does not fail the
		// first request.
		jerseyServlet.getRegistration()
				// Ensure the servlet will be initialized during startup of the servlet
				// container, rather than lazily during the first HTTP requests.
				.setLoadOnStartup(0);
		// Must happen before the handler starts, because StaticContextFactory.provide reads this
		// attribute.
		StaticContextFactory.attachTo(context, staticServiceContext);

		addCrossOriginFilter(context);

		// The in-flight filter is registered only in dev mode or under JUnit. Elsewhere, the wait
		// and block methods never see requests.
		if (FileSystemUtils.isDevModeOrJunitTest()) {
			addInFlightRequestFilter(context);
		}

		return context;
	}

	/** Adds the internal {@link InFlightRequestFilter} to this context handler. */
	private void addInFlightRequestFilter(ServletContextHandler context) {
		context.addFilter(inFlightRequestFilter, "/*", null);
	}

	/** Adds the {@link CrossOriginFilter} to the jersey handler. */
	private void addCrossOriginFilter(ServletContextHandler context) {
		ServerConfiguration.CorsConfiguration corsConfiguration = serverConfiguration.getCorsConfiguration();
		FilterHolder filterHolder = new FilterHolder(CrossOriginFilter.class);
		filterHolder.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, corsConfiguration.allowedHeaders());
		filterHolder.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, corsConfiguration.allowedOrigins());
		filterHolder.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, corsConfiguration.allowedMethods());
		filterHolder.setInitParameter(CrossOriginFilter.ALLOW_CREDENTIALS_PARAM,
				Boolean.toString(corsConfiguration.allowCredentials()));

		// Do not chain pre-flight OPTIONS requests to the actual target of the request, but answer them immediately.
		filterHolder.setInitParameter(CrossOriginFilter.CHAIN_PREFLIGHT_PARAM, Boolean.FALSE.toString());
		context.addFilter(filterHolder, "/*", null);
	}

	/** Creates the handler for the HTTP server */
	private org.eclipse.jetty.server.Handler createHandler(
			IndexLayer indexLayer,
			ILockProvider lockProvider
	) throws StorageException {
		StaticServiceContext staticServiceContext =
				new StaticServiceContext(indexLayer, serverConfiguration, lockProvider);

		// The root url (= empty string) needs to be "/" + prefix without trailing slash
		String prefix = "/" + UniformPathUtils.cleanPath(urlPrefix);
		org.eclipse.jetty.server.Handler mainHandler = createJerseyHandler(staticServiceContext, prefix);

		// The HTTPS handlers wrap the redirect handler, so the HTTP to HTTPS redirect applies first
		mainHandler = wrapInRedirectHandler(mainHandler);

		if (serverConfiguration.isHttpsConfigured()) {
			mainHandler = setUpHttpToHttpsRedirect(mainHandler);
			mainHandler = setUpHstsHeader(mainHandler);
		}
		mainHandler = wrapInStatisticsCollector(mainHandler);

		return mainHandler;
	}

	/**
	 * Synchronized on the instance, but the flag is static. Only the first ServiceServer in the
	 * JVM gets a StatisticsHandler, and later servers run without it.
	 */
	private synchronized org.eclipse.jetty.server.Handler wrapInStatisticsCollector(
			org.eclipse.jetty.server.Handler mainHandler
	) {
		if (statisticsCollectorRegistered) {
			return mainHandler;
		}
		StatisticsHandler stats = new StatisticsHandler();
		stats.setHandler(mainHandler);
		// The collector is only constructed here. Any registration it does happens in its
		// constructor.
		new JettyStatisticsCollector(stats);

		statisticsCollectorRegistered = true;

		return stats;
	}

	/** Sets up the http to https handler */
	private static org.eclipse.jetty.server.Handler setUpHttpToHttpsRedirect(org.eclipse.jetty.server.Handler mainHandler) {
		if (Boolean.getBoolean("com.melnevo.ssl.disable-redirect")) {
			return mainHandler;
		}

		return new SecuredRedirectHandler(mainHandler);
	}

	/** Sets up the <code>Strict-Transport-Security</code> Header. */
	private static org.eclipse.jetty.server.Handler setUpHstsHeader(org.eclipse.jetty.server.Handler mainHandler) {
		if (Boolean.getBoolean("com.melnevo.ssl.disable-hsts")) {
			return mainHandler;
		}

		RewriteHandler hstsRewriteHandler = new RewriteHandler(mainHandler);
		hstsRewriteHandler.addRule(new HstsHeaderRule(Duration.ofDays(365)));
		return hstsRewriteHandler;
	}

	/** Wraps the given handler in a redirect handler to redirect <code>/</code> to the application path. */
	private org.eclipse.jetty.server.Handler wrapInRedirectHandler(org.eclipse.jetty.server.Handler primaryHandler) {
		RewriteHandler rewriteHandler = new RewriteHandler();
		rewriteHandler.addRule(new RedirectPatternRule("/", "/" + urlPrefix));

		// The Sequence tries the Jersey handler first. The "/" redirect applies only if that
		// handler does not handle the request.
		return new org.eclipse.jetty.server.Handler.Sequence(primaryHandler, rewriteHandler);
	}

	/** Stops the HTTP server */
	@Override
	public void stopServer() throws Exception {
		if (!isRunning()) {
			throw new IllegalStateException("Server not running");
		}

		server.stop();
		// Setting the field to null allows startServer to be called again.
		server = null;
	}

	/** Waits for active requests to complete before returning. Uses an unlimited timeout. */
	@Override
	public void waitForActiveRequestsToCompleteAndPreventNew() throws InterruptedException {
		// Blocks before waiting, so no new request can slip in while the active count drains. The
		// block stays until reAllowNewRequests is called.
		inFlightRequestFilter.blockNewRequests();
		inFlightRequestFilter.waitForActiveRequestsToComplete();
	}

	/** Re-allows new requests to pass. */
	@Override
	public void reAllowNewRequests() {
		inFlightRequestFilter.unblockNewRequests();
	}

	/** Returns whether the server is running */
	@Override
	public boolean isRunning() {
		return server != null && server.isRunning();
	}

	/**
	 * Adds Strict-Transport-Security with a fixed max-age to responses on secure connections.
	 */
	private static class HstsHeaderRule extends Rule {

		private static final String STRICT_TRANSPORT_SECURITY_HEADER_NAME = "Strict-Transport-Security";

		private final String headerValue;

		private HstsHeaderRule(@NonNull Duration maxAge) {
			Objects.requireNonNull(maxAge, "maxAge");
			// Zero is rejected as well as negative values. For 365 days, the header is
			// "max-age=31536000".
			if (maxAge.isNegative() || maxAge.isZero()) {
				throw new IllegalArgumentException("maxAge (%s) must be positive".formatted(maxAge));
			}

			this.headerValue = "max-age=" + maxAge.toSeconds();
		}

		@Override
		public Rule.Handler matchAndApply(Rule.Handler input) {
			if (!input.getConnectionMetaData().isSecure()) {
				// The HSTS header is only set on secure connections.
				return null;
			}

			return new Rule.Handler(input) {
				@Override
				protected boolean handle(Response response, Callback callback) throws Exception {
					response.getHeaders().put(STRICT_TRANSPORT_SECURITY_HEADER_NAME, headerValue);
					return super.handle(response, callback);
				}
			};
		}
	}
}
