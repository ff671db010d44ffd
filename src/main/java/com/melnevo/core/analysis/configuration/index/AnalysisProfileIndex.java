package com.melnevo.core.analysis.configuration.index;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The analysis profiles of the server by name. */
@Index(name = AnalysisProfileIndex.NAME, valueClasses = AnalysisProfile.class)
public class AnalysisProfileIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "analysis-profiles";

	/** The profiles by name. */
	private final ValueIndex<AnalysisProfile> profiles;

	/** Constructor. */
	public AnalysisProfileIndex(IStore store) {
		// AnalysisProfile and the indicators and groups it holds all implement Serializable, which
		// this index is built for.
		profiles = ValueIndex.forSerializable(store);
	}

	/** Stores the profile under its name, replacing one of the same name. */
	public void setProfile(AnalysisProfile profile) throws StorageException {
		// Profiles are keyed by name, so storing a second profile with the same name replaces the
		// first.
		profiles.setValue(profile.getName(), profile);
	}

	/** Returns the profile of the name, {@code null} if there is none. */
	public AnalysisProfile getProfile(String name) throws StorageException {
		return profiles.getValue(name);
	}
}
