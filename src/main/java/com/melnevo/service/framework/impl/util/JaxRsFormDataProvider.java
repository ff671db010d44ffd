package com.melnevo.service.framework.impl.util;

import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.Providers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Gives access to the form fields of a request that posts an HTML form ({@code application/x-www-form-urlencoded}),
 * read with the JAX-RS providers. The body is read on first access and put back, so the resource can still read it.
 */
public class JaxRsFormDataProvider {

	private final ContainerRequestContext requestContext;

	private final Providers providers;

	/** The form, once read; empty for requests without form data. */
	private @Nullable Form form;

	/** Constructor. */
	public JaxRsFormDataProvider(ContainerRequestContext requestContext, Providers providers) {
		this.requestContext = requestContext;
		this.providers = providers;
	}

	/** Returns the first value of the form field, or {@code null} if there is none. */
	public @Nullable String getFormParameter(String name) throws IOException {
		return getForm().asMap().getFirst(name);
	}

	/**
	 * Reads at most once per instance. Even an empty form is cached, so later lookups never touch
	 * the entity stream again.
	 */
	private Form getForm() throws IOException {
		if (form == null) {
			form = readForm();
		}
		return form;
	}

	private Form readForm() throws IOException {
		MediaType mediaType = requestContext.getMediaType();
		// Anything other than a form-urlencoded POST with a body yields an empty form and leaves
		// the stream unread.
		if (!HttpMethod.POST.equals(requestContext.getMethod()) || mediaType == null
				|| !mediaType.isCompatible(MediaType.APPLICATION_FORM_URLENCODED_TYPE) || !requestContext.hasEntity()) {
			return new Form();
		}
		MessageBodyReader<Form> reader = providers.getMessageBodyReader(Form.class, Form.class, new Annotation[0],
				mediaType);
		if (reader == null) {
			return new Form();
		}
		// The stream can be read only once, so the bytes are buffered, put back for the resource,
		// and parsed from a separate copy.
		byte[] body = requestContext.getEntityStream().readAllBytes();
		requestContext.setEntityStream(new ByteArrayInputStream(body));
		return reader.readFrom(Form.class, Form.class, new Annotation[0], mediaType, requestContext.getHeaders(),
				new ByteArrayInputStream(body));
	}
}
