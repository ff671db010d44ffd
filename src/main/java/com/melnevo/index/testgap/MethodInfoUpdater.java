package com.melnevo.index.testgap;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.region.OffsetBasedRegion;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * Updates the {@link MethodInfoIndex} at a commit from the method entities of the shallow parser: each method of an
 * analysed file keeps the addition timestamp of its predecessor (the method of the same key before the commit) and,
 * if its code (without comments) is unchanged, the predecessor's last update commit and changes; otherwise the commit
 * is its last update and is added to its changes with its message. The methods of deleted files are removed.
 */
public class MethodInfoUpdater {

	/** The index at the commit; read before writing, it holds the methods before the commit. */
	private final MethodInfoIndex methodInfoIndex;

	/** The commit. */
	private final CommitDescriptor commit;

	/** The message of the commit, or {@code null}. */
	private final String commitMessage;

	/** Constructor. */
	public MethodInfoUpdater(MethodInfoIndex methodInfoIndex, CommitDescriptor commit, String commitMessage) {
		this.methodInfoIndex = methodInfoIndex;
		this.commit = commit;
		this.commitMessage = commitMessage;
	}

	/** Stores the methods of the analysed file. */
	public void update(TokenElementInfo element) throws StorageException {
		String path = element.getUniformPath();
		// Read before setMethods below overwrites the file, so the predecessors are the methods as
		// they were before this commit. toMap would throw on duplicate keys, which the per-name
		// counter rules out when writing.
		Map<String, MethodInfo> previous = methodInfoIndex.getMethods(path).stream()
				.collect(Collectors.toMap(MethodInfo::getMethodKey, method -> method));
		Map<String, Integer> nameCounts = new HashMap<>();
		List<MethodInfo> methods = new ArrayList<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils
				.listMethodsNonRecursive(element.getShallowEntitiesWithoutPreprocessorTokens())) {
			String name = String.valueOf(entity.getName());
			// merge returns the running count, so same-named methods are numbered from 1 in parse
			// order, e.g. two overloads of run get #run#1 and #run#2. Reordering them swaps their
			// predecessors.
			String key = path + "#" + name + "#" + nameCounts.merge(name, 1, Integer::sum);
			// Only token texts without comments are hashed. Edits to comments or whitespace
			// therefore leave the hash, and with it the last update commit, unchanged.
			String hash = DigestUtils.sha256Hex(entity.includedTokens().stream()
					.filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).map(IToken::getText)
					.collect(Collectors.joining(" ")));
			MethodInfo predecessor = previous.get(key);
			long additionTimestamp = commit.getTimestamp();
			CommitDescriptor lastUpdate = commit;
			List<MethodInfo.Change> changes = new ArrayList<>();
			if (predecessor != null) {
				additionTimestamp = predecessor.getAdditionTimestamp();
				changes.addAll(predecessor.getChanges());
				if (predecessor.getContentHash().equals(hash)) {
					lastUpdate = predecessor.getLastInfoUpdateCommit();
				}
			}
			// This is an identity comparison. It is true only when lastUpdate was not taken from
			// the predecessor, i.e. for new methods and changed code, so an unchanged method gets
			// no new change entry.
			if (lastUpdate == commit) {
				changes.add(new MethodInfo.Change(commit.getTimestamp(), commitMessage));
			}
			MethodLocation location = new MethodLocation(UniformPath.parse(path),
					new OffsetBasedRegion(entity.getStartOffset(), entity.getEndOffset()));
			methods.add(new MethodInfo(location, key, name, entity.getStartLine(), entity.getEndLine(), hash,
					additionTimestamp, lastUpdate, changes));
		}
		methodInfoIndex.setMethods(path, methods);
	}

	/** Removes the methods of the deleted file. */
	public void remove(String uniformPath) throws StorageException {
		// An empty list removes the file's entry, as implemented in MethodInfoIndex.setMethods.
		methodInfoIndex.setMethods(uniformPath, List.of());
	}
}
