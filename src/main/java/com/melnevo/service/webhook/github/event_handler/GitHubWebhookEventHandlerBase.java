package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.index.IndexLayer;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.persistence.store.StorageException;

/** Handles the payload of one kind of GitHub webhook event. */
public abstract class GitHubWebhookEventHandlerBase {

	/** The storage. */
	protected final IndexLayer indexLayer;

	/** Constructor. */
	protected GitHubWebhookEventHandlerBase(IndexLayer indexLayer) {
		// Subclasses open the indexes they read and write through this layer.
		this.indexLayer = indexLayer;
	}

	/** Handles the JSON payload of the event. */
	public abstract void handle(String eventPayload) throws StorageException, JsonSerializationException;
}
