package com.melnevo.core.migration.migrators;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.branched.BranchCommitInfo;
import org.conqat.engine.persistence.store.mem.InMemoryStore;
import org.conqat.engine.persistence.store.util.LZ4Utils;
import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.StorageMigrationRunner;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;

/**
 * Tests the migration of the external analysis results from the legacy branched layout to the commit-isolated one,
 * at start and by its rules. Legacy hashes are {@code h<value>}.
 */
class MigrateVersion215CommitIsolatedExternalAnalysisResultsTest {

	/** The name of the migrated store. */
	private static final String STORE_NAME = "external-analysis-results";

	/** A legacy reference that marks a removed path. */
	private static final byte[] TOMBSTONE = LZ4Utils.compress(new byte[] { -1 });

	/** The store of a project still at the initial version is migrated at start; that of a new project is not. */
	@Test
	void migratesLegacyStoreAtStart() throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		ProjectStorageSystem legacyStorage = addProject(indexLayer);
		MetaIndex legacyMeta = legacyStorage.openProjectIndex(MetaIndex.class, null);
		// Marks the project as still at the initial version. The second project below gets no such
		// mark, which keeps its store out of the migration.
		legacyMeta.setValue(EStorageSystemVersion.STORAGE_SYSTEM_INITIAL, EStorageSystemVersion.class);
		IStore legacy = legacyStorage.openStore(STORE_NAME, null);
		writeCommit(legacy, "c1", null, "p", "/a", "v1", "/b", "v2");
		writeCommit(legacy, "c2", "c1", "p", "/b", "v3");
		IStore fresh = addProject(indexLayer).openStore(STORE_NAME, null);
		writeCommit(fresh, "c1", null, "p", "/a", "v1");
		// Taken before the migration so the unchanged content can be compared afterwards.
		Map<String, String> freshContent = dump(fresh, "");

		StorageMigrationRunner.migrateStorage(indexLayer);

