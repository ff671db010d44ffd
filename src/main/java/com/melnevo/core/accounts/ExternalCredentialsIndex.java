package com.melnevo.core.accounts;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Keeps the credentials of outside systems by name; names it does not hold are looked up in the
 * {@link ExternalCredentialsProviderRegistry}.
 */
@Index(name = ExternalCredentialsIndex.NAME, valueClasses = ExternalCredentials.class)
public class ExternalCredentialsIndex implements IGlobalIndex, IExternalCredentialsProvider {

	/** The name of the index. */
	public static final String NAME = "external-credentials";

	/** The credentials by name. */
	private final ValueIndex<ExternalCredentials> delegate;

	/** Constructor. */
	public ExternalCredentialsIndex(IStore store) {
		// Values are stored by Java serialization, so ExternalCredentials must stay Serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	@Override
	public ExternalCredentials getExternalCredentials(String name) throws StorageException {
		// Stored credentials take precedence. A registered provider is asked only for names the
		// index does not hold, so it cannot override a stored entry.
		ExternalCredentials credentials = delegate.getValue(name);
		if (credentials == null) {
			// This still returns null when no provider knows the name.
			return ExternalCredentialsProviderRegistry.getInstance().getExternalCredentials(name);
		}
		return credentials;
	}

	/** Stores the credentials under their name. */
	public void setExternalCredentials(ExternalCredentials credentials) throws StorageException {
		delegate.setValue(credentials.name, credentials);
	}
}
