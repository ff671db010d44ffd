package com.melnevo.service.project.project_creation_wizard;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Proposes the patterns of the important branches of a repository for the connector option {@code Important
 * Branches}: the target branches of open merge requests, the branches the platform protects and the usual main
 * branches ({@code main}, {@code master}, {@code develop}) that exist. Of branches in a folder (e.g.
 * {@code release/1.0}) the folder is proposed ({@code release/.*}) once two important branches lie in it.
 */
public class ImportantBranchCalculator {

	/** Names of branches that are important wherever they exist. */
	private static final Set<String> USUAL_MAIN_BRANCHES = Set.of("main", "master", "develop");

	/**
	 * A TreeSet, so a branch named by several sources counts once in the folder count below.
	 */
	private final Set<String> importantBranches = new TreeSet<>();

	/** Constructor. */
	public ImportantBranchCalculator(List<String> mergeRequestTargetBranches, List<String> allBranches,
			List<String> protectedBranches) {
		importantBranches.addAll(mergeRequestTargetBranches);
		importantBranches.addAll(protectedBranches);
		// The usual main branches are added only if the repository has them.
		allBranches.stream().filter(USUAL_MAIN_BRANCHES::contains).forEach(importantBranches::add);
	}

	/** Escapes the characters of the branch name that have a meaning in regular expressions. */
	private static String escape(String branch) {
		// A backslash goes before each special character, so release/1.0 becomes release/1\.0; '/'
		// is left unchanged.
		return branch.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
	}

	/** Returns the patterns (regular expressions) of the important branches, sorted. */
	public List<String> getImportantBranchPattern() {
		Set<String> patterns = new TreeSet<>();
		for (String branch : importantBranches) {
			int folderEnd = branch.lastIndexOf('/');
			String folder = branch.substring(0, folderEnd + 1);
			// folderEnd > 0 excludes names without '/', whose empty folder would prefix every
			// branch, and names starting with '/'. The count includes the branch itself, so one
			// other branch in the folder is needed. For example, release/1.0 and release/2.0 both
			// yield release/.*, which the set keeps once.
			if (folderEnd > 0 && importantBranches.stream().filter(other -> other.startsWith(folder)).count() > 1) {
				patterns.add(escape(folder) + ".*");
			} else {
				patterns.add(escape(branch));
			}
		}
		return List.copyOf(patterns);
	}
}
