/*
 * Converts a project's external-analysis-results store from a branched layout, where each commit
 * stores only its own changes by commit key and partition, into a layout where every commit holds
 * the full set of references it sees. migrate runs four passes in a fixed order. A scan of commit
 * entries builds a parent-to-child graph and copies the commit infos. A breadth-first walk replays
 * each commit's changes on top of the state its ancestors left. Then only the values that some
 * written reference uses are copied, and the reference counts are written; the count map produced
 * by the walk links these last three passes.
 */
package com.melnevo.core.migration.migrators;

import com.google.common.collect.Iterables;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.conqat.engine.persistence.store.util.LZ4Utils;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.factory.IFactory;
import org.conqat.lib.commons.io.ByteArrayUtils;
import org.conqat.lib.commons.serialization.SerializedEntityParser;
import org.conqat.lib.commons.serialization.SerializedEntityPool;
import org.conqat.lib.commons.serialization.classes.SerializedClass;
import org.conqat.lib.commons.serialization.objects.SerializedArrayObject;
import org.conqat.lib.commons.serialization.objects.SerializedObject;
import org.conqat.lib.commons.serialization.objects.SerializedStringObject;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Migrates the external analysis results store to a commit-isolated layout. */
@ThreadSafe
public class MigrateVersion215CommitIsolatedExternalAnalysisResults implements IBatchStorageMigrator {

	/**
	 * Joins the output prefixes: "c" or "r" plus this picks the commit or result area, and "r",
	 * "v" or "u" plus this picks references, values or counts inside the result area.
	 */
	private static final byte[] SEPARATOR_BYTES = StringUtils.stringToBytes("$%$");

	/**
	 * Input delimiter; it frames the COMMIT, DATA and commit markers and sits between a commit key
	 * and its partition.
	 */
	private static final byte @NonNull [] BRANCHED_STORE_COMMIT_KEY_SEPARATOR = StringUtils.stringToBytes("#-#");
	/**
	 * Keys starting with this hold one commit's serialized branch commit info; the rest of the key
	 * is the commit key.
	 */
	private static final byte @NonNull [] BRANCHED_STORE_COMMIT_KEY_PREFIX = ByteArrayUtils
			.concat(BRANCHED_STORE_COMMIT_KEY_SEPARATOR, StringUtils.stringToBytes("COMMIT"),
					BRANCHED_STORE_COMMIT_KEY_SEPARATOR);
	/**
	 * Keys starting with this map an uncompressed value hash to the compressed value.
	 */
	private static final byte @NonNull [] BRANCHED_STORE_DATA_KEY_PREFIX = ByteArrayUtils
			.concat(BRANCHED_STORE_COMMIT_KEY_SEPARATOR, StringUtils.stringToBytes("DATA"),
					BRANCHED_STORE_COMMIT_KEY_SEPARATOR);
	/**
	 * A stored value equal to the compressed single byte -1 marks a deleted path or commit info
	 * instead of a real reference.
	 */
	private static final byte @NonNull [] BRANCHED_STORE_COMPRESSED_TOMB_STONE_MARKER = LZ4Utils
			.compress(new byte[] { -1 });

	/**
	 * Appended to a commit key and one more separator, giving K#-##-#commit#-#, where the
	 * reference to the commit's external-analysis commit info is stored.
	 */
	private static final byte @NonNull [] LEGACY_INDEX_COMMIT_INFO_KEY = ByteArrayUtils
			.concat(BRANCHED_STORE_COMMIT_KEY_SEPARATOR, StringUtils.stringToBytes("commit"),
					BRANCHED_STORE_COMMIT_KEY_SEPARATOR);
	/**
	 * Ends the partition name in input keys, so commit K in partition p owns every key starting
	 * with K#-#p##.
	 */
	private static final byte @NonNull [] LEGACY_INDEX_PARTITION_SEPARATOR = StringUtils.stringToBytes("##");

