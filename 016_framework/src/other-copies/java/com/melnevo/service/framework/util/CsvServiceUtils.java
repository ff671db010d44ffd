/*
 * Produces CSV text and wraps it as a file-download HTTP response. createCsvResponse calls
 * createCsvString, which hands a CsvListWriter over an in-memory StringWriter to a caller-supplied
 * callback. It then attaches the text/csv media type and a file name with the csv extension added.
 */
package com.melnevo.service.framework.util;

import com.melnevo.core.rest.MoreMediaTypes;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.function.ConsumerWithTwoExceptions;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** Utility class for creating CSV Responses. */
public final class CsvServiceUtils {

	private static final String CSV_FILE_EXTENSION = "csv";

	/** Creates a CSV response with the given filename and callback for writing the CSV contents. */
	public static Response createCsvResponse(String csvFileName,
			ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServerErrorException, StorageException {
		String entity = createCsvString(csvWritingCallback);
		// A name of report becomes report.csv, and the extension is appended even if the name
		// already ends with it.
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE,
				csvFileName + "." + CSV_FILE_EXTENSION);
	}

	/** Helper method for {@link #createCsvResponse(String, ConsumerWithTwoExceptions)}. */
	public static String createCsvString(
			ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServerErrorException, StorageException {
		try (StringWriter stringWriter = new StringWriter()) {
			// Super CSV's north-European Excel preference separates fields with semicolons.
			try (CsvListWriter csvListWriter = new CsvListWriter(stringWriter,
					CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
				csvWritingCallback.accept(csvListWriter);
			}
			// Read only after the inner try has closed the CSV writer, so its buffered output is
			// already in the StringWriter.
			return stringWriter.toString();
		} catch (IOException e) {
			// IOException from writing or closing becomes an HTTP 500. StorageException from the
			// callback propagates unchanged.
			throw new InternalServerErrorException("Error creating CSV string.", e);
		}
	}

	private CsvServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
