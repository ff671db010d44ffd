package org.conqat.engine.persistence.store;

/** Callback receiving the entries of a store scan. */
@FunctionalInterface
public interface IKeyValueCallback {

	/** Called for each entry of a scan. */
	void callback(byte[] key, byte[] value);
}
