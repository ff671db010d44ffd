package com.melnevo.service.framework.impl.versioning;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.framework.versioning.VersionedMediaTypeUtils;

import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.glassfish.jersey.server.model.ModelProcessor;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.model.ResourceModel;

/**
 * Adjusts the produced and consumed media types of all resource methods.
 * <p>
 * If a service method doesn't provide any {@link jakarta.ws.rs.Produces} or {@link jakarta.ws.rs.Consumes} media
 * types, default media types are derived from the method via
 * {@link VersionedMediaTypeUtils#getDefaultProducedMediaTypes(Method)} and
 * {@link VersionedMediaTypeUtils#getDefaultConsumedMediaTypes(Method)}.
 * <p>
 * If the service method is annotated with {@link PublicApi}, its produced media types (or the ones inferred from the
 * return type) are additionally transformed into versioned media types for every version starting at
 * {@link PublicApi#since()} up to, but excluding, {@link PublicApi#deprecatedSince()}. Requests whose Accept header
 * was rewritten to versioned media types (see {@link VersionUriSupport}) are thereby routed to the matching method.
 */
@Provider
public class VersionRoutingHandler implements ModelProcessor {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Filled while resource models are processed and read by request filters on other threads,
	 * hence the copy-on-write set.
	 */
	private static final Set<MediaType> ALL_PRODUCED_MEDIA_TYPES = new CopyOnWriteArraySet<>();

	/**
	 * @return all produced media types of all service methods annotated with {@link PublicApi}.
	 */
	static UnmodifiableSet<MediaType> getAllVersionedProducedMediaTypes() {
		return CollectionUtils.asUnmodifiable(VersionRoutingHandler.ALL_PRODUCED_MEDIA_TYPES);
	}

	@Override
	public ResourceModel processResourceModel(ResourceModel resourceModel, Configuration configuration) {
		return modifyResourceModel(resourceModel, false);
	}

	@Override
	public ResourceModel processSubResource(ResourceModel subResourceModel, Configuration configuration) {
		return modifyResourceModel(subResourceModel, true);
	}

	/**
	 * Rebuilds the model instead of mutating it, since Jersey resource models are immutable.
	 */
	private static ResourceModel modifyResourceModel(ResourceModel resourceModel, boolean subResourceModel) {
		ResourceModel.Builder newResourceModelBuilder = new ResourceModel.Builder(subResourceModel);
		for (Resource resource : resourceModel.getResources()) {
			newResourceModelBuilder.addResource(modifyResource(resource));
		}
		return newResourceModelBuilder.build();
	}

	private static Resource modifyResource(Resource resource) {
		Resource.Builder resourceBuilder = Resource.builder(resource);
		// Only warns; the sub-resource returned by the locator passes through processSubResource
		// and gets versioned there.
		checkForSubResourceLocator(resource);
		for (ResourceMethod method : resource.getResourceMethods()) {
			ResourceMethod.Builder builder = resourceBuilder.updateMethod(method);
			appendDefaultMediaTypes(method, builder);
			Optional<PublicApi> publicApiAnnotation =
					ServiceAnnotationUtils.getMethodAnnotation(PublicApi.class, method.getInvocable().getDefinitionMethod());
			// Non-public methods keep only their default media types and are never matched by a
			// versioned Accept header.
			if (publicApiAnnotation.isEmpty()) {
				continue;
			}

			appendVersionedMediaTypes(builder, method, publicApiAnnotation.get());
		}
		// Children are handled recursively so nested paths get the same defaults and versioning.
		for (Resource childResource : resource.getChildResources()) {
			resourceBuilder.replaceChildResource(childResource, modifyResource(childResource));
		}
		return resourceBuilder.build();
	}

	private static void checkForSubResourceLocator(Resource resource) {
		ResourceMethod resourceLocator = resource.getResourceLocator();
		if (resourceLocator != null) {
			var definitionMethod = resourceLocator.getInvocable().getDefinitionMethod();
			Optional<PublicApi> publicApiAnnotation =
					ServiceAnnotationUtils.getMethodAnnotation(PublicApi.class, definitionMethod);
			if (publicApiAnnotation.isPresent()) {
				// No need to handle this sub locator differently since when the sub resource is resolved, the returned
				// resource is processed through this method again.
				LOGGER.warn("@PublicApi is not supported on sub-resource locator: {}", definitionMethod);
			}
		}
	}

	private static void appendDefaultMediaTypes(ResourceMethod method, ResourceMethod.Builder builder) {
		Method definitionMethod = method.getInvocable().getDefinitionMethod();
		// Produced types are read from the original method, so defaults set on the builder above
		// are not seen here; the next step infers them again.
		List<MediaType> producedTypes = method.getProducedTypes();

		if (producedTypes.isEmpty()) {
			producedTypes = VersionedMediaTypeUtils.getDefaultProducedMediaTypes(definitionMethod);
			builder.produces(producedTypes);
		}
		if (method.getConsumedTypes().isEmpty()) {
			builder.consumes(VersionedMediaTypeUtils.getDefaultConsumedMediaTypes(definitionMethod));
		}
	}

	private static void appendVersionedMediaTypes(ResourceMethod.Builder builder, ResourceMethod method,
												  PublicApi publicApiAnnotation) {
		List<MediaType> producedTypes = method.getProducedTypes();
		// Falls back to types inferred from the return type when the method declares none.
		if (producedTypes.isEmpty()) {
			producedTypes =
					VersionedMediaTypeUtils.getInferredProducedTypesFromReturnType(method.getInvocable().getDefinitionMethod());
		}
		// Registered unversioned, so wildcard Accept headers can later be resolved against them.
		registerProducedVersionedMediaTypes(producedTypes, method);
		builder.produces(convertToVersionedMediaTypes(publicApiAnnotation, producedTypes));
	}

	private static void registerProducedVersionedMediaTypes(Collection<MediaType> producedTypes,
															ResourceMethod method) {
		// A wildcard produced type could not be turned into a concrete versioned type for Accept
		// matching.
		CCSMAssert.isFalse(producedTypes.stream().anyMatch(mediaType -> mediaType.isWildcardType() || mediaType.isWildcardSubtype()),
				() -> "Method %s produces a wildcard type. This is not supported for versioned services, please use concrete types."
						.formatted(method.getInvocable().getDefinitionMethod()));
		ALL_PRODUCED_MEDIA_TYPES.addAll(producedTypes);
	}

	private static Set<MediaType> convertToVersionedMediaTypes(PublicApi publicApiAnnotation,
															   List<MediaType> mediaTypes) {
		Set<MediaType> versionedMediaTypes = new HashSet<>();
		EMelnevoVersion version = publicApiAnnotation.since();

		// The do-while always emits the since version, even when it equals deprecatedSince.
		// Example: since 6.0, deprecatedSince 6.2 gives 6.0 and 6.1; without deprecation it runs
		// through the last version.
		do {
			versionedMediaTypes.addAll(VersionedMediaTypeUtils.convertToVersionedMediaTypes(mediaTypes, version));
			version = version.next().orElse(null);
		} while (version != null && version != publicApiAnnotation.deprecatedSince());

		return versionedMediaTypes;
	}
}