	private static final byte @NonNull [] MIGRATED_INDEX_COMMIT_STORE_PREFIX = ByteArrayUtils
			.concat(StringUtils.stringToBytes("c"), SEPARATOR_BYTES);
	private static final byte @NonNull [] MIGRATED_INDEX_RESULT_STORE_PREFIX = ByteArrayUtils
			.concat(StringUtils.stringToBytes("r"), SEPARATOR_BYTES);

	/**
	 * For commit K and path x the output reference key is r$%$r$%$Kx.
	 */
	private static final byte @NonNull [] VALUE_DEDUPLICATING_STORE_REFERENCE_STORE_PREFIX = ByteArrayUtils
			.concat(StringUtils.stringToBytes("r"), SEPARATOR_BYTES);
	private static final byte @NonNull [] VALUE_DEDUPLICATING_STORE_VALUE_STORE_PREFIX = ByteArrayUtils
			.concat(StringUtils.stringToBytes("v"), SEPARATOR_BYTES);
	private static final byte @NonNull [] VALUE_DEDUPLICATING_STORE_REFERENCE_COUNT_STORE_PREFIX = ByteArrayUtils
			.concat(StringUtils.stringToBytes("u"), SEPARATOR_BYTES);

	@Override
	@SuppressWarnings("deprecation")
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// The graph must be complete before any copying, since each commit is replayed on top of
		// its ancestors' state.
		SimpleCommitGraph commitGraph = extractCommitGraph(input, output);

		// Keys are compressed reference hashes as read from the input; values count how many
		// commit and path pairs in the output point to each hash.
		Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount = copyGraph(input, output, commitGraph);

		copyUsedValues(input, output, compressedReferenceCount);

