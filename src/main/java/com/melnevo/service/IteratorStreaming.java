package com.melnevo.service;

import com.fasterxml.jackson.core.JsonGenerator;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.core.stream.IIteratorWithException;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.StorageIterator;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** Streams the elements of a {@link StorageIterator} into a response while the iterator reads them. */
public final class IteratorStreaming {

	private IteratorStreaming() {
	}

	/**
	 * Returns a CSV (separated by semicolons, as the other CSV downloads) with the header and one row per element of
	 * the iterator.
	 */
	public static <T> StreamingOutput createCsvStreamFromStorageIterator(String[] header, Function<T, String[]> toRow,
			StorageIterator<T, StorageException> iterator) {
		// The lambda runs only when the response is written, so the iterator is read during
		// writing and can be consumed only once.
		return output -> {
			CsvListWriter writer = new CsvListWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8),
					CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
			writer.writeHeader(header);
			try {
				while (iterator.hasNext()) {
					// Each element becomes one row, and each entry of the array is one column.
					writer.write((Object[]) toRow.apply(iterator.next()));
				}
			} catch (StorageException e) {
				// StreamingOutput may throw only IOException, so storage failures are wrapped.
				// Rows written before the failure are already in the response.
				throw new IOException("Reading the rows failed: " + e.getMessage(), e);
			}
			// The writer is flushed but not closed, because closing it would also close the
			// response stream underneath.
			writer.flush();
		};
	}

	/** Returns a CSV (as {@link #createCsvStreamFromStorageIterator}) with one row per element of the iterator. */
	public static <T> StreamingOutput createCsvStreamFromIterator(String[] header, Function<T, String[]> toRow,
			IIteratorWithException<T, ? extends Exception> iterator) {
		// This adapts any exception of the iterator to a StorageException with the original as
		// cause, so both CSV variants share one writer.
		return createCsvStreamFromStorageIterator(header, toRow, new StorageIterator<>() {
			@Override
			public boolean hasNext() throws StorageException {
				try {
					return iterator.hasNext();
				} catch (Exception e) {
					throw new StorageException(e);
				}
			}

			@Override
			public T next() throws StorageException {
				try {
					return iterator.next();
				} catch (Exception e) {
					throw new StorageException(e);
				}
			}
		});
	}

	/** Returns a JSON array of the elements of the iterator. */
	public static <T> StreamingOutput createJsonStreamFromStorageIterator(StorageIterator<T, StorageException> iterator) {
		return output -> {
			// Closing the generator flushes what it buffered. If reading fails, the array is left
			// without its closing bracket.
			try (JsonGenerator generator = JsonUtils.getObjectMapper().createGenerator(output)) {
				generator.writeStartArray();
				while (iterator.hasNext()) {
					generator.writeObject(iterator.next());
				}
				generator.writeEndArray();
			} catch (StorageException e) {
				throw new IOException("Reading the elements failed: " + e.getMessage(), e);
			}
		};
	}
}
