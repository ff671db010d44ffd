package org.conqat.engine.persistence.store.util;

import org.conqat.engine.persistence.store.IKeyValueCallback;
import org.conqat.engine.persistence.store.StorageException;

/**
 * A scan callback whose handling may throw a {@link StorageException}. The first exception is kept and further
 * entries are skipped; the scanning code rethrows it with {@link #throwCaughtException()} after the scan.
 */
public abstract class ExceptionHandlingKeyValueCallbackBase implements IKeyValueCallback {

	/** The first exception thrown by {@link #callbackWithException(byte[], byte[])}. */
	private volatile StorageException caughtException;

	@Override
	public void callback(byte[] key, byte[] value) {
		// Once an exception is kept, later entries are skipped. So the exception that is rethrown
		// is always the first one.
		if (caughtException != null) {
			return;
		}
		try {
			callbackWithException(key, value);
		} catch (StorageException e) {
			// The override declares no checked exception. So the exception is kept until the
			// scanning code calls throwCaughtException.
			caughtException = e;
		}
	}

	/** Handles one entry of the scan. */
	protected abstract void callbackWithException(byte[] key, byte[] value) throws StorageException;

	/** Throws the exception caught during the scan, if any. */
	public void throwCaughtException() throws StorageException {
		// Returns normally if no entry failed.
		if (caughtException != null) {
			throw caughtException;
		}
	}
}
