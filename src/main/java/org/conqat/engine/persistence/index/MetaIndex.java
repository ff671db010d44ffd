package org.conqat.engine.persistence.index;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Optional;

import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;

/**
 * Holds single configuration values, one per value class (e.g. the {@link ProjectConfiguration} of a project). The
 * global instance also holds the salt for pseudonymizing user names in logs.
 */
@Index(name = MetaIndex.NAME, valueClasses = { ProjectConfiguration.class, String.class })
public class MetaIndex implements IProjectIndex, IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "meta";

	/** Key of the pseudonymization salt. */
	private static final String USER_PSEUDONYMIZATION_SALT_KEY = "user-pseudonymization-salt";

	/** Connector option that names the default branch of the repository. */
	private static final String DEFAULT_BRANCH_NAME_OPTION = "Default branch name";

	/** Default branch of projects whose connectors name none. */
	private static final String FALLBACK_DEFAULT_BRANCH_NAME = "default";

	/** Serializes the creation of the salt, so concurrent first uses agree on one salt. */
	private static final Object SALT_LOCK = new Object();

	/** The values keyed by the name of their class. */
	private final ValueIndex<Serializable> delegate;

	/** Constructor. */
	public MetaIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the value stored for the class, or {@code null}. */
	public <T extends Serializable> T getValue(Class<T> valueClass) throws StorageException {
		// The key is the fully qualified class name, so moving or renaming a value class loses
		// access to the value already stored.
		return valueClass.cast(delegate.getValue(valueClass.getName()));
	}

	/** Stores the value for the class; {@code null} removes it. */
	public <T extends Serializable> void setValue(T value, Class<T> valueClass) throws StorageException {
		// A null value removes the stored value for the class.
		delegate.setValue(valueClass.getName(), value);
	}

	/**
	 * Returns the default branch named by the first connector of the project configuration that names one, or empty
	 * if there is no configuration or no connector names a default branch.
	 */
	public Optional<String> getDefaultBranchNameIfExists() throws StorageException {
		ProjectConfiguration configuration = getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return Optional.empty();
		}
		// Connectors are checked in list order and the first non-blank value wins; blank values
		// count as unset.
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			String branchName = connector.getOptionValue(DEFAULT_BRANCH_NAME_OPTION);
			if (branchName != null && !branchName.isBlank()) {
				return Optional.of(branchName);
			}
		}
		return Optional.empty();
	}

	/** Returns the default branch of the project, {@code "default"} if no connector names one. */
	public String getDefaultBranchName() throws StorageException {
		// Projects whose connectors name no branch fall back to the branch named "default".
		return getDefaultBranchNameIfExists().orElse(FALLBACK_DEFAULT_BRANCH_NAME);
	}

	/** Returns the salt for pseudonymizing user names; it is created randomly on first use and then kept. */
	public String getUserPseudonymizationSalt() throws StorageException {
		// The lock is static, so it serializes all MetaIndex instances in this JVM. Read and write
		// happen under it, so two first callers cannot store different salts.
		synchronized (SALT_LOCK) {
			// This key contains hyphens, so it never equals a Java class name and cannot clash
			// with keys written by setValue.
			String salt = (String) delegate.getValue(USER_PSEUDONYMIZATION_SALT_KEY);
			if (salt == null) {
				// 16 random bytes become a 32-character lowercase hex string.
				byte[] bytes = new byte[16];
				new SecureRandom().nextBytes(bytes);
				salt = HexFormat.of().formatHex(bytes);
				delegate.setValue(USER_PSEUDONYMIZATION_SALT_KEY, salt);
			}
			return salt;
		}
	}
}
