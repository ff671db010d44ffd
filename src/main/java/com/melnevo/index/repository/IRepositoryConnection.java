package com.melnevo.index.repository;

import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;

import java.util.List;

import org.conqat.engine.core.pattern.StringTransformation;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;

/** A connection to the repository of a connector, open while one analysis step reads it. */
public interface IRepositoryConnection {

	/** Returns the identifier of the connector. */
	String getConnectionIdentifier();

	/** Returns whether the repository holds code (rather than, e.g., uploaded reports). */
	boolean isCodeRepository();

	/** Returns the transformation of the repository's branch names into those of the analysis. */
	StringTransformation getBranchTransformations();

	/** Adds the revisions of the repository that the tree does not hold yet, parents first. */
	CommitTreeExpansionResult expandCommitTree(BranchRenamingCommitTreeFacade commitTree) throws RepositoryException;

	/**
	 * Returns the files that the revision of the node changed relative to the given parent revision (all its files
	 * if there is none), as changes of the given commit.
	 */
	List<RepositoryChangeEntry> getChanges(ICommitTreeNode node, String parentRevision, CommitDescriptor commit)
			throws RepositoryException;

	/** Closes the connection. */
	void close() throws RepositoryException;
}
