package com.melnevo.index.migration;

import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * The renaming of Clang-Tidy checks in analysis profile version 130: checks that Clang-Tidy moved to another module
 * take their new name, and so do their check options, whose names start with the check name and a colon.
 */
public final class MigrationVersion130ClangTidyCheckNames {

	/** The new check names by old check name. */
	private static final Map<String, String> NEW_CHECK_NAMES = Map.of(//
			"misc-assert-side-effect", "bugprone-assert-side-effect", //
			"misc-dangling-handle", "bugprone-dangling-handle", //
			"misc-fold-init-type", "bugprone-fold-init-type", //
			"misc-inaccurate-erase", "bugprone-inaccurate-erase", //
			"misc-string-constructor", "bugprone-string-constructor", //
			"misc-use-after-move", "bugprone-use-after-move", //
			"readability-implicit-bool-cast", "readability-implicit-bool-conversion", //
			"modernize-use-default", "modernize-use-equals-default");

	/** Renames the checks and their options, in whichever group they are. */
	public static final List<IJsonMigration> CHECK_OPTION_RENAMING = NEW_CHECK_NAMES.entrySet().stream()
			.map(check -> renameCheck(check.getKey(), check.getValue())).toList();

	private MigrationVersion130ClangTidyCheckNames() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migration that renames the check and its options in every group, keeping their values. */
	static IJsonMigration renameCheck(String oldCheckName, String newCheckName) {
		return analysisProfile -> {
			for (ObjectNode group : AnalysisProfileMigrationUtils.getAnalysisGroups(analysisProfile)) {
				// Groups without an options object are skipped.
				if (!(group.get(AnalysisProfileMigrationUtils.OPTIONS) instanceof ObjectNode options)) {
					continue;
				}
				// Rebuilding into a new object keeps the order of the options, with a renamed
				// option in the old one's place, and avoids changing the object being iterated.
				ObjectNode renamed = options.objectNode();
				for (Map.Entry<String, JsonNode> option : options.properties()) {
					String name = option.getKey();
					// The colon guard leaves longer check names that share the prefix untouched.
					// For example, "misc-use-after-move:Foo" becomes
					// "bugprone-use-after-move:Foo", but "misc-use-after-move-x" stays.
					if (name.equals(oldCheckName) || name.startsWith(oldCheckName + ":")) {
						name = newCheckName + name.substring(oldCheckName.length());
					}
					// If the new name is already present, whichever entry comes later in the group
					// keeps its value.
					renamed.set(name, option.getValue());
				}
				// The options are replaced even when nothing was renamed.
				group.set(AnalysisProfileMigrationUtils.OPTIONS, renamed);
			}
		};
	}
}
