/*
 * Reads and writes JSON for the service endpoints through Jackson, using the object mapper from
 * JsonUtils and a default serialization view. After reading a request body, it checks the result
 * with NullableFieldValidator, skipping the check only when the result is null and a @RequestBody
 * annotation marks the body as optional. Jackson mismatch or parse errors and validation failures
 * become 400 Bad Request responses.
 */
package com.melnevo.service.framework.impl.writer;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Optional;
import java.util.stream.Stream;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.commons.util.NullableFieldValidator;
import org.conqat.engine.commons.util.SerializationViews;
import org.conqat.engine.core.core.ConQATException;

@Provider
public class JsonSerializer extends JacksonJsonProvider {

    public static final String MEDIA_SUB_TYPE = "json";

    @Context
    protected jakarta.inject.Provider<ResourceInfo> resourceInfoProvider;

    /** Constructor. */
    public JsonSerializer() {
        setMapper(JsonUtils.getObjectMapper());

        // Output is serialized with DefaultView when the resource method names no other Jackson
        // view.
        setDefaultView(SerializationViews.DefaultView.class);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        try {
            Object object = super.readFrom(type, genericType, annotations, mediaType, httpHeaders, entityStream);
            // A null result is validated only if the body is required, so a parameter without
            // @RequestBody, or with required set, still goes through the check.
            if (object != null || isBodyRequired(annotations)) {
                NullableFieldValidator.ensureAllFieldsNonNull(object);
            }
            return object;
        } catch (MismatchedInputException | JsonParseException e) {
            // Wrong value types or malformed JSON are client errors, so they become 400 rather
            // than a server error.
            throw new BadRequestException("Cannot parse JSON because of mismatched input data", e);
        } catch (ConQATException e) {
            // The validator's message is passed on as the 400 response message.
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    private static boolean isBodyRequired(Annotation[] annotations) {
        Optional<Annotation> requestBodyAnnotation = Stream.of(annotations)
                .filter(annotation -> annotation.annotationType() == RequestBody.class)
                .findFirst();

        // Without a @RequestBody annotation the body counts as required.
        if (requestBodyAnnotation.isEmpty()) {
            return true;
        }

        RequestBody requestBody = (RequestBody) requestBodyAnnotation.get();
        return requestBody.required();
    }
}