		writeReferenceCounts(output, compressedReferenceCount);
	}

	// extract

	private static SimpleCommitGraph extractCommitGraph(IStore input, IStore output) throws StorageException {
		CommitGraphBuildingCallback callback = new CommitGraphBuildingCallback(input, output);
		// Each matching key adds one commit node; getGraph also rethrows any error caught during
		// the scan.
		input.scan(BRANCHED_STORE_COMMIT_KEY_PREFIX, callback);

		return callback.getGraph();
	}

	/**
	 * Returns the parent commit key from a serialized branch commit info, or null for a commit
	 * without a parent, rebuilding the key from the serialized array of boxed bytes.
	 */
	private static @Nullable UnsafeByteArrayWrapper extractParent(byte[] data) throws StorageException {
		SerializedEntityPool entityPool;
		try {
			entityPool = SerializedEntityParser.parse(data);
			SerializedClass commitInfoClass = entityPool
					.findClass("org.conqat.engine.persistence.store.branched.BranchCommitInfo");
			SerializedObject commitInfoObject = Iterables
					.getOnlyElement(entityPool.getEntities(commitInfoClass));

			Object parentCommitNameFieldValue = commitInfoObject.getFieldValue("parentCommitName");
			return switch (parentCommitNameFieldValue) {
				// A handle of 0 is treated like a null field: the commit has no parent and becomes
				// a root.
				case Integer handle when handle == 0 -> null;
				case Integer handle -> {
					SerializedArrayObject entity = entityPool.getEntity(handle, SerializedArrayObject.class);

					byte[] res = new byte[entity.size()];
					for (int i = 0; i < entity.size(); i++) {
						res[i] = (Byte) entity.getValue(i);
					}
					yield new UnsafeByteArrayWrapper(res);
				}
				case null -> null;
				default -> throw new UnsupportedOperationException(
						"Unknown field type: " + parentCommitNameFieldValue.getClass());
			};
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns the partition name from the serialized external-analysis commit info; the field may
	 * be a handle to a string entity, a plain String or a string object, and a null field aborts
	 * the migration.
	 */
	private static String extractPartition(byte[] data) throws StorageException {
		SerializedEntityPool entityPool;
		try {
			entityPool = SerializedEntityParser.parse(data);

			SerializedClass commitInfoClass = entityPool
					.findClass("com.melnevo.index.external.ExternalAnalysisCommitInfo");
			SerializedObject commitInfoObject = entityPool.getEntities(commitInfoClass).stream()
					.collect(CollectionUtils.toOnlyElement());

			Object partitionFieldValue = commitInfoObject.getFieldValue("partition");
			return switch (partitionFieldValue) {
				case Integer handle -> entityPool.getEntity(handle, SerializedStringObject.class).getValue();
				case String partition -> partition;
				case SerializedStringObject partition -> partition.getValue();
				case null -> throw new NullPointerException();
				default -> throw new UnsupportedOperationException(
						"Unknown field type: " + partitionFieldValue.getClass());
			};
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	// extract end

	// copy

	private static Map<UnsafeByteArrayWrapper, Integer> copyGraph(IStore input, IStore output, SimpleCommitGraph graph)
			throws StorageException {
		// Shared across all roots, so a hash gains one count for each commit and path that
		// references it, in any tree.
		Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount = new HashMap<>();

		for (SimpleCommitGraph.Node root : graph.roots) {
			copyTree(input, output, root, compressedReferenceCount);
		}

		return compressedReferenceCount;
	}

	/**
	 * Breadth-first order copies each node after its parent. State is kept per partition: a node
	 * starts from the last state its ancestors left for its own partition, which may not be its
	 * parent's state.
	 */
	private static void copyTree(IStore input, IStore output, SimpleCommitGraph.Node root,
			Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount) throws StorageException {
		record State(
				SimpleCommitGraph.Node node,
				Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> referencesPerPartition) {
		}

		Queue<State> open = new LinkedList<>();
		open.add(new State(root, new HashMap<>()));

		while (!open.isEmpty()) {
			State state = open.remove();

			SimpleCommitGraph.Node node = state.node;
			Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> referencesPerPartition = state.referencesPerPartition;

			// A copy, so this node's changes cannot alter the map its siblings inherit; a
			// partition no ancestor had starts empty. Example: root A in partition p holds x→h1;
			// child C in partition q starts empty, and a child of C in partition p starts again
			// from x→h1.
			Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper> existingReferences = new HashMap<>(referencesPerPartition
					.getOrDefault(node.partition, Map.of()));

			copyNode(input, output, node, compressedReferenceCount, existingReferences);

			// every successor continues with its own copy of the references of this node's partition
			for (SimpleCommitGraph.Node successor : node.successors) {
				Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> successorMap = new HashMap<>(
						referencesPerPartition);
				successorMap.put(node.partition, new HashMap<>(existingReferences));

				open.add(new State(successor, successorMap));
			}
		}
	}

	private static void copyNode(IStore input, IStore output, SimpleCommitGraph.Node node,
			Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount,
			Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper> existingCompressedValueReferences)
			throws StorageException {
		// Replays this commit's own entries: a tombstone removes the path, any other value adds or
		// replaces it. Example: inherited {x→h1} with entries x=tombstone and y→h2 gives {y→h2}.
		input.scan(node.inputPrefix, (key, compressedValueReference) -> {
			UnsafeByteArrayWrapper pathPart = new UnsafeByteArrayWrapper(
					ByteArrayUtils.removePrefix(node.inputPrefix, key));

			if (isTombStone(compressedValueReference)) {
				existingCompressedValueReferences.remove(pathPart);
			} else {
				existingCompressedValueReferences.put(pathPart, new UnsafeByteArrayWrapper(compressedValueReference));
			}
		});

		// Every visible path is written under this commit, not only the changed ones, and each
		// written entry adds one to its hash's count.
		for (Entry<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper> e : existingCompressedValueReferences.entrySet()) {
			UnsafeByteArrayWrapper path = e.getKey();
			UnsafeByteArrayWrapper compressedValueReference = e.getValue();

			writeValueReference(node.outputPrefix, path.bytes, compressedValueReference.bytes, output);
			compressedReferenceCount.merge(compressedValueReference, 1, Integer::sum);
		}
	}

	private static void writeValueReference(byte[] commitPrefix, byte[] key, byte[] referenceHash, IStore output)
			throws StorageException {
		byte[] referenceKey = ByteArrayUtils.concat(
				MIGRATED_INDEX_RESULT_STORE_PREFIX,
				VALUE_DEDUPLICATING_STORE_REFERENCE_STORE_PREFIX,
				commitPrefix,
				key);
		output.put(referenceKey, referenceHash);
	}

	/**
	 * Data entries whose hash no written reference uses are not copied.
	 */
	private static void copyUsedValues(IStore input, IStore output,
			Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount) throws StorageException {
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] compressedValue) throws StorageException {
				// Data keys hold the hash uncompressed and references hold it compressed, so the
				// hash is compressed before the count lookup.
				byte[] uncompressedReferenceHash = ByteArrayUtils.removePrefix(BRANCHED_STORE_DATA_KEY_PREFIX, key);
				UnsafeByteArrayWrapper compressedReferenceHash = new UnsafeByteArrayWrapper(
						LZ4Utils.compress(uncompressedReferenceHash));
				if (compressedReferenceCount.getOrDefault(compressedReferenceHash, 0) > 0) {
					writeValue(compressedValue, uncompressedReferenceHash, output);
				}
			}
		};

		input.scan(BRANCHED_STORE_DATA_KEY_PREFIX, callback);
		// The callback catches exceptions during the scan; this rethrows them so a failed write
		// aborts the migration.
		callback.throwCaughtException();
	}

	private static void writeValue(byte[] compressedValue, byte[] uncompressedReferenceHash, IStore output)
			throws StorageException {
		byte[] valueKey = ByteArrayUtils
				.concat(MIGRATED_INDEX_RESULT_STORE_PREFIX, VALUE_DEDUPLICATING_STORE_VALUE_STORE_PREFIX,
						uncompressedReferenceHash);
		output.put(valueKey, compressedValue);
	}

	/**
	 * Writes each count under r$%$u$%$ plus the uncompressed hash, as the int's bytes compressed.
	 */
	private static void writeReferenceCounts(IStore output,
			Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount) throws StorageException {
		for (Entry<UnsafeByteArrayWrapper, Integer> entry : compressedReferenceCount.entrySet()) {
			byte[] referenceCountKey = ByteArrayUtils.concat(
					MIGRATED_INDEX_RESULT_STORE_PREFIX,
					VALUE_DEDUPLICATING_STORE_REFERENCE_COUNT_STORE_PREFIX,
					LZ4Utils.decompress(entry.getKey().bytes));
			output.put(referenceCountKey,
					LZ4Utils.compress(ByteArrayUtils.intToByteArray(entry.getValue())));
		}
	}

	// copy end

	// helpers

	private static boolean isTombStone(byte[] compressedValue) {
		return Arrays.equals(compressedValue, BRANCHED_STORE_COMPRESSED_TOMB_STONE_MARKER);
	}

	// helpers end

	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V215;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	/** A simple graph datastructure which tracks the nodes and their connections in the commit tree */
	@SuppressWarnings("AbbreviationAsWordInName")
	private static class SimpleCommitGraph {
		/**
		 * Commits without a parent; each one starts its own walk in copyTree.
		 */
		final Set<Node> roots = new HashSet<>();

		/**
		 * Nodes use identity equality. The input prefix selects this commit's entries in its
		 * partition, while output keys use the bare commit key, so the partition drops out of the
		 * output.
		 */
		private static class Node {
			final String partition;
			final byte[] inputPrefix;
			final byte[] outputPrefix;
			final Set<Node> successors = new HashSet<>();

			public Node(byte[] commitKey, String partition) {
				this.inputPrefix = ByteArrayUtils.concat(
						commitKey,
						BRANCHED_STORE_COMMIT_KEY_SEPARATOR,
						StringUtils.stringToBytes(partition),
						LEGACY_INDEX_PARTITION_SEPARATOR);
				this.partition = partition;
				this.outputPrefix = commitKey;
			}
		}
	}

	/** Wrapper for a byte array to support equals in HashMaps */
	@SuppressWarnings("AbbreviationAsWordInName")
	private record UnsafeByteArrayWrapper(byte[] bytes) {
		/**
		 * Content-based equality and hashing let byte arrays serve as map keys, where a record's
		 * generated methods would compare array references. The array is held as given, so
		 * changing it after insertion would break lookups.
		 */
		@Override
		public boolean equals(Object o) {
			return o == this
					|| o instanceof UnsafeByteArrayWrapper(byte[] otherBytes) && Objects.deepEquals(bytes, otherBytes);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(bytes);
		}
	}

	@ThreadSafe
	private static class CommitGraphBuildingCallback extends ExceptionHandlingKeyValueCallbackBase {
		private final IStore input;
		private final IStore output;
		/**
		 * Children scanned before their parent, keyed by the parent's commit key; entries are
		 * removed as their parents arrive.
		 */
		private final Map<UnsafeByteArrayWrapper, List<SimpleCommitGraph.Node>> openSuccessors = new HashMap<>();
		/**
		 * Every node created so far, so a later child can attach to its parent at once.
		 */
		private final Map<UnsafeByteArrayWrapper, SimpleCommitGraph.Node> knownNodes = new HashMap<>();
		private final SimpleCommitGraph graph = new SimpleCommitGraph();

		public CommitGraphBuildingCallback(IStore input, IStore output) {
			this.input = input;
			this.output = output;
		}

		@Override
		protected void callbackWithException(byte[] key, byte[] compressedValue) throws StorageException {
			UnsafeByteArrayWrapper commitKey = new UnsafeByteArrayWrapper(
					ByteArrayUtils.removePrefix(BRANCHED_STORE_COMMIT_KEY_PREFIX, key));

			byte[] compressedCommitInfoReference = input
					.get(ByteArrayUtils
							.concat(commitKey.bytes, BRANCHED_STORE_COMMIT_KEY_SEPARATOR,
									LEGACY_INDEX_COMMIT_INFO_KEY));

			// Commits without commit info, or with deleted commit info, get no node; a child
			// pointing at such a commit stays waiting and makes getGraph fail.
			if (compressedCommitInfoReference == null || isTombStone(compressedCommitInfoReference)) {
				return;
			}

			// The decompressed reference is the hash naming the data entry that holds the
			// compressed commit info.
			byte[] compressedCommitInfo = input.get(
					ByteArrayUtils.concat(BRANCHED_STORE_DATA_KEY_PREFIX, LZ4Utils.decompress(compressedCommitInfoReference)));
			if (compressedCommitInfo == null) {
				throw new IllegalStateException("No data stored for reference");
			}

			String partition = extractPartition(LZ4Utils.decompress(compressedCommitInfo));
			UnsafeByteArrayWrapper parentCommitKey = extractParent(LZ4Utils.decompress(compressedValue));

			SimpleCommitGraph.Node node = new SimpleCommitGraph.Node(commitKey.bytes, partition);
			knownNodes.put(commitKey, node);
			// Adopts children that were scanned earlier and were waiting for this commit.
			Optional.ofNullable(openSuccessors.remove(commitKey)).ifPresent(node.successors::addAll);

			if (parentCommitKey == null) {
				graph.roots.add(node);
			} else {
				SimpleCommitGraph.Node parent = knownNodes.get(parentCommitKey);
				if (parent != null) {
					parent.successors.add(node);
				} else {
					openSuccessors.computeIfAbsent(parentCommitKey, wrapper -> new ArrayList<>()).add(node);
				}
			}

			// The commit info is copied still compressed, under c$%$ plus the commit key.
			output.put(ByteArrayUtils.concat(MIGRATED_INDEX_COMMIT_STORE_PREFIX, commitKey.bytes), compressedCommitInfo);
		}

		public SimpleCommitGraph getGraph() throws StorageException {
			throwCaughtException();
			// A child still waiting here means its parent never produced a node, so the tree would
			// be incomplete.
			if (!openSuccessors.isEmpty()) {
				throw new IllegalStateException("Failed to build a complete commit tree.");
			}
			return graph;
		}
	}
}
