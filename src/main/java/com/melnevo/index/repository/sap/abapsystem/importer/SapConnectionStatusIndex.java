package com.melnevo.index.repository.sap.abapsystem.importer;

import com.melnevo.index.repository.status.ProjectConnectorStatus.EConnectorStatus;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;
import org.jspecify.annotations.Nullable;

/**
 * The state of each SAP connection as the SAP importer, which exports ABAP sources into the Git repository of the
 * connection, last recorded it, with a message; by SAP connection id. A connection without a recorded state has none.
 */
@Index(name = SapConnectionStatusIndex.NAME)
public class SapConnectionStatusIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "sap-connection-status";

	/** The states with their messages, by SAP connection id. */
	private final ValueIndex<Pair<ESapConnectionState, @Nullable String>> delegate;

	/** Constructor. */
	public SapConnectionStatusIndex(IStore store) {
		// Values are stored by Java serialization, so the state, the message and the pair must
		// stay serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the state of the SAP connection with its message, or {@code null} if none is recorded. */
	public @Nullable Pair<ESapConnectionState, @Nullable String> getStatus(String sapConnectionIdentifier)
			throws StorageException {
		return delegate.getValue(sapConnectionIdentifier);
	}

	/** Records the state of the SAP connection with its message. */
	public void setStatus(String sapConnectionIdentifier, ESapConnectionState state, @Nullable String message)
			throws StorageException {
		// Replaces any earlier state. Only the latest state and message are kept, and the message
		// may be null.
		delegate.setValue(sapConnectionIdentifier, new Pair<>(state, message));
	}

	/** The state of an SAP connection. */
	public enum ESapConnectionState {

		/** The connection is set up, no export has finished yet. */
		INITIALIZING(EConnectorStatus.INIT),

		/** The last export succeeded. */
		CONNECTED(EConnectorStatus.HEALTHY),

		/** The last export succeeded with problems, e.g. objects that could not be read. */
		DEGRADED(EConnectorStatus.WARNING),

		/** The last export failed, e.g. because the SAP system could not be reached. */
		FAILED(EConnectorStatus.ERROR);

		/** The status of a connector whose SAP connection is in this state. */
		private final EConnectorStatus connectorStatus;

		/**
		 * Each state maps to exactly one connector status, fixed at declaration.
		 */
		ESapConnectionState(EConnectorStatus connectorStatus) {
			this.connectorStatus = connectorStatus;
		}

		/** Returns the status of a connector whose SAP connection is in this state. */
		public EConnectorStatus convertToProjectConnectorStatus() {
			// The same SAP state always gives the same connector status, e.g. DEGRADED gives
			// WARNING.
			return connectorStatus;
		}
	}
}