		// c2 inherits /a from c1 and overrides /b. Counts are references per hash: hv1 is used by
		// c1/a and c2/a, so 2; hv2 and hv3 are used once each.
		assertEquals(map("c$%$c1", "p", "c$%$c2", "p", "r$%$r$%$c1/a", "hv1", "r$%$r$%$c1/b", "hv2", "r$%$r$%$c2/a",
				"hv1", "r$%$r$%$c2/b", "hv3", "r$%$v$%$hv1", "v1", "r$%$v$%$hv2", "v2", "r$%$v$%$hv3", "v3",
				"r$%$u$%$hv1", "2", "r$%$u$%$hv2", "1", "r$%$u$%$hv3", "1"), dump(legacy, ""));
		assertEquals(EStorageSystemVersion.STORAGE_SYSTEM_V215, legacyMeta.getValue(EStorageSystemVersion.class));
		assertEquals(freshContent, dump(fresh, ""));
	}

	/** A tombstone hides an inherited path; values of commits without commit info are not copied. */
	@Test
	void dropsRemovedPathsAndUnreferencedValues() throws Exception {
		IStore input = new InMemoryStore();
		writeCommit(input, "c1", null, "p", "/a", "v1", "/b", "v2");
		// A null value writes a tombstone, which removes /a from c2 only.
		writeCommit(input, "c2", "c1", "p", "/a", null);
		writeCommit(input, "c3", null, "p", "/c", "v3");
		// Replaces the reference to c3's commit info by a tombstone, so c3 has no commit info.
		// Neither its entries nor v3 appear in the output.
		input.put(bytes("c3#-##-#commit#-#"), TOMBSTONE);

		// hv2 counts 2 because c2 still inherits /b; hv1 counts 1 because c2 dropped /a.
		assertEquals(map("c$%$c1", "p", "c$%$c2", "p", "r$%$r$%$c1/a", "hv1", "r$%$r$%$c1/b", "hv2", "r$%$r$%$c2/b",
				"hv2", "r$%$v$%$hv1", "v1", "r$%$v$%$hv2", "v2", "r$%$u$%$hv1", "1", "r$%$u$%$hv2", "2"),
				dump(migrate(input), ""));
	}

	/**
	 * A commit inherits the results of its partition from its ancestors only, not from a sibling; children scanned
	 * before their parents are attached all the same.
	 */
	@Test
	void inheritsPerPartitionAlongTheParentChain() throws Exception {
		IStore input = new InMemoryStore();
		// c3 is in partition q, so it does not take /x from c4. c1 and c2, in partition p, do take
		// it, across c3. As siblings, c1 and c2 never see each other's paths.
		writeCommit(input, "c4", null, "p", "/x", "v1");
		writeCommit(input, "c3", "c4", "q", "/y", "v2");
		writeCommit(input, "c1", "c3", "p", "/z1", "v3");
		writeCommit(input, "c2", "c3", "p", "/z2", "v4");

		// The prefix limits the dump to references.
		assertEquals(map("r$%$r$%$c1/x", "hv1", "r$%$r$%$c1/z1", "hv3", "r$%$r$%$c2/x", "hv1", "r$%$r$%$c2/z2", "hv4",
				"r$%$r$%$c3/y", "hv2", "r$%$r$%$c4/x", "hv1"), dump(migrate(input), "r$%$r$%$"));
	}

	/** A commit whose parent is not among the migrated commits fails the migration. */
	@Test
	void failsOnMissingParent() throws Exception {
		IStore input = new InMemoryStore();
		// c1 is never written.
		writeCommit(input, "c2", "c1", "p", "/a", "v1");

		assertThrows(IllegalStateException.class, () -> migrate(input));
	}

	/** Stores a new project and returns its storage system. */
	private static ProjectStorageSystem addProject(IndexLayer indexLayer) throws StorageException {
		String id = UUID.randomUUID().toString();
		ProjectInfo project = new ProjectInfo(new InternalProjectId(id), List.of(new PublicProjectId("p-" + id)), id,
				"main", "main", false, false);
		indexLayer.openProjectIndex().updateProjectInfo(project);
		return indexLayer.openNonCommitResolvingProjectStorageSystem(project.getInternalId());
	}

	/** Runs the migration on the input and returns the output. */
	private static IStore migrate(IStore input) throws StorageException {
		IStore output = new InMemoryStore();
		// Each further store the migration asks for is a new in-memory one.
		new MigrateVersion215CommitIsolatedExternalAnalysisResults().migrate(input, output, InMemoryStore::new);
		return output;
	}

	/**
	 * Writes a commit in the legacy layout: its commit record and commit info, and its entries (paths alternating with
	 * values; a {@code null} value writes a tombstone).
	 */
	private static void writeCommit(IStore store, String commit, @Nullable String parent, String partition,
			@Nullable String... pathsAndValues) throws Exception {
		// A root commit gets a null parent.
		store.put(bytes("#-#COMMIT#-#" + commit),
				compressedObject(new BranchCommitInfo(parent == null ? null : bytes(parent))));
		store.put(bytes("#-#DATA#-#info" + commit), compressedObject(new ExternalAnalysisCommitInfo(partition)));
		// The commit's entry points at the key of its commit info, the way a path entry points at
		// a value hash.
		store.put(bytes(commit + "#-##-#commit#-#"), LZ4Utils.compress(bytes("info" + commit)));
		for (int i = 0; i < pathsAndValues.length; i += 2) {
			String value = pathsAndValues[i + 1];
			byte[] reference = TOMBSTONE;
			if (value != null) {
				// The value is keyed by its hash, so commits sharing a value share one entry.
				store.put(bytes("#-#DATA#-#h" + value), LZ4Utils.compress(bytes(value)));
				reference = LZ4Utils.compress(bytes("h" + value));
			}
			// Key layout is commit, partition, path, e.g. c1#-#p##/a.
			store.put(bytes(commit + "#-#" + partition + "##" + pathsAndValues[i]), reference);
		}
	}

	/**
	 * Returns the entries with keys starting with the prefix, values decoded by the kind of key: the partition of
	 * commit infos, reference counts, the text of references and values, else hex.
	 */
	private static Map<String, String> dump(IStore store, String prefix) throws StorageException {
		Map<String, String> result = new TreeMap<>();
		store.scan(bytes(prefix), (key, value) -> {
			String keyText = new String(key, UTF_8);
			// Keys of no known kind stay as hex, so unexpected entries still show in a failed
			// comparison.
			String valueText = HexFormat.of().formatHex(value);
			// The reference-count prefix must be tested before the broader r$%$ one, which it also
			// starts with.
			if (keyText.startsWith("c$%$")) {
				valueText = ((ExternalAnalysisCommitInfo) deserialize(LZ4Utils.decompress(value))).partition();
			} else if (keyText.startsWith("r$%$u$%$")) {
				// Counts are stored as a compressed four-byte big-endian int.
				valueText = String.valueOf(ByteBuffer.wrap(LZ4Utils.decompress(value)).getInt());
			} else if (keyText.startsWith("r$%$")) {
				valueText = new String(LZ4Utils.decompress(value), UTF_8);
			}
			result.put(keyText, valueText);
		});
		return result;
	}

	private static Map<String, String> map(String... keysAndValues) {
		Map<String, String> result = new TreeMap<>();
		// Arguments alternate key and value; an odd count throws.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			result.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return result;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(UTF_8);
	}

	private static byte[] compressedObject(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return LZ4Utils.compress(bytes.toByteArray());
	}

	private static Object deserialize(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
