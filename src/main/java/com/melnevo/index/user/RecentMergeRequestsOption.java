package com.melnevo.index.user;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.user.UserOptionIndex;

import org.conqat.engine.persistence.store.StorageException;

/**
 * User option {@value #OPTION_ID}: in which roles a user's merge requests are shown as recent; all by default.
 */
public class RecentMergeRequestsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "recent-merge-requests";

	/** Whether merge requests the user authored are shown. */
	public boolean showMergeRequestsWhereAuthor = true;

	/** Whether merge requests the user is assigned to are shown. */
	public boolean showMergeRequestsWhereAssignee = true;

	/** Whether merge requests the user reviews are shown. */
	public boolean showMergeRequestsWhereReviewer = true;

	/** Returns the user's option (key {@code <user>:}{@value #OPTION_ID}), the default if not set. */
	public static RecentMergeRequestsOption getRecentMergeRequestsOption(UserOptionIndex index, String username)
			throws StorageException {
		// A missing key gives null, which fails the instanceof test just like a value of another
		// class, so both cases return a fresh option with every role shown.
		if (index.getOption(username + ":" + OPTION_ID) instanceof RecentMergeRequestsOption option) {
			return option;
		}
		return new RecentMergeRequestsOption();
	}
}
