package com.melnevo.core.accounts;

import org.conqat.engine.persistence.store.StorageException;

/** Gives the credentials of outside systems by name. */
@FunctionalInterface
public interface IExternalCredentialsProvider {

	/** Returns the credentials with the name, or {@code null} if there are none. */
	ExternalCredentials getExternalCredentials(String name) throws StorageException;
}
