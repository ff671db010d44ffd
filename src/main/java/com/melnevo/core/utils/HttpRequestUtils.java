package com.melnevo.core.utils;

import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for incoming HTTP requests. */
public final class HttpRequestUtils {

	private HttpRequestUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the request comes from a web browser navigating to a page, i.e. explicitly accepts HTML
	 * (wildcards, as API clients send them, do not count).
	 */
	public static boolean isHtmlRequest(ContainerRequestContext requestContext) {
		return requestContext.getAcceptableMediaTypes().stream()
				.anyMatch(type -> type.getType().equalsIgnoreCase(MediaType.TEXT_HTML_TYPE.getType())
						&& type.getSubtype().equalsIgnoreCase(MediaType.TEXT_HTML_TYPE.getSubtype()));
	}

	/** Returns the HTML page telling a browser that the requested page does not exist. */
	public static String getHttp404ErrorPageHtml(ContainerRequestContext requestContext) {
		Escaper escaper = HtmlEscapers.htmlEscaper();
		// The path comes from the request and is escaped before it goes into the HTML. getPath is
		// relative to the base URI, hence the added slash.
		String path = escaper.escape("/" + requestContext.getUriInfo().getPath());
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>404 Not Found</title></head>"
				+ "<body><h1>404 Not Found</h1><p>The page <code>" + path + "</code> does not exist.</p>"
				+ "<p><a href=\"" + escaper.escape(requestContext.getUriInfo().getBaseUri().toString())
				+ "\">Go to the start page</a></p></body></html>\n";
	}

	/**
	 * Returns the plain-text error page for a failed request: the status, the request and the message of the
	 * exception (no stack trace, which clients must not see).
	 */
	public static String getHttpExceptionPage(ContainerRequestContext requestContext, Response.Status status,
			Throwable exception) {
		// The result looks like "404 Not Found (GET /a/b)" plus the message. A null message prints
		// as "null". Nothing is escaped, since this is plain text.
		return status.getStatusCode() + " " + status.getReasonPhrase() + " (" + requestContext.getMethod() + " /"
				+ requestContext.getUriInfo().getPath() + ")\n" + exception.getMessage() + "\n";
	}

	/** Returns the query parameters of the request as {@code name=value} pairs joined by {@code &}, decoded. */
	public static String createParameterString(ContainerRequestContext requestContext) {
		StringJoiner parameters = new StringJoiner("&");
		for (Map.Entry<String, List<String>> parameter : requestContext.getUriInfo().getQueryParameters().entrySet()) {
			for (String value : parameter.getValue()) {
				// A name with several values gives repeated pairs, as in "a=1&a=2". Values stay
				// decoded, so one holding '&' or '=' cannot be split back unambiguously.
				parameters.add(parameter.getKey() + "=" + value);
			}
		}
		return parameters.toString();
	}
}
