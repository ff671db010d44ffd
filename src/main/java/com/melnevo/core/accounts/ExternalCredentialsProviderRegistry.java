package com.melnevo.core.accounts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Providers of credentials that are not stored in the {@link ExternalCredentialsIndex} but registered at run time
 * (e.g. those of a storage that uploads are migrated to); the index falls back to them for names it does not hold.
 */
public class ExternalCredentialsProviderRegistry {

	/** The instance. */
	private static final ExternalCredentialsProviderRegistry INSTANCE = new ExternalCredentialsProviderRegistry();

	/** The providers in the order of their registration. */
	private final List<IExternalCredentialsProvider> providers = new CopyOnWriteArrayList<>();

	/**
	 * The single instance is shared by the whole process, so a registration is visible to every
	 * index.
	 */
	private ExternalCredentialsProviderRegistry() {
	}

	/** Returns the instance. */
	public static ExternalCredentialsProviderRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the provider, which answers {@code null} for the names it does not know. */
	public void registerProvider(IExternalCredentialsProvider provider) {
		// The copy-on-write list lets providers register while lookups iterate. There is no
		// duplicate check, so a provider registered twice is asked twice.
		providers.add(provider);
	}

	/** Returns the credentials of the name from the first provider that knows them, or {@code null}. */
	public ExternalCredentials getExternalCredentials(String name) throws StorageException {
		// Order matters: when several providers know a name, the one registered earliest wins.
		for (IExternalCredentialsProvider provider : providers) {
			ExternalCredentials credentials = provider.getExternalCredentials(name);
			if (credentials != null) {
				return credentials;
			}
		}
		// This includes the case where no provider is registered.
		return null;
	}
}
