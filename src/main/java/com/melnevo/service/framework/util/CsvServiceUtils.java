package com.melnevo.service.framework.util;

import com.melnevo.core.rest.MoreMediaTypes;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.function.ConsumerWithTwoExceptions;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** Utility class to create CSV files within the service. */
public class CsvServiceUtils {

	/**
	 * Appended after a dot to the caller's file name, so callers pass the name without an
	 * extension.
	 */
	public static final String CSV_FILE_EXTENSION = "csv";

	/**
	 * Generates a CSV {@link Response}. The CSV writing processing is delegated to a {@link ConsumerWithTwoExceptions}.
	 *
	 * @param csvFileName         name of the generated CSV file
	 * @param csvWritingCallback a callback called when the csv creation can be executed. The given
	 *                            {@link CsvListWriter} is closed after that.
	 * @throws InternalServerErrorException if the csv response could not be generated.
	 * @throws StorageException if a function argument is a store, and the storage errors.
	 */
	public static Response createCsvResponse(String csvFileName, ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServerErrorException, StorageException {
		// The whole CSV is built in memory before the response is created, so an IOException
		// surfaces here as a 500 and never in the middle of a download.
		String csvString = createCsvString(csvWritingCallback);
		return ResponseUtils.getFileDownloadResponse(csvString, MoreMediaTypes.TEXT_CSV_TYPE,
				csvFileName + "." + CSV_FILE_EXTENSION);
	}
	/**
	 * Generates a CSV string. The CSV writing processing is delegated to a {@link ConsumerWithTwoExceptions}.
	 *
	 * @param csvWritingCallback a callback called when the csv creation can be executed. The given
	 *                            {@link CsvListWriter} is closed after that.
	 * @throws InternalServerErrorException if the CSV response could not be generated.
	 * @throws StorageException if a function argument is a store, and the storage errors.
	 */
    public static String createCsvString(ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServerErrorException, StorageException {
		// Writing to a StringWriter does not itself fail. IOException can only come from the
		// callback or from closing the CSV writer, and both end up as an
		// InternalServerErrorException.
		try (StringWriter stringWriter = new StringWriter()) {
			// This preference uses semicolons as separators, which Excel expects in locales that
			// use a decimal comma.
			try (CsvListWriter csvListWriter = new CsvListWriter(stringWriter,
					CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
				// The callback must not keep the writer, because it is closed right after this
				// call returns.
				csvWritingCallback.accept(csvListWriter);
			}
			// The inner try must close the CSV writer before this read, so that any buffered rows
			// are flushed into the string.
			return stringWriter.toString();
		} catch (IOException e) {
			throw new InternalServerErrorException("Error creating CSV string.", e);
		}
	}
}
