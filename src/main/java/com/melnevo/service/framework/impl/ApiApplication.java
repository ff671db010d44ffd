/*
 * Configures the Jersey application served at the root path. The constructor registers each class
 * that ClassIndexUtils reports as annotated with @Provider or @Path, three built-in features, and
 * an HK2 binder that supplies context objects to injection points. It then disables WADL
 * generation and relative resolution of Location headers, and turns on full request tracing when
 * either of two JVM system properties is true. In the binder, request data, logging, profiling and
 * critical-event logging are request-scoped and proxied, while the static service context and the
 * AI providers are singletons.
 */
package com.melnevo.service.framework.impl;

import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.service.framework.IServiceProfiler;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.impl.factory.AiEngineProviderFactory;
import com.melnevo.service.framework.impl.factory.AiModelProviderFactory;
import com.melnevo.service.framework.impl.factory.CriticalEventLoggerFactory;
import com.melnevo.service.framework.impl.factory.RequestInfoFactory;
import com.melnevo.service.framework.impl.factory.ServiceInfoFactory;
import com.melnevo.service.framework.impl.factory.ServiceLoggerFactory;
import com.melnevo.service.framework.impl.factory.ServiceProfilingFactory;
import com.melnevo.service.framework.impl.factory.StaticContextFactory;
import com.melnevo.service.framework.impl.logging.IRecordingLoggerWrapper;
import com.melnevo.service.framework.logging.ICriticalEventLogger;
import com.melnevo.service.framework.logging.IRequestInfo;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Contact;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import jakarta.inject.Singleton;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.filtering.EntityFilteringFeature;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.filter.EncodingFilter;

/**
 * Application defining the web service endpoints.
 */
@ApplicationPath("/")
@OpenAPIDefinition(info = @Info(title = "Melnevo REST API", contact = @Contact(email = "support@vendor.example")), externalDocs = @ExternalDocumentation(url = "https://docs.vendor.example/reference/rest-api/"), security = @SecurityRequirement(name = "basicAuth"))
@SecurityScheme(name = "basicAuth", type = SecuritySchemeType.HTTP, scheme = "basic", description = "Basic authentication with username and access token")
public class ApiApplication extends ResourceConfig {

	private static final Logger LOGGER = LogManager.getLogger();

	// Still honoured alongside the newer flag, but using it logs a deprecation warning.
	private static final String LEGACY_ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME = "org.conqat.engine.service.enableAdditionalJaxTracing";

	private static final String ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME = "com.melnevo.service.enableAdditionalJaxTracing";

	public ApiApplication() {
		for (Class<?> providerClass : ClassIndexUtils.getAnnotated(Provider.class)) {
			register(providerClass);
		}
		for (Class<?> serviceClass : ClassIndexUtils.getAnnotated(Path.class)) {
			register(serviceClass);
		}

		register(EntityFilteringFeature.class);
		register(EncodingFilter.class);
		register(MultiPartFeature.class);
		registerContextFactories();

		// Stops Jersey from generating and serving a WADL description of the resources.
		property(ServerProperties.WADL_FEATURE_DISABLE, "true");
		// Relative URIs put into Location headers are sent as given instead of being resolved
		// against the base URI.
		property(ServerProperties.LOCATION_HEADER_RELATIVE_URI_RESOLUTION_DISABLED, "true");

		// Boolean.getBoolean is true only when the system property exists and equals "true"
		// ignoring case, e.g. -Dcom.melnevo.service.enableAdditionalJaxTracing=true; any other
		// value or an absent property leaves tracing off.
		if (Boolean.getBoolean(ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME)
				|| Boolean.getBoolean(LEGACY_ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME)) {
			// Warns whenever the legacy flag is set, even if the new flag is also set.
			if (Boolean.getBoolean(LEGACY_ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME)) {
				LOGGER.warn("\"%s\" is deprecated, please use \"%s\" instead".formatted(
						LEGACY_ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME, ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME));
			}
			// ALL enables tracing for every request rather than only for requests that ask for it,
			// and the TRACE threshold gives the most detailed level.
			property(ServerProperties.TRACING, "ALL");
			property(ServerProperties.TRACING_THRESHOLD, "TRACE");
		}
	}

	private void registerContextFactories() {
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				// With proxy and proxyForSameScope both true, every injectee, including other
				// request-scoped ones, receives a proxy that resolves to the instance of the
				// request currently being handled, so long-lived objects can hold these fields
				// safely across requests.
				bindFactory(RequestInfoFactory.class).to(IRequestInfo.class).proxy(true).proxyForSameScope(true)
						.in(RequestScoped.class);
				bindFactory(ServiceInfoFactory.class).to(IMelnevoServiceInfo.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);
				bindFactory(ServiceLoggerFactory.class).to(IRecordingLoggerWrapper.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);
				bindFactory(ServiceProfilingFactory.class).to(IServiceProfiler.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);
				bindFactory(CriticalEventLoggerFactory.class).to(ICriticalEventLogger.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);
				// The static context is created once and injected directly, without a proxy,
				// because it does not vary per request.
				bindFactory(StaticContextFactory.class).to(IStaticServiceContext.class).proxy(false)
						.proxyForSameScope(false).in(Singleton.class);
				// The AI providers are also created once per application and shared by all
				// requests.
				bindFactory(AiEngineProviderFactory.class).to(IAiEngineProvider.class).in(Singleton.class);
				bindFactory(AiModelProviderFactory.class).to(IAiModelProvider.class).in(Singleton.class);
			}
		});
	}
}
