package com.melnevo.commons;

import java.io.File;
import java.util.Optional;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Locates files of the server installation. The installation directory is given by the system property
 * {@value #INSTALLATION_DIRECTORY_PROPERTY} and defaults to the working directory; configuration files lie in its
 * {@value #CONFIG_DIRECTORY_NAME} subdirectory.
 */
public final class MelnevoInstallationUtils {

	/** System property naming the installation directory. */
	private static final String INSTALLATION_DIRECTORY_PROPERTY = "com.melnevo.installation.dir";

	/** Name of the configuration directory within the installation directory. */
	private static final String CONFIG_DIRECTORY_NAME = "config";

	private MelnevoInstallationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the file or directory with the given (relative) path in the configuration directory, or an empty
	 * optional if it does not exist.
	 */
	public static Optional<File> locateConfigFile(String path) {
		// The property wins over the working directory. A relative property value is resolved by
		// java.io.File against the working directory.
		String installationDirectory = System.getProperty(INSTALLATION_DIRECTORY_PROPERTY,
				System.getProperty("user.dir"));
		File file = new File(new File(installationDirectory, CONFIG_DIRECTORY_NAME), path);
		// An existing directory also counts as found, so callers that need a regular file must
		// check that themselves.
		if (!file.exists()) {
			return Optional.empty();
		}
		return Optional.of(file);
	}
}
