package com.melnevo.core.log.profiler;

import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.service.DetailedServiceLog;
import com.melnevo.core.log.service.ShortServiceLog;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.store.IStore;

/**
 * The service logs of the calls made while a profiler ran, one log per profiler: {@link #setProfiler(UUID)} selects
 * the log that reads and writes go to.
 */
@Index(name = GlobalProfilerLogIndex.NAME)
public class GlobalProfilerLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "global-profiler-log";

	/** Constructor. */
	public GlobalProfilerLogIndex(IStore store) {
		// Until setProfiler is called the key prefix is empty, so reads and writes go to the
		// unprefixed log.
		super(store);
	}

	/** Selects the log of the profiler. */
	public void setProfiler(UUID profilerId) {
		// The 16 bytes of the UUID, high bits first, give each profiler its own key range.
		setKeyPrefix(ByteBuffer.allocate(16).putLong(profilerId.getMostSignificantBits())
				.putLong(profilerId.getLeastSignificantBits()).array());
	}
}
