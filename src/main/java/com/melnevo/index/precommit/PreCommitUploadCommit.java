package com.melnevo.index.precommit;

import java.io.Serializable;
import java.util.Set;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.lib.commons.collections.PairList;

/**
 * A staging commit of a pre-commit upload on its pre-commit branch: the files it adds and changes (uniform path and
 * content), the files it deletes and which of them are test code, on top of its parent commit (the previous staging
 * commit of the branch, else the repository commit the upload is based on). Its timestamp is the time of its
 * creation, but always later than the parent's.
 */
public class PreCommitUploadCommit implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CommitDescriptor commit;
	private final CommitDescriptor parentCommit;
	private final PairList<String, String> newFiles;
	private final PairList<String, String> changedFiles;
	private final Set<String> deletedFiles;
	private final Set<String> testCodeFiles;

	/** Constructor; keeps the lists of new and changed files, copies the sets. */
	public PreCommitUploadCommit(String preCommitBranchName, CommitDescriptor parentCommit,
			PairList<String, String> newFiles, PairList<String, String> changedFiles, Set<String> deletedFiles,
			Set<String> testCodeFiles) {
		// The timestamp is the current time, but at least one past the parent's, so the commit
		// always sorts after its parent. Example: parent at 1000 and clock at 995 give 1001. A
		// null parent fails here.
		this.commit = new CommitDescriptor(preCommitBranchName,
				Math.max(System.currentTimeMillis(), parentCommit.getTimestamp() + 1));
		this.parentCommit = parentCommit;
		// The lists are kept as passed, not copied. Changing them later changes this commit.
		this.newFiles = newFiles;
		this.changedFiles = changedFiles;
		// The sets become immutable copies; null sets or null elements fail here.
		this.deletedFiles = Set.copyOf(deletedFiles);
		this.testCodeFiles = Set.copyOf(testCodeFiles);
	}

	/** Returns the commit (pre-commit branch and timestamp). */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the commit the upload is based on. */
	public CommitDescriptor getParentCommit() {
		return parentCommit;
	}

	/** Returns the added files with their content. */
	public PairList<String, String> getNewFiles() {
		return newFiles;
	}

	/** Returns the changed files with their new content. */
	public PairList<String, String> getChangedFiles() {
		return changedFiles;
	}

	/** Returns the deleted files. */
	public Set<String> getDeletedFiles() {
		return deletedFiles;
	}

	/** Returns the uploaded files that are test code. */
	public Set<String> getTestCodeFiles() {
		return testCodeFiles;
	}

	/** Returns whether the commit neither adds, changes nor deletes a file. */
	public boolean isEmpty() {
		// Test code flags do not count, since they change no file.
		return newFiles.isEmpty() && changedFiles.isEmpty() && deletedFiles.isEmpty();
	}
}
