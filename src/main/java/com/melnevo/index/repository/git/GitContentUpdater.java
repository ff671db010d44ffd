package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.model.option.CollectionOptionDescriptorBase;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeEntry.EChangeType;
import com.melnevo.index.repository.RepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryContentIndex;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Stores what a commit of a Git repository brings to the project: the text of the files it adds or changes (of those
 * the connector's include and exclude patterns select) in the {@link RepositoryContentIndex} at the commit, its entry
 * in the {@link RepositoryLogIndex}, and its branch in the {@link ProjectRepositoryChangeIndex}. A commit that was
 * dropped as empty brings nothing.
 */
public class GitContentUpdater extends ChangeProcessorAnalysisStep {

	/** The repository. */
	@StepParameterObject
	private GitRepositoryConnector connector;

	/** The Ant patterns of the analysed files. */
	@StepParameter(RepositoryConnectorDescriptorBase.INCLUDE_PATTERNS_PARAMETER)
	private String includePatterns;

	/** The Ant patterns of the files that are not analysed. */
	@StepParameter(value = RepositoryConnectorDescriptorBase.EXCLUDE_PATTERNS_PARAMETER, optional = true)
	private String excludePatterns = "";

	/** The regular expressions of the file parts that are not analysed. */
	@StepParameter(value = RepositoryConnectorDescriptorBase.TEXT_FILTER_PARAMETER, optional = true)
	private String textFilter = "";

	/** The regular expressions of the file contents that are not analysed at all. */
	@StepParameter(value = RepositoryConnectorDescriptorBase.CONTENT_EXCLUDE_PARAMETER, optional = true)
	private String contentExclude = "";

	/** The encoding of the files. */
	@StepParameter(value = RepositoryConnectorDescriptorBase.ENCODING_PARAMETER, optional = true)
	private String encoding = "UTF-8";

	/** The commit tree of the connector. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private CommitTreeIndex commitTreeIndex;

	/** The changed files of the connector's commits. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private RepositoryChangeIndex changeIndex;

	/** The repository log. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex logIndex;

	/** The branches of the project. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectRepositoryChangeIndex projectChangeIndex;

	@Override
	public void execute() throws StorageException, RepositoryException {
		CommitDescriptor commit = getSchedulingCommit();
		// The scheduling commit carries the branch and the adjusted timestamp, which together
		// identify the node.
		ICommitTreeNode node = commitTreeIndex.loadTree().getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		CCSMAssert.isNotNull(node, () -> "The commit tree has no node for " + commit);
		// An empty node writes nothing: no content, no log entry and no branch.
		if (node.getState() == ECommitTreeNodeState.EMPTY) {
			return;
		}
		IncludeExcludeAntPatternSupport selectedFiles = new IncludeExcludeAntPatternSupport(
				CollectionOptionDescriptorBase.parseStringToListOfStrings(includePatterns),
				CollectionOptionDescriptorBase.parseStringToListOfStrings(excludePatterns));
		// Opened at the commit, so the content written here belongs to this commit.
		RepositoryContentIndex contentIndex = getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId())
				.openProjectIndex(RepositoryContentIndex.class, HistoryAccessOption.readCommit(commit));
		List<RepositoryChangeEntry> changes = changeIndex.getChangedFiles(commit);
		List<Pattern> textFilterPatterns = compile(textFilter);
		List<Pattern> contentExcludePatterns = compile(contentExclude);
		// One counter per change type, indexed by ordinal. Every change is counted, including
		// files the patterns do not select, so the log entry counts all changed files.
		int[] counts = new int[EChangeType.values().length];
		try (GitRepositoryConnection connection = connector.createConnection()) {
			for (RepositoryChangeEntry change : changes) {
				counts[change.type().ordinal()]++;
				// A deleted file is removed whether or not the patterns select it.
				if (change.type() == EChangeType.DELETED) {
					contentIndex.removeContent(change.path());
				} else if (selectedFiles.isIncluded(change.path())) {
					// An unknown encoding name makes Charset.forName throw, and the step fails.
					String content = new String(connection.readContent(change.contentId()), Charset.forName(encoding));
					// The content exclude patterns are tested on the unfiltered text. A match
					// removes the file, so a file that starts to match disappears from the index
					// at this commit.
					if (contentExcludePatterns.stream().noneMatch(pattern -> pattern.matcher(content).find())) {
						// The text filter is applied before filterContent, so subclasses see
						// blanked text.
						contentIndex.setContent(change.path(), filterContent(blankMatches(content, textFilterPatterns)));
					} else {
						contentIndex.removeContent(change.path());
					}
				}
			}
			// The revision comes from the node, because the descriptor holds only the branch and
			// the adjusted timestamp.
			RevCommit revCommit = connection.getCommit(node.getRevision().getRevision());
			logIndex.setEntry(new RepositoryLogEntry(revCommit.name(), commit, revCommit.getFullMessage(),
					revCommit.getAuthorIdent().getName(), counts[EChangeType.ADDED.ordinal()],
					counts[EChangeType.MODIFIED.ordinal()], counts[EChangeType.DELETED.ordinal()],
					connector.getConnectorIdentifier(), ECommitType.CODE_COMMIT, null));
		}
		// The branch is added only after the connection is closed and the log entry is written.
		projectChangeIndex.addBranch(commit.getBranchName());
	}

	/**
	 * Returns the content of a file as it is analysed, from its text with the text filter applied. Connectors whose
	 * files need more filtering override this.
	 */
	protected String filterContent(String content) {
		return content;
	}

	/** Replaces every character that one of the patterns matches by a blank, except line breaks, which stay. */
	protected static String blankMatches(String content, List<Pattern> patterns) {
		// Blanking keeps the length and the line breaks, so positions and line numbers of the
		// remaining text stay as they were.
		StringBuilder result = new StringBuilder(content);
		for (Pattern pattern : patterns) {
			// Each pattern matches the original text rather than the partly blanked result, so
			// overlapping matches blank their union. For example, "a//x\nb" with the pattern //.*
			// becomes "a   \nb".
			Matcher matcher = pattern.matcher(content);
			while (matcher.find()) {
				for (int i = matcher.start(); i < matcher.end(); i++) {
					if (result.charAt(i) != '\n' && result.charAt(i) != '\r') {
						result.setCharAt(i, ' ');
					}
				}
			}
		}
		return result.toString();
	}

	/** Compiles the regular expressions of an option value (one per line or comma-separated). */
	private static List<Pattern> compile(String regexes) {
		// An invalid regular expression makes Pattern.compile throw, so the step fails.
		return CollectionOptionDescriptorBase.parseStringToListOfStrings(regexes).stream().map(Pattern::compile)
				.toList();
	}

	@Override
	public Set<String> getWriteStores() {
		// The content index is opened by hand in execute rather than through a field, so its store
		// is declared here.
		Set<String> stores = new HashSet<>(super.getWriteStores());
		stores.add(RepositoryContentIndex.NAME);
		return stores;
	}
}
