package org.conqat.engine.persistence.distribution;

import java.util.concurrent.locks.Lock;

/** Hands out named locks; the same name always yields a lock on the same resource. */
public interface ILockProvider {

	/** Returns the (reentrant) lock with the given name; the caller locks and unlocks it. */
	Lock obtainLock(String name);
}
