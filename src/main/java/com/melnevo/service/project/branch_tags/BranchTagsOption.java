package com.melnevo.service.project.branch_tags;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.conqat.engine.persistence.store.StorageException;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;

/** Project option {@code branch-tags}: tags given to the branches whose names match a regular expression. */
public class BranchTagsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "branch-tags";

	/** The regular expression of the branch names for each tag. */
	@JsonProperty("branchPatternsByTag")
	public HashMap<String, String> branchPatternsByTag = new HashMap<>();

	/** Returns the option set for the project, or the default (no tags) if none is set. */
	public static BranchTagsOption getBranchTagsOption(ProjectOptionIndex projectOptionIndex) throws StorageException {
		BranchTagsOption option = ProjectOptionRegistry.getInstance().getOption(ProjectOptionRegistry.PROJECT_SCOPE,
				OPTION_ID, null, BranchTagsOption.class, projectOptionIndex);
		if (option == null) {
			// The default is a fresh instance and is not stored, so changes to it do not alter the
			// project option.
			return new BranchTagsOption();
		}
		return option;
	}

	/** Returns the tags of a branch: those whose pattern matches the whole branch name. */
	public Function<String, Set<String>> getBranchTagSupplier() {
		// Patterns are compiled once, when the supplier is created. Later changes to
		// branchPatternsByTag do not affect it, and an invalid expression throws here rather than
		// per branch.
		Map<String, Pattern> patterns = new HashMap<>();
		branchPatternsByTag.forEach((tag, pattern) -> patterns.put(tag, Pattern.compile(pattern)));
		return branch -> {
			// The TreeSet returns tags sorted, and a branch matching no pattern gets an empty set.
			Set<String> tags = new TreeSet<>();
			patterns.forEach((tag, pattern) -> {
				// matches() needs the whole name to match, so release/.* tags release/1.0 but not
				// hotfix/release/1.0.
				if (pattern.matcher(branch).matches()) {
					tags.add(tag);
				}
			});
			return tags;
		};
	}
}
