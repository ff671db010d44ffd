package com.melnevo.core.analysis.configuration.model;

import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.index.IndexLayer;

import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * What a project configuration is set up with: the user who changes it, the storage and the reason of the change.
 */
public class ConfigurationInitializationContext {

	/** The name of the user who changes the configuration. */
	private final String username;

	/** The storage. */
	private final IndexLayer indexLayer;

	/** The credentials of outside systems that connectors name. */
	private final IExternalCredentialsProvider credentialsProvider;

	/** Why the configuration is set up. */
	private final EInitializationReason reason;

	/** Constructor. */
	public ConfigurationInitializationContext(String username, IndexLayer indexLayer,
			IExternalCredentialsProvider credentialsProvider, EInitializationReason reason) {
		this.username = username;
		this.indexLayer = indexLayer;
		this.credentialsProvider = credentialsProvider;
		this.reason = reason;
	}

	/** Constructor for a context that only reads connectors (no user, reason {@link EInitializationReason#OTHER}). */
	public ConfigurationInitializationContext(IndexLayer indexLayer, IExternalCredentialsProvider credentialsProvider) {
		// The username stays null here, so callers of getUsername must accept null.
		this(null, indexLayer, credentialsProvider, EInitializationReason.OTHER);
	}

	/** Returns the name of the user who changes the configuration. */
	public String getUsername() {
		// This is null for contexts made without a user.
		return username;
	}

	/** Returns the storage. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the global storage system. */
	public GlobalStorageSystem getGlobalStorageSystem() {
		// This opens the global storage system through the index layer on every call.
		return indexLayer.openGlobalStorageSystem();
	}

	/** Returns the credentials of outside systems that connectors name. */
	public IExternalCredentialsProvider getCredentialsProvider() {
		return credentialsProvider;
	}

	/** Returns why the configuration is set up. */
	public EInitializationReason getReason() {
		return reason;
	}

	/** Why a configuration is set up. */
	public enum EInitializationReason {

		/** A project is created or its configuration is replaced. */
		PROJECT_CREATION,

		/** Anything else, e.g. a connector loaded to answer a request. */
		OTHER
	}
}
