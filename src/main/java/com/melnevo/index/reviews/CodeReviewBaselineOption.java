package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;

import org.conqat.engine.persistence.store.StorageException;

/** Project option {@code code-review-baseline}: review statuses set at or before this time no longer count. */
public class CodeReviewBaselineOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "code-review-baseline";

	/** The baseline (milliseconds). */
	@JsonProperty("baseline")
	public long baseline;

	/** Returns the project's baseline, 0 if none is set. */
	public static long getBaselineOption(ProjectOptionIndex projectOptionIndex) throws StorageException {
		// The option is read at project scope and is null when the project has not set it.
		CodeReviewBaselineOption option = ProjectOptionRegistry.getInstance().getOption(
				ProjectOptionRegistry.PROJECT_SCOPE, OPTION_ID, null, CodeReviewBaselineOption.class, projectOptionIndex);
		if (option == null) {
			// With 0, only statuses set at or before the epoch stop counting.
			return 0;
		}
		return option.baseline;
	}
}
