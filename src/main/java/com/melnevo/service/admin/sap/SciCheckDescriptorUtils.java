package com.melnevo.service.admin.sap;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.index.shared.ProjectIdBase;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.filesystem.CanonicalFile;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.findings.SciCheckId;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryConnectorDescriptor;

import jakarta.ws.rs.NotFoundException;

/** Helpers of the service that fetches the documentation of SAP Code Inspector (SCI) checks from SAP systems. */
public final class SciCheckDescriptorUtils {

	/**
	 * The SCI checks whose findings carry messages that explain themselves (they are the messages of the ABAP syntax
	 * check and the extended program check), so the SAP system has no further documentation for them.
	 */
	private static final Set<String> CHECKS_WITH_SELF_EXPLANATORY_MESSAGES = Set.of("CL_CI_TEST_SYNTAX_CHECK",
			"CL_CI_TEST_EXTENDED_CHECK");

	private SciCheckDescriptorUtils() {
		// The constructor throws as well as being private, so even reflection cannot create an
		// instance.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the findings of the check (given by its check id or check name) explain themselves. */
	public static boolean checkOffersSelfExplanatoryMessages(String sciCheck) {
		// Both the check id and the bare check name are reduced to the check name before
		// comparing.
		return CHECKS_WITH_SELF_EXPLANATORY_MESSAGES.contains(SciCheckId.from(sciCheck).checkName());
	}

	/**
	 * Returns the folder that keeps the fetched check documentation of the SAP system:
	 * {@code <clone directory>/sap.abap.system/<SAP system id>/check-descriptions}, beside the system's Git repository.
	 */
	public static CanonicalFile buildCheckDescriptionsLocation(String sapSystemId, ServerOptionIndex serverOptionIndex)
			throws StorageException {
		try {
			// For clone directory /data/clones and system SYS1, this gives /data/clones/<option
			// name>/SYS1/check-descriptions. The system id is used as a path segment exactly as
			// given.
			return new CanonicalFile(RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex)
					.resolve(AbapSystemDescription.OPTION_NAME).resolve(sapSystemId).resolve("check-descriptions")
					.toFile());
		} catch (IOException e) {
			// Failing to locate the clone directory or to canonicalize the path is reported as a
			// StorageException.
			throw new StorageException("Cannot locate the check descriptions of SAP system " + sapSystemId, e);
		}
	}

	/** Returns the configured SAP connection whose SAP system has the most recent ABAP release, if any. */
	public static Optional<String> getSapConnectionWithMostRecentAbapVersion(SapVersionIndex sapVersionIndex,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// This considers every configured SAP system, whether or not a project uses it.
		return selectMostRecentAbapVersion(AbapSystemDescription.getConfiguredSapSystemIds(serverOptionIndex),
				sapVersionIndex);
	}

	/**
	 * Returns the configured SAP connection that an ABAP connector of the project reads from and whose SAP system has
	 * the most recent ABAP release, if any. Fails with a 404 for an unknown project.
	 */
	public static Optional<String> getSapConnectionWithMostRecentAbapVersion(String project, IndexLayer indexLayer)
			throws StorageException {
		// An unknown project ends the request with a 404 instead of an empty result.
		ProjectInfo projectInfo = indexLayer.openGlobalIndex(ProjectIndex.class)
				.tryResolveProject(ProjectIdBase.convert(project))
				.orElseThrow(() -> new NotFoundException("Could not find a project with ID " + project + "."));
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectInfo, indexLayer);
		// A project without a configuration has no connectors, so there is nothing to choose from.
		if (configuration == null) {
			return Optional.empty();
		}
		Set<String> configuredIds = AbapSystemDescription
				.getConfiguredSapSystemIds(indexLayer.openGlobalIndex(ServerOptionIndex.class));
		// Only ABAP Git connectors count. Their connections that are not configured on the server
		// are dropped.
		List<String> projectConnections = configuration.getConnectors().stream()
				.filter(connector -> connector.isRepositoryType(ERepositoryConnector.ABAP_GIT))
				.map(SciCheckDescriptorUtils::getSapConnection).filter(configuredIds::contains).toList();
		return selectMostRecentAbapVersion(projectConnections, indexLayer.openGlobalIndex(SapVersionIndex.class));
	}

	/** Returns the SAP connection that the ABAP connector names. */
	private static String getSapConnection(ConnectorConfiguration connector) {
		return connector.getOptionValue(AbapRepositoryConnectorDescriptor.SAP_CONNECTION_PARAMETER_NAME);
	}

	/** Returns the connection whose recorded (else default) version has the highest ABAP release. */
	private static Optional<String> selectMostRecentAbapVersion(Collection<String> connectionIds,
			SapVersionIndex sapVersionIndex) throws StorageException {
		Map<String, SapVersion> versions = sapVersionIndex.getVersionsByConnectionId();
		// A connection without a recorded version ranks by the default version's release. For
		// example, releases 750 and 757 pick the 757 connection. On equal releases the first one
		// met wins, and an empty collection gives an empty result.
		return connectionIds.stream().max(Comparator.comparingInt(
				id -> versions.getOrDefault(id, SapVersion.getDefaultVersion()).getAbapRelease()));
	}
}
