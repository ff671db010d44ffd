package com.melnevo.service.framework.util;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.framework.versioning.VersionedMediaTypeUtils;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.util.Optional;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Utility class to create {@link Response}-objects within the service.
 */
public class ResponseUtils {

	/** Converts the given {@code payload} object to a file download in the given {@code version} format. */
	public static <T, VERSION extends Enum<VERSION> & IJsonFileVersion<T>> Response toFileDownload(T payload, VERSION version, String fileName) {
		try {
			return getFileDownloadResponse(StringUtils.stringToBytes(MelnevoVersionContainer.toJson(payload, version)),
					MediaType.APPLICATION_JSON_TYPE, fileName);
		} catch (JsonSerializationException e) {
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Creates a new {@link Response} object with the provided content and build it for a file download. {@code entity}
	 * and {@code mediaType} will be directly passed through to {@link Response#ok(Object, MediaType)}.
	 *
	 * @param entity    Entity as passed to {@link Response#ok(Object, MediaType)}.
	 * @param mediaType The {@link jakarta.ws.rs.core.MediaType} of the generated file.
	 * @param fileName  The filename that will be given to the downloaded file. May contain an extension.
	 * @return A built {@link Response} object with the file download as described above.
	 */
	public static Response getFileDownloadResponse(Object entity, MediaType mediaType, String fileName) {
		// Passing -1 means no Content-Length header is set.
		return getFileDownloadResponse(entity, mediaType, fileName, -1);
	}

	/**
	 * Creates a new {@link Response} object with the provided content and build it for a file download. {@code entity}
	 * and {@code mediaType} will be directly passed through to {@link Response#ok(Object, MediaType)}.
	 *
	 * @param entity    Entity as passed to {@link Response#ok(Object, MediaType)}.
	 * @param mediaType The {@link jakarta.ws.rs.core.MediaType} of the generated file.
	 * @param fileName  The filename that will be given to the downloaded file. May contain an extension.
	 * @param fileSize  Size of the file to set the "Content-Length" header in the response. Use "-1" to omit it.
	 * @return A built {@link Response} object with the file download as described above.
	 */
	public static Response getFileDownloadResponse(Object entity, MediaType mediaType, String fileName, long fileSize) {
		StringBuilder downloadFileName = new StringBuilder();
		String filenameWithoutExtension = FileSystemUtils.getFilenameWithoutExtension(fileName);
		// Name and extension are made safe for file names separately, so the dot between them
		// survives. For "my report.csv" the extension stays "csv".
		downloadFileName.append(FileSystemUtils.toSafeFilename(filenameWithoutExtension));
		String extension = FileSystemUtils.getFileExtension(fileName);
		// A name with no extension gets no trailing dot.
		if (extension != null) {
			downloadFileName.append('.').append(FileSystemUtils.toSafeFilename(extension));
		}

		ResponseBuilder response = Response.ok(entity, mediaType)
				.header(HttpHeaders.CONTENT_DISPOSITION,
						"attachment; filename = \"" + downloadFileName + "\"");
		// Content-Length is only correct for the bytes actually sent, so it is paired with
		// identity encoding to stop the body from being compressed.
		if (fileSize >= 0) {
			response.header(HttpHeaders.CONTENT_ENCODING, "identity");
			response.header(HttpHeaders.CONTENT_LENGTH, fileSize);
		}
		return response.build();
	}

	/**
	 * Returns a response with an entity that has the content type of the file name provided in {@code filename}. The
	 * file extension is used to figure out what type the given {@code content} is.
	 */
	public static Response getResponseForAsset(String filename, byte[] content) {
		String extension = FileSystemUtils.getFileExtension(filename);
		// Unknown or missing extensions fall back to a generic binary type.
		MediaType mediaType = MoreMediaTypes.EXTENSIONS.getOrDefault(extension, MediaType.APPLICATION_OCTET_STREAM_TYPE);
		return Response.ok(content, mediaType).build();
	}

	/** Get the best {@link jakarta.ws.rs.core.MediaType} to use for a response. */
	public static Optional<MediaType> getBestMatchingType(Iterable<MediaType> acceptableTypes,
														  Iterable<MediaType> candidates) {
		CCSMAssert.isNotNull(acceptableTypes, () -> "Expected \"acceptableTypes\" to be not null");
		CCSMAssert.isNotNull(candidates, () -> "Expected \"candidates\" to be not null");

		// The client's acceptable types are in the outer loop, so their order decides the result,
		// and candidate order only breaks ties within one acceptable type.
		for (MediaType acceptableMediaType : acceptableTypes) {
			for (MediaType candidate : candidates) {
				// Versioned media types are reduced to their plain form first, because the
				// candidates are compared as non-versioned types.
				if (VersionedMediaTypeUtils.convertToNonVersionedMediaType(acceptableMediaType).isCompatible(candidate)) {
					return Optional.of(candidate);
				}
			}
		}
		return Optional.empty();
	}
}
