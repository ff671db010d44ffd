package com.melnevo.stubs.sap;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex.ESapConnectionState;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryConnectorDescriptor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.store.StorageException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Stands in for the SAP importer, which exports the ABAP sources of an SAP system into the Git repository of an SAP
 * connection ({@code <clone directory>/sap.abap.system/<connection>/git}) that ABAP connectors read, and records the
 * connection's state in the {@link SapConnectionStatusIndex} and the SAP system's versions in the
 * {@link SapVersionIndex}. No SAP system is to be had: the sources come from the
 * folder (ABAP files with their {@code *.metadata} files) that the connection's {@link AbapSystemDescription} names.
 * Every import interval the folder's content replaces the repository's working tree on branch {@code master} and is
 * committed if it changed. It runs in the server process, which starts it after storing the SAP connections of its
 * settings.
 */
public final class SapImporterStandIn {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The versions of the SAP system the stand-in stands for: ABAP platform 7.58 with a Connector for SAP that serves
	 * the ATC documentation (see {@code SapAtcDocumentationStandIn}).
	 */
	private static final SapVersion STAND_IN_SAP_VERSION = new SapVersion(758, "2023.1.0");

	/** The storage of the server. */
	private final IndexLayer indexLayer;

	/** The identifier of the SAP connection. */
	private final String connectionIdentifier;

	/** The folder with the connection's ABAP sources. */
	private final Path sourceFolder;

	private SapImporterStandIn(IndexLayer indexLayer, String connectionIdentifier, Path sourceFolder) {
		this.indexLayer = indexLayer;
		this.connectionIdentifier = connectionIdentifier;
		this.sourceFolder = sourceFolder;
	}

	/**
	 * Starts an importer on a daemon thread for each SAP connection of the server option {@code sap.abap.system};
	 * closing the result stops them.
	 */
	public static AutoCloseable start(IndexLayer indexLayer) throws StorageException {
		List<ScheduledExecutorService> executors = new ArrayList<>();
		for (Map.Entry<String, IOption> entry : ServerOptionRegistry.getServerMultiOptionAll(
				AbapSystemDescription.OPTION_NAME, indexLayer.openGlobalIndex(ServerOptionIndex.class)).entrySet()) {
			String connection = OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond();
			AbapSystemDescription description = (AbapSystemDescription) entry.getValue();
			SapImporterStandIn importer = new SapImporterStandIn(indexLayer, connection,
					Path.of(description.sourceFolder).toAbsolutePath());
			importer.setStatus(ESapConnectionState.INITIALIZING, "No export has finished yet.");
			ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
				Thread thread = new Thread(runnable, "SAP importer " + connection);
				thread.setDaemon(true);
				return thread;
			});
			executor.scheduleWithFixedDelay(importer::importSources, 0, description.importIntervalSeconds,
					TimeUnit.SECONDS);
			executors.add(executor);
		}
		return () -> executors.forEach(ScheduledExecutorService::shutdownNow);
	}

	/** Exports the folder into the repository and records the outcome as the connection's state. */
	private void importSources() {
		try {
			int files = commitSources();
			indexLayer.openGlobalIndex(SapVersionIndex.class).setVersion(connectionIdentifier, STAND_IN_SAP_VERSION);
			setStatus(ESapConnectionState.CONNECTED, "Exported " + files + " files.");
		} catch (IOException | GitAPIException | StorageException | RuntimeException e) {
			LOGGER.error("The export of SAP connection {} failed: {}", connectionIdentifier, e.getMessage(), e);
			try {
				setStatus(ESapConnectionState.FAILED, e.getMessage());
			} catch (StorageException | RuntimeException statusException) {
				LOGGER.error("Cannot record the state of SAP connection {}", connectionIdentifier, statusException);
			}
		}
	}

	/**
	 * Replaces the working tree of the repository by the folder's files and commits them if anything changed; returns
	 * the number of files.
	 */
	private int commitSources() throws IOException, GitAPIException, StorageException {
		if (!Files.isDirectory(sourceFolder)) {
			throw new IOException("The source folder " + sourceFolder + " does not exist.");
		}
		Path repository = Path.of(AbapRepositoryConnectorDescriptor.getGitDirPath(connectionIdentifier,
				indexLayer.openGlobalIndex(ServerOptionIndex.class)));
		try (Git git = Files.isDirectory(repository.resolve(".git")) ? Git.open(repository.toFile())
				: Git.init().setDirectory(repository.toFile()).setInitialBranch(
						AbapRepositoryConnectorDescriptor.DEFAULT_BRANCH_NAME).call()) {
			for (Path file : list(repository)) {
				if (!repository.relativize(file).startsWith(".git")) {
					Files.delete(file);
				}
			}
			List<Path> sources = list(sourceFolder);
			for (Path source : sources) {
				Path target = repository.resolve(sourceFolder.relativize(source).toString());
				Files.createDirectories(target.getParent());
				Files.copy(source, target);
			}
			git.add().addFilepattern(".").call();
			git.add().setUpdate(true).addFilepattern(".").call();
			if (!git.status().call().isClean()) {
				git.commit().setMessage("Export of SAP connection " + connectionIdentifier)
						.setAuthor("SAP importer", "sap-importer@localhost").call();
			}
			return sources.size();
		}
	}

	/** Returns the regular files below the folder. */
	private static List<Path> list(Path folder) throws IOException {
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(Files::isRegularFile).toList();
		}
	}

	private void setStatus(ESapConnectionState state, String message) throws StorageException {
		indexLayer.openGlobalIndex(SapConnectionStatusIndex.class).setStatus(connectionIdentifier, state, message);
	}
}
