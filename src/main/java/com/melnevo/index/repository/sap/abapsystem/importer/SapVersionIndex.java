package com.melnevo.index.repository.sap.abapsystem.importer;

import java.util.HashMap;
import java.util.Map;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The versions of each SAP system as the SAP importer last read them, by SAP connection id. */
@Index(name = SapVersionIndex.NAME)
public class SapVersionIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "sap-versions";

	/** The versions by SAP connection id. */
	private final ValueIndex<SapVersion> delegate;

	/** Constructor. */
	public SapVersionIndex(IStore store) {
		// Values are kept in Java serialized form, so SapVersion must stay compatible with what
		// was stored before.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the recorded versions by SAP connection id. */
	public Map<String, SapVersion> getVersionsByConnectionId() throws StorageException {
		// A new map on each call, filled with one read per stored connection id.
		Map<String, SapVersion> versions = new HashMap<>();
		for (String connectionId : delegate.getAllKeys()) {
			versions.put(connectionId, delegate.getValue(connectionId));
		}
		return versions;
	}

	/** Records the versions of the SAP system of the connection. */
	public void setVersion(String connectionId, SapVersion version) throws StorageException {
		// Replaces any earlier record for the same connection id.
		delegate.setValue(connectionId, version);
	}
}
