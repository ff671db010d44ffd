package com.melnevo.server;

import com.melnevo.core.authenticate.AccessKeyIndex;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.scheduling.Scheduler;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.framework.IServiceServer;
import com.melnevo.service.framework.IServiceServerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.distribution.LocalLockProvider;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Starts the server with in-memory storage. The settings come from {@value #DEFAULT_SETTINGS_RESOURCE} on the class
 * path; a settings file given as the first argument or with the system property {@value #SETTINGS_FILE_PROPERTY}
 * overrides them key by key. Besides the keys of {@link ServerConfiguration}, the settings name the administrator
 * ({@value #ADMIN_USERNAME_KEY}, {@value #ADMIN_ACCESS_KEY_KEY}), who logs in with HTTP Basic Authentication (user
 * name and access key); without an access key, a random one is created and logged.
 */
public class ServerMain {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The class path resource with the default settings. */
	private static final String DEFAULT_SETTINGS_RESOURCE = "server.properties";

	/** The system property naming a settings file. */
	private static final String SETTINGS_FILE_PROPERTY = "com.melnevo.settings-file";

	/** The settings key of the administrator's user name. */
	private static final String ADMIN_USERNAME_KEY = "admin.username";

	/** The settings key of the administrator's access key. */
	private static final String ADMIN_ACCESS_KEY_KEY = "admin.access-key";

	/** The administrator's user name if the settings name none. */
	private static final String DEFAULT_ADMIN_USERNAME = "admin";

	/** Starts the server; the optional argument is the path of a settings file. */
	public static void main(String[] args) {
		try {
			Properties settings = readSettings(args.length > 0 ? args[0] : System.getProperty(SETTINGS_FILE_PROPERTY));
			IServiceServer server = start(settings, new IndexLayer());
			Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(server), "server-shutdown"));
		} catch (IOException | StorageException | RuntimeException e) {
			LOGGER.fatal("The server could not be started: " + e.getMessage(), e);
			System.exit(1);
		}
	}

	/**
	 * Creates the administrator of the settings and starts the server over the given storage, with the scheduler
	 * that runs the projects' triggers.
	 */
	/* package */ static IServiceServer start(Properties settings, IndexLayer indexLayer) throws StorageException {
		createAdministrator(indexLayer, settings);
		IServiceServer server = IServiceServerFactory.getInstance().createServer(new ServerConfiguration(settings));
		server.startServer(indexLayer, new LocalLockProvider());
		return new ServerWithScheduler(server, Scheduler.start(indexLayer));
	}

	/** Reads the default settings and overrides them with those of the settings file, if given. */
	/* package */ static Properties readSettings(String settingsFile) throws IOException {
		Properties settings = new Properties();
		try (InputStream defaults = ServerMain.class.getClassLoader().getResourceAsStream(DEFAULT_SETTINGS_RESOURCE)) {
			if (defaults != null) {
				settings.load(defaults);
			}
		}
		if (!StringUtils.isEmpty(settingsFile)) {
			try (Reader reader = Files.newBufferedReader(Path.of(settingsFile), StandardCharsets.UTF_8)) {
				settings.load(reader);
			}
			LOGGER.info("Read the settings from " + settingsFile);
		}
		return settings;
	}

	/** Creates the administrator with all permissions and the access key of the settings. */
	private static void createAdministrator(IndexLayer indexLayer, Properties settings) throws StorageException {
		String username = settings.getProperty(ADMIN_USERNAME_KEY, "").trim();
		if (username.isEmpty()) {
			username = DEFAULT_ADMIN_USERNAME;
		}
		String accessKey = settings.getProperty(ADMIN_ACCESS_KEY_KEY, "").trim();
		if (accessKey.isEmpty()) {
			byte[] randomBytes = new byte[24];
			new SecureRandom().nextBytes(randomBytes);
			accessKey = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
			LOGGER.warn("No access key is set for the administrator (" + ADMIN_ACCESS_KEY_KEY + "); created one: "
					+ accessKey);
		}
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		globalStorageSystem.openGlobalIndex(UserIndex.class)
				.setUser(new User(username, "", "", "", "Built-in"), indexLayer.getMessageBroker());
		globalStorageSystem.openGlobalIndex(PermissionIndex.class)
				.grantGlobalPermissions(PermissionIndex.userPrincipal(username), EGlobalPermission.values());
		globalStorageSystem.openGlobalIndex(AccessKeyIndex.class).setAccessKey(username, accessKey);
		LOGGER.info("Administrator: " + username);
	}

	private static void stop(IServiceServer server) {
		try {
			if (server.isRunning()) {
				server.stopServer();
			}
		} catch (Exception e) {
			LOGGER.error("Could not stop the server: " + e.getMessage(), e);
		}
	}
}
