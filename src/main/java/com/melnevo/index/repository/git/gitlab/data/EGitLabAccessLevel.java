package com.melnevo.index.repository.git.gitlab.data;

/** The access levels of GitLab project and group members, with GitLab's numeric values. */
public enum EGitLabAccessLevel {

	/** No membership. */
	NO_ACCESS(0),

	/** Guest. */
	GUEST(10),

	/** Reporter: may read the code. */
	REPORTER(20),

	/** Developer. */
	DEVELOPER(30),

	/** Maintainer. */
	MAINTAINER(40),

	/** Owner. */
	OWNER(50);

	private final int level;

	EGitLabAccessLevel(int level) {
		this.level = level;
	}

	/** Returns GitLab's numeric value of the level. */
	public int getLevel() {
		return level;
	}

	/** Returns the highest level whose value is at most the given one. */
	public static EGitLabAccessLevel fromLevel(int level) {
		// values() runs in declaration order, with ascending levels, so the last match wins. For
		// example, 35 gives DEVELOPER, and any value below 0 gives NO_ACCESS.
		EGitLabAccessLevel result = NO_ACCESS;
		for (EGitLabAccessLevel accessLevel : values()) {
			if (accessLevel.level <= level) {
				result = accessLevel;
			}
		}
		return result;
	}
}
