package com.melnevo.service.framework.impl.versioning;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.framework.versioning.VersionedMediaTypeUtils;

import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.glassfish.jersey.server.model.ModelProcessor;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.model.ResourceModel;

/**
 * Provides the media type handling for the versioned Melnevo API.
 *
 * <p>
 * This works in two steps.
 *
 * <p>
 * <b>Default Media Types:</b> All service endpoints that have no produced or consumed media type information get the
 * default ones from {@link VersionedMediaTypeUtils}.
 *
 * <p>
 * <b>Expand Versioned Media Types:</b> For all methods that have a {@link PublicApi} annotation, we expand the available
 * {@link MediaType}s for that method to include the versioned media types of all Melnevo versions from
 * {@link PublicApi#since()} up to (excluding) {@link PublicApi#deprecatedSince()}.
 *
 * <p>
 * The routing of versioned request paths to these endpoints is done in {@link VersionUriSupport}.
 */
@Provider
public class VersionRoutingHandler implements ModelProcessor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared across all processed models and filled as a side effect of processing; a concurrent
     * set lets request threads read it while sub-resource models are still being processed and
     * added to it.
     */
    private static final Set<MediaType> ALL_PRODUCED_MEDIA_TYPES = new CopyOnWriteArraySet<>();

    /** Returns all media types that endpoints of this service API can produce. */
    static UnmodifiableSet<MediaType> getAllProducedMediaTypes() {
        // The view reflects later additions, so wildcard resolution only sees media types of
        // resources that have already been processed.
        return CollectionUtils.asUnmodifiable(ALL_PRODUCED_MEDIA_TYPES);
    }

    @Override
    public ResourceModel processResourceModel(ResourceModel resourceModel, Configuration configuration) {
        return modifyResourceModel(resourceModel, false);
    }

    /** Builds a new resource model in which all resources of the given model are modified. */
    private static ResourceModel modifyResourceModel(ResourceModel resourceModel, boolean subResourceModel) {
        // The flag is passed through so that sub-resource models stay marked as such when rebuilt.
        var newResourceModelBuilder = new ResourceModel.Builder(subResourceModel);
        for (Resource resource : resourceModel.getResources()) {
            newResourceModelBuilder.addResource(modifyResource(resource));
        }
        return newResourceModelBuilder.build();
    }

    private static Resource modifyResource(Resource resource) {
        Resource.Builder resourceBuilder = Resource.builder(resource);
        // Locators are only checked and never expanded, because their methods have no fixed
        // produced types to version.
        checkForSubResourceLocator(resource);
        for (ResourceMethod method : resource.getResourceMethods()) {
            ResourceMethod.Builder builder = resourceBuilder.updateMethod(method);
            // Defaults run first so that every method gets media types, whether or not it is
            // annotated.
            appendDefaultMediaTypes(method, builder);

            // The annotation is read from the definition method, so it must sit on the declared
            // resource method and not on an implementing override.
            Optional<PublicApi> publicApiAnnotation = ServiceAnnotationUtils.getMethodAnnotation(
                    PublicApi.class, method.getInvocable().getDefinitionMethod());
            if (publicApiAnnotation.isEmpty()) {
                continue;
            }
            appendVersionedMediaTypes(builder, method, publicApiAnnotation.get());
        }

        // Children are rebuilt recursively, so nested paths are handled the same way as top-level
        // ones.
        for (Resource childResource : resource.getChildResources()) {
            resourceBuilder.replaceChildResource(childResource, modifyResource(childResource));
        }
        return resourceBuilder.build();
    }

    private static void checkForSubResourceLocator(Resource resource) {
        ResourceMethod resourceLocator = resource.getResourceLocator();

        if (resourceLocator != null) {
            Method definitionMethod = resourceLocator.getInvocable().getDefinitionMethod();
            Optional<PublicApi> publicApiAnnotation = ServiceAnnotationUtils.getMethodAnnotation(
                    PublicApi.class, definitionMethod);
            if (publicApiAnnotation.isPresent()) {
                LOGGER.warn("@PublicApi is not supported on sub-resource locator: {}", definitionMethod);
            }
        }
    }

    /**
     * For all endpoints that have no produced or consumed media types, we add the default ones from
     * {@link VersionedMediaTypeUtils}.
     */
    private static void appendDefaultMediaTypes(
            ResourceMethod method, ResourceMethod.Builder builder) {
        var definitionMethod = method.getInvocable().getDefinitionMethod();

        List<MediaType> producedTypes = method.getProducedTypes();
        if (producedTypes.isEmpty()) {
            // Only the defaulted list is written back; explicitly declared types are still
            // recorded below but left unchanged.
            producedTypes = VersionedMediaTypeUtils.getDefaultProducedMediaTypes(definitionMethod);
            builder.produces(producedTypes);
        }
        ALL_PRODUCED_MEDIA_TYPES.addAll(producedTypes);

        if (method.getConsumedTypes().isEmpty()) {
            builder.consumes(VersionedMediaTypeUtils.getDefaultConsumedMediaTypes(definitionMethod));
        }
    }

    /**
     * We extend the available produced {@link MediaType}s of the {@code method} based on the values of {@code
     * publicApiAnnotation} (see {@link #convertToVersionedMediaTypes(PublicApi,List)} for details).
     */
    private static void appendVersionedMediaTypes(
            ResourceMethod.Builder builder, ResourceMethod method,
            PublicApi publicApiAnnotation) {
        List<MediaType> producedTypes = method.getProducedTypes();
        // The method here is the original, not the builder, so it still reports an empty list when
        // defaults were only added to the builder; in that case the types are inferred again from
        // the return type.
        if (producedTypes.isEmpty()) {
            producedTypes = VersionedMediaTypeUtils.getInferredProducedTypesFromReturnType(
                    method.getInvocable().getDefinitionMethod());
        }
        ALL_PRODUCED_MEDIA_TYPES.addAll(producedTypes);
        // This replaces the earlier produced types with the versioned set, so the unversioned
        // types stay reachable only if the utility includes them.
        builder.produces(convertToVersionedMediaTypes(publicApiAnnotation, producedTypes));
    }

    /**
     * Converts the given media types to the versioned media types of all versions from {@link PublicApi#since()}
     * (inclusive) to {@link PublicApi#deprecatedSince()} (exclusive).
     */
    private static Set<MediaType> convertToVersionedMediaTypes(
            PublicApi publicApiAnnotation,
            List<MediaType> producedTypes) {
        Set<MediaType> versionedMediaTypes = new HashSet<>();
        EMelnevoVersion version = publicApiAnnotation.since();

        // A do-while always adds the since version, even when it equals deprecatedSince, so an
        // endpoint deprecated in its first version still gets one version.
        do {
            versionedMediaTypes.addAll(
                    VersionedMediaTypeUtils.convertToVersionedMediaTypes(producedTypes, version));
            // Stops after the last known version when deprecatedSince is never reached, for
            // example when it lies before since.
            version = version.next().orElse(null);
        } while (version != null && version != publicApiAnnotation.deprecatedSince());
        return versionedMediaTypes;
    }

    @Override
    public ResourceModel processSubResource(ResourceModel subResourceModel, Configuration configuration) {
        return modifyResourceModel(subResourceModel, true);
    }
}
