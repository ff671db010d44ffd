package com.melnevo.index.tracking.index;

import java.io.Serializable;
import java.net.URI;
import java.util.Optional;

import com.melnevo.index.report.BloomFilterDto;
import com.melnevo.index.report.ByteArrayBloomFilter;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The state of the remote finding id tracking of a project: the finding lookup URL of the remote instance, the
 * remote's Bloom filter of finding ids as last fetched, and since when the circuit breaker is open. It is opened
 * without history and not rolled back.
 */
@Index(name = RemoteTrackingStateIndex.NAME, options = EStorageOption.NO_ROLLBACK)
public class RemoteTrackingStateIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "remote-tracking-state";

	/**
	 * Three keys share one value index; each key fixes its value type: String for the URL, byte[]
	 * for the filter, Long for the breaker.
	 */
	private static final String FINDING_LOOKUP_URL_KEY = "finding-lookup-url";

	private static final String BLOOM_FILTER_KEY = "bloom-filter";

	private static final String BREAKER_OPENED_KEY = "breaker-opened";

	private final ValueIndex<Serializable> delegate;

	/** Constructor. */
	public RemoteTrackingStateIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the finding lookup URL of the remote instance, if one is set. */
	public Optional<URI> getFindingLookupURL() throws StorageException {
		// The cast must match setFindingLookupURL, which stores the URI's string form.
		return Optional.ofNullable((String) delegate.getValue(FINDING_LOOKUP_URL_KEY)).map(URI::create);
	}

	/** Sets the finding lookup URL of the remote instance; {@code null} removes it. */
	public void setFindingLookupURL(URI url) throws StorageException {
		// Stored as a String, which getFindingLookupURL casts back and parses.
		delegate.setValue(FINDING_LOOKUP_URL_KEY, url == null ? null : url.toString());
	}

	/** Returns the persisted remote Bloom filter, if any. */
	public Optional<ByteArrayBloomFilter> getBloomFilter() throws StorageException {
		// The cast must match setBloomFilter, which stores the DTO's bytes.
		return Optional.ofNullable((byte[]) delegate.getValue(BLOOM_FILTER_KEY))
				.map(data -> new BloomFilterDto(data).toFilter());
	}

	/** Persists the remote Bloom filter. */
	public void setBloomFilter(ByteArrayBloomFilter filter) throws StorageException {
		// Stored as the DTO's bytes; getBloomFilter rebuilds the filter from them.
		delegate.setValue(BLOOM_FILTER_KEY, BloomFilterDto.fromFilter(filter).data());
	}

	/** Removes the persisted remote Bloom filter. */
	public void removeBloomFilter() throws StorageException {
		delegate.removeValue(BLOOM_FILTER_KEY);
	}

	/** Returns when (milliseconds since 1970) the circuit breaker was opened, if it is open. */
	public Optional<Long> getBreakerOpenedTimestamp() throws StorageException {
		// The cast must match the boxed Long written by setBreakerOpenedTimestamp.
		return Optional.ofNullable((Long) delegate.getValue(BREAKER_OPENED_KEY));
	}

	/** Records when the circuit breaker was opened; {@code null} closes it. */
	public void setBreakerOpenedTimestamp(Long timestamp) throws StorageException {
		// A boxed Long so that null can close the breaker.
		delegate.setValue(BREAKER_OPENED_KEY, timestamp);
	}
}
