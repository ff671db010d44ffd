package com.melnevo.index.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

/**
 * A Bloom filter over byte arrays: {@link #contains(byte[])} is true for every element put and false, but for a
 * small rate of false positives, for all others.
 */
public class ByteArrayBloomFilter {

	/** The rate of false positives at the expected number of elements. */
	private static final double FALSE_POSITIVE_PROBABILITY = 0.01;

	/** The underlying filter. */
	private final BloomFilter<byte[]> filter;

	/** Creates an empty filter sized for the expected number of elements. */
	public ByteArrayBloomFilter(int expectedElements) {
		// Guava rejects a negative expected count. Clamping to at least 1 turns zero or negative
		// counts into a filter sized for one element. Past the expected number of elements, the
		// false positive rate rises above 1%.
		this(BloomFilter.create(Funnels.byteArrayFunnel(), Math.max(1, expectedElements), FALSE_POSITIVE_PROBABILITY));
	}

	private ByteArrayBloomFilter(BloomFilter<byte[]> filter) {
		this.filter = filter;
	}

	/** Adds the element. */
	public void put(byte[] element) {
		filter.put(element);
	}

	/** Returns whether the element may have been put (false means it certainly was not). */
	public boolean contains(byte[] element) {
		return filter.mightContain(element);
	}

	/** Returns the serialized form of the filter. */
	byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			filter.writeTo(out);
		} catch (IOException e) {
			// writeTo declares IOException, but it is wrapped because the target is an in-memory
			// stream.
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** Reads a filter from its serialized form; fails with an {@link IllegalArgumentException} if it is not one. */
	static ByteArrayBloomFilter fromBytes(byte[] bytes) {
		try {
			// The funnel must match the one used when the filter was written, which here is the
			// byte array funnel in both directions.
			return new ByteArrayBloomFilter(BloomFilter.readFrom(new ByteArrayInputStream(bytes), Funnels.byteArrayFunnel()));
		} catch (IOException | RuntimeException e) {
			throw new IllegalArgumentException("Not a serialized Bloom filter over byte arrays", e);
		}
	}
}
