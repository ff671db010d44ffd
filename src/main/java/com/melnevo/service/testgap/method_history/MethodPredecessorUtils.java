package com.melnevo.service.testgap.method_history;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/** Follows a method back through its earlier versions in the method index. */
public final class MethodPredecessorUtils {

	/**
	 * Prevents instantiation, because the class only holds static helpers.
	 */
	private MethodPredecessorUtils() {
	}

	/**
	 * Returns the method followed by its earlier versions (each the version of the same method key just before the
	 * previous one's last change), newest first, up to the first version whose last change is at or before the
	 * threshold timestamp or the version that added the method.
	 */
	public static List<PredecessorChainEntry> collectPredecessorChain(AssociatedMethodInfo methodInfo,
			CommitResolvingStorageSystem storageSystem, long threshold) throws StorageException {
		List<PredecessorChainEntry> chain = new ArrayList<>();
		AssociatedMethodInfo current = methodInfo;
		while (current != null) {
			chain.add(new PredecessorChainEntry(current));
			CommitDescriptor update = current.getLastInfoUpdateCommit();
			// The entry at or before the threshold has already been added, so the chain always
			// includes it.
			if (update.getTimestamp() <= threshold) {
				break;
			}
			// Copied into its own variable because the lambda below needs an effectively final key
			// while current is reassigned.
			String key = current.getMethodInfo().getMethodKey();
			// Reads the index one millisecond before the last update on the same branch; for
			// example, an update at 1000 reads 999. Only the same path is searched, and no match
			// yields null, which ends the chain.
			current = storageSystem.openProjectIndex(MethodInfoIndex.class,
					HistoryAccessOption.readCommit(new CommitDescriptor(update.getBranchName(), update.getTimestamp() - 1)))
					.getMethods(current.getLocation().getUniformPath().toString()).stream()
					.filter(method -> method.getMethodKey().equals(key)).findFirst().map(AssociatedMethodInfo::new)
					.orElse(null);
		}
		return chain;
	}

	/**
	 * A version of a method in its predecessor chain.
	 *
	 * @param methodInfo the version
	 */
	public record PredecessorChainEntry(AssociatedMethodInfo methodInfo) {
	}
}
