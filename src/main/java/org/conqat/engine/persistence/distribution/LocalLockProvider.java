package org.conqat.engine.persistence.distribution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** A lock provider for a single JVM: one {@link ReentrantLock} per name. */
public class LocalLockProvider implements ILockProvider {

	/** The locks by name. */
	private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

	@Override
	public Lock obtainLock(String name) {
		// The same name always yields the same ReentrantLock. Locks are never removed, so the map
		// grows with each new name.
		return locks.computeIfAbsent(name, key -> new ReentrantLock());
	}
}
