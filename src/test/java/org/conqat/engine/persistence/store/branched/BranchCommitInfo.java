package org.conqat.engine.persistence.store.branched;

import java.io.Serializable;

/**
 * The commit record of the legacy branched store, as it was serialized; tests write legacy stores with it.
 *
 * @param parentCommitName the key of the parent commit, {@code null} for a root commit
 */
public record BranchCommitInfo(byte[] parentCommitName) implements Serializable {
}
