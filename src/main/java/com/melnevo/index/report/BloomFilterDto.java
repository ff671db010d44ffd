package com.melnevo.index.report;

import java.util.Objects;

/** The transfer form of a {@link ByteArrayBloomFilter} (its serialized bits, Base64 in JSON). */
public record BloomFilterDto(byte[] data) {

	/** Creates the transfer form of the filter. */
	public static BloomFilterDto fromFilter(ByteArrayBloomFilter filter) {
		return new BloomFilterDto(filter.toBytes());
	}

	/** Restores the filter; fails with an {@link IllegalArgumentException} if the data is not a compatible filter. */
	public ByteArrayBloomFilter toFilter() {
		// Null data, e.g. a field missing in JSON, is read as no bytes. fromBytes rejects that
		// with an IllegalArgumentException instead of a NullPointerException.
		return ByteArrayBloomFilter.fromBytes(Objects.requireNonNullElse(data, new byte[0]));
	}
}
