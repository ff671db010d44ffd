package com.melnevo.core.user;

import java.util.Collection;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Stores the time of the last activity of each user in each project: key {@code <project id>/<username>}. Keys of a
 * project share a prefix, so the active users of a project can be scanned.
 */
@Index(name = ProjectUserActivityIndex.NAME, valueClasses = Long.class)
public class ProjectUserActivityIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "project-user-activity";

	private final ValueIndex<Long> activity;

	/** Constructor. */
	public ProjectUserActivityIndex(IStore store) {
		activity = ValueIndex.forSerializable(store);
	}

	/** Records that the users were active in the project at the timestamp. */
	public void recordActivity(PublicProjectId projectId, Collection<String> usernames, long timestamp)
			throws StorageException {
		for (String username : usernames) {
			// The stored value is overwritten without being compared, so the last write wins. Keys
			// look like "<project id>/<username>".
			activity.setValue(projectId + "/" + username, timestamp);
		}
	}
}
