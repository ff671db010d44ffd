package com.melnevo.core.ai;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** Records how much the configured AI engines are used: requests and tokens per engine name. */
@Index(name = AiEngineUsageIndex.NAME, valueClasses = AiEngineUsageIndex.AiEngineUsage.class)
public class AiEngineUsageIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "ai-engine-usage";

	/** The underlying store. */
	private final IStore store;

	/** Constructor. */
	public AiEngineUsageIndex(IStore store) {
		this.store = store;
	}

	/** Adds a request with the given numbers of tokens to the usage of the engine. */
	public synchronized void recordUsage(String engineName, long promptTokens, long completionTokens)
			throws StorageException {
		// The read and the write both happen under this instance's lock, so concurrent calls on it
		// do not lose counts.
		ValueIndex<AiEngineUsage> usages = ValueIndex.forSerializable(store);
		AiEngineUsage usage = getUsage(engineName);
		// Example: stored (2, 100, 40) plus a call with 30 prompt and 10 completion tokens gives
		// (3, 130, 50). An engine never used starts from zero, so its first call stores 1 request.
		usages.setValue(engineName, new AiEngineUsage(usage.requests() + 1, usage.promptTokens() + promptTokens,
				usage.completionTokens() + completionTokens));
	}

	/** Returns the usage of the engine, zero if it was never used. */
	public AiEngineUsage getUsage(String engineName) throws StorageException {
		AiEngineUsage usage = ValueIndex.<AiEngineUsage>forSerializable(store).getValue(engineName);
		// An unused engine yields zero usage rather than null, so recordUsage can add to it
		// directly.
		return usage == null ? new AiEngineUsage(0, 0, 0) : usage;
	}

	/**
	 * The usage of an engine.
	 *
	 * @param requests the number of completed requests
	 * @param promptTokens the tokens of the prompts, as the engine counted them
	 * @param completionTokens the tokens of the answers, as the engine counted them
	 */
	public record AiEngineUsage(long requests, long promptTokens, long completionTokens)
			implements java.io.Serializable {
	}
}
