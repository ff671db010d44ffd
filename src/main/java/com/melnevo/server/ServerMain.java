package com.melnevo.server;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.ai.AiEngineOption;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import com.melnevo.core.authenticate.AccessKeyIndex;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.findings.RemoteFindingsTrackingServerOption;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.StorageMigrationRunner;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.scheduling.Scheduler;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.blacklisting.FindingExclusionApprovalOption;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.external.ExternalStorageBackendOption;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.findings.LintFindingsConfigurator;
import com.melnevo.index.precommit.PreCommitConfigurator;
import com.melnevo.index.architecture.external.ArchitectureUploadConfigurator;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.reviews.CodeReviewBaselineOption;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;
import com.melnevo.service.authenticate.OpenIdConfigurationValidator;
import com.melnevo.service.framework.IServiceServer;
import com.melnevo.service.framework.IServiceServerFactory;
import com.melnevo.service.portfolio.PortfolioEntryOption;
import com.melnevo.service.project.branch_tags.BranchTagsOption;
import com.melnevo.stubs.sap.SapImporterStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.distribution.LocalLockProvider;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.StringUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Starts the server with in-memory storage. The settings come from {@value #DEFAULT_SETTINGS_RESOURCE} on the class
 * path; a settings file given as the first argument or with the system property {@value #SETTINGS_FILE_PROPERTY}
 * overrides them key by key. Besides the keys of {@link ServerConfiguration}, the settings name the administrator
 * ({@value #ADMIN_USERNAME_KEY}, {@value #ADMIN_ACCESS_KEY_KEY}), who logs in with HTTP Basic Authentication (user
 * name and access key); without an access key, a random one is created and logged. The projects of the project
 * files in the folder {@value #PROJECTS_DIRECTORY_KEY} are created at start, after the credentials of outside systems
 * that the settings name are stored, and the folder is read again every {@value #PROJECTS_REREAD_INTERVAL_SECONDS}
 * seconds. The OpenID Connect providers that users log in through are read from the keys
 * {@code openid.<server name>.<field>} and stored as server options if their validation finds no problem. The key
 * {@value #DEFAULT_EXTERNAL_STORAGE_KEY} names the default external storage backend. The AI engines of the AI routes
 * are read from the keys {@code ai.engine.<name>.<field>}.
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

	/** Starts the settings keys of the credentials of outside systems: {@code credentials.<name>.<field>}. */
	private static final String CREDENTIALS_KEY_PREFIX = "credentials.";

	/** Starts the settings keys of the OpenID Connect providers: {@code openid.<server name>.<field>}. */
	private static final String OPENID_KEY_PREFIX = "openid.";

	/** Starts the settings keys of the GitHub Apps: {@code github.<name>.<field>}. */
	private static final String GITHUB_KEY_PREFIX = "github.";

	/** Starts the settings keys of the server option {@code findings.remote-tracking}. */
	private static final String REMOTE_TRACKING_KEY_PREFIX = "findings.remote-tracking.";

	/** The settings key of the folder with the project files. */
	private static final String PROJECTS_DIRECTORY_KEY = "projects.directory";

	/** The seconds between two readings of the projects folder after start. */
	private static final long PROJECTS_REREAD_INTERVAL_SECONDS = 60;

	/** The system property that overrides {@link #PROJECTS_REREAD_INTERVAL_SECONDS}. */
	private static final String PROJECTS_REREAD_INTERVAL_PROPERTY = "com.melnevo.projects-reread-interval-seconds";

	/** The classes of the project options that a project file may hold, by option name. */
	private static final Map<String, Class<? extends IOption>> PROJECT_OPTION_CLASSES = Map.of(
			ServiceNowExportSettingsOption.OPTION_ID, ServiceNowExportSettingsOption.class,
			PortfolioEntryOption.OPTION_ID, PortfolioEntryOption.class,
			FindingExclusionApprovalOption.OPTION_ID, FindingExclusionApprovalOption.class,
			CodeReviewBaselineOption.OPTION_ID, CodeReviewBaselineOption.class,
			BranchTagsOption.OPTION_ID, BranchTagsOption.class);

	/** The settings key of the name of the default external storage backend (server option). */
	private static final String DEFAULT_EXTERNAL_STORAGE_KEY = "external-storage.default-backend";

	/** Starts the settings keys of the external storage backends: {@code external-storage.backend.<name>.<field>}. */
	private static final String EXTERNAL_STORAGE_BACKEND_KEY_PREFIX = "external-storage.backend.";

	/** The settings key of the folder below which repositories are kept locally (server option). */
	private static final String CLONE_DIRECTORY_KEY = "repository.clone-directory";

	/** Starts the settings keys of the SAP connections. */
	private static final String SAP_KEY_PREFIX = "sap.";

	/** Starts the settings keys of the AI engines: {@code ai.engine.<name>.<field>}. */
	private static final String AI_ENGINE_KEY_PREFIX = "ai.engine.";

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
		StorageMigrationRunner.migrateStorage(indexLayer);
		ExternalStorageConstants.registerProjectConfigurationHooks();
		PreCommitConfigurator.registerProjectConfigurationHooks();
		ArchitectureUploadConfigurator.registerProjectConfigurationHooks();
		LintFindingsConfigurator.registerProjectConfigurationHooks();
		String administrator = createAdministrator(indexLayer, settings);
		storeCredentials(indexLayer, settings);
		storeExternalStorageBackends(indexLayer, settings);
		storeOpenIdOptions(indexLayer, settings);
		storeGitHubApps(indexLayer, settings);
		storeRemoteTrackingOption(indexLayer, settings);
		storeMailOption(indexLayer, settings);
		storeDefaultExternalStorageBackend(indexLayer, settings.getProperty(DEFAULT_EXTERNAL_STORAGE_KEY, "").trim());
		storeRepositoryCloneDirectory(indexLayer, settings.getProperty(CLONE_DIRECTORY_KEY, "").trim());
		storeSapConnections(indexLayer, settings);
		storeAiEngines(indexLayer, settings);
		AutoCloseable sapImporters = SapImporterStandIn.start(indexLayer);
		String projectsDirectory = settings.getProperty(PROJECTS_DIRECTORY_KEY, "").trim();
		createProjectsFromFiles(indexLayer, projectsDirectory, administrator);
		IServiceServer server = IServiceServerFactory.getInstance().createServer(new ServerConfiguration(settings));
		server.startServer(indexLayer, new LocalLockProvider());
		ScheduledExecutorService projectsReader = startReadingProjectFiles(indexLayer, projectsDirectory, administrator);
		return new ServerWithScheduler(server, Scheduler.start(indexLayer), () -> {
			projectsReader.shutdown();
			sapImporters.close();
		});
	}

	/** Stores the name of the default external storage backend as server option, unless it is empty. */
	private static void storeDefaultExternalStorageBackend(IndexLayer indexLayer, String backendName)
			throws StorageException {
		if (backendName.isEmpty()) {
			return;
		}
		ExternalStorageBackendOption option = new ExternalStorageBackendOption();
		option.defaultExternalStorageBackend = backendName;
		indexLayer.openGlobalIndex(ServerOptionIndex.class)
				.setOption("server:" + ExternalStorageBackendOption.OPTION_ID, option);
	}

	/** Stores the repository clone directory as server option, unless it is empty or one is stored already. */
	private static void storeRepositoryCloneDirectory(IndexLayer indexLayer, String directory) throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		if (directory.isEmpty() || optionIndex.getOption(RepositoryCloneOption.OPTION_KEY) != null) {
			return;
		}
		RepositoryCloneOption option = new RepositoryCloneOption();
		option.repositoryCloneDirectory = directory;
		optionIndex.setOption(RepositoryCloneOption.OPTION_KEY, option);
	}

	/**
	 * Stores an entry of the server multi-option {@code sap.abap.system} for each SAP connection whose source folder
	 * the settings name ({@code sap.<connection>.source-folder}, {@code sap.<connection>.import-interval} in seconds),
	 * with the host, user and password of its SAP system ({@code .host}, {@code .user}, {@code .password}).
	 */
	private static void storeSapConnections(IndexLayer indexLayer, Properties settings) throws StorageException {
		for (String name : getEntryNames(settings, SAP_KEY_PREFIX, "source-folder")) {
			String prefix = SAP_KEY_PREFIX + name + ".";
			AbapSystemDescription description = new AbapSystemDescription();
			description.sourceFolder = settings.getProperty(prefix + "source-folder").trim();
			description.importIntervalSeconds = Long.parseLong(
					settings.getProperty(prefix + "import-interval", "60").trim());
			description.jcoAshost = settings.getProperty(prefix + "host");
			description.jcoUser = settings.getProperty(prefix + "user");
			description.jcoPasswd = settings.getProperty(prefix + "password");
			ServerOptionRegistry.setServerMultiOptionEntry(AbapSystemDescription.OPTION_NAME, name, description,
					indexLayer.openGlobalIndex(ServerOptionIndex.class));
		}
	}

	/**
	 * Stores an entry of the server multi-option {@value AiEngineOption#OPTION_ID} for each AI engine whose URL the
	 * settings name ({@code ai.engine.<name>.url}), with its {@code .api-key}, {@code .chat-model},
	 * {@code .embedding-model} and the comma-separated {@code .tasks} and {@code .projects} it serves (empty: all).
	 */
	private static void storeAiEngines(IndexLayer indexLayer, Properties settings) throws StorageException {
		for (String name : getEntryNames(settings, AI_ENGINE_KEY_PREFIX, "url")) {
			String prefix = AI_ENGINE_KEY_PREFIX + name + ".";
			AiEngineOption engine = new AiEngineOption();
			engine.url = StringUtils.ensureEndsWith(settings.getProperty(prefix + "url").trim(), "/");
			engine.apiKey = settings.getProperty(prefix + "api-key", "").trim();
			engine.chatModel = settings.getProperty(prefix + "chat-model", "").trim();
			engine.embeddingModel = settings.getProperty(prefix + "embedding-model", "").trim();
			engine.tasks = Set.copyOf(StringUtils.splitToList(settings.getProperty(prefix + "tasks", ""), ","));
			engine.projects = Set.copyOf(StringUtils.splitToList(settings.getProperty(prefix + "projects", ""), ","));
			ServerOptionRegistry.setServerMultiOptionEntry(AiEngineOption.OPTION_ID, name, engine,
					indexLayer.openGlobalIndex(ServerOptionIndex.class));
		}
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

	/**
	 * Stores the credentials of outside systems that the settings name ({@code credentials.<name>.uri}, {@code .username}
	 * and {@code .password}), e.g. the location of a Git repository that a connector's account names.
	 */
	private static void storeCredentials(IndexLayer indexLayer, Properties settings) throws StorageException {
		ExternalCredentialsIndex credentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		for (String name : getEntryNames(settings, CREDENTIALS_KEY_PREFIX, "uri")) {
			String prefix = CREDENTIALS_KEY_PREFIX + name + ".";
			credentialsIndex.setExternalCredentials(new ExternalCredentials(name, settings.getProperty(prefix + "uri"),
					settings.getProperty(prefix + "username"), settings.getProperty(prefix + "password")));
		}
	}

	/**
	 * Stores the S3 external storage backends of the settings, each named by its {@code bucket} key, with its
	 * {@code credentials} and {@code upload-path-prefix}, so that project files can name them.
	 */
	private static void storeExternalStorageBackends(IndexLayer indexLayer, Properties settings)
			throws StorageException {
		ExternalStorageBackendIndex backendIndex = indexLayer.openGlobalIndex(ExternalStorageBackendIndex.class);
		for (String name : getEntryNames(settings, EXTERNAL_STORAGE_BACKEND_KEY_PREFIX, "bucket")) {
			String prefix = EXTERNAL_STORAGE_BACKEND_KEY_PREFIX + name + ".";
			backendIndex.setExternalStorageBackend(new ExternalStorageBackend(name,
					settings.getProperty(prefix + "credentials", "").trim(), EExternalStorageBackendProtocol.S3,
					settings.getProperty(prefix + "bucket").trim(),
					settings.getProperty(prefix + "upload-path-prefix", "").trim(), false));
		}
	}

	/**
	 * Stores the server option {@code findings.remote-tracking} if the settings give its shared secret
	 * ({@code findings.remote-tracking.shared-secret}), enabled as {@code findings.remote-tracking.enabled} says.
	 */
	private static void storeRemoteTrackingOption(IndexLayer indexLayer, Properties settings) throws StorageException {
		String sharedSecret = settings.getProperty(REMOTE_TRACKING_KEY_PREFIX + "shared-secret", "").trim();
		if (sharedSecret.isEmpty()) {
			return;
		}
		RemoteFindingsTrackingServerOption option = new RemoteFindingsTrackingServerOption();
		option.sharedSecret = sharedSecret;
		option.enabled = Boolean.parseBoolean(settings.getProperty(REMOTE_TRACKING_KEY_PREFIX + "enabled", "").trim());
		ServerOptionRegistry.setServerOption("findings.remote-tracking", option,
				indexLayer.openGlobalIndex(ServerOptionIndex.class));
	}

	/**
	 * Stores the server option {@code mail-notification}, with mails activated, if the settings name an SMTP server
	 * ({@code mail.smtp-host}, {@code mail.smtp-port}, 25 by default, and the sender {@code mail.sender}).
	 */
	private static void storeMailOption(IndexLayer indexLayer, Properties settings) throws StorageException {
		String host = settings.getProperty("mail.smtp-host", "").trim();
		if (host.isEmpty()) {
			return;
		}
		MailNotificationOption option = new MailNotificationOption();
		option.isMailsActivated = true;
		option.smtpHost = host;
		option.smtpPort = Integer.parseInt(settings.getProperty("mail.smtp-port", "25").trim());
		option.senderAddress = settings.getProperty("mail.sender", option.senderAddress).trim();
		ServerOptionRegistry.setServerOption(MailNotificationOption.OPTION_ID, option,
				indexLayer.openGlobalIndex(ServerOptionIndex.class));
	}

	/**
	 * Stores an OpenID Connect option for each server that the settings name with an issuer
	 * ({@code openid.<name>.issuer}), unless the provider reports a problem with it, which is logged.
	 */
	private static void storeOpenIdOptions(IndexLayer indexLayer, Properties settings) throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		for (String name : getEntryNames(settings, OPENID_KEY_PREFIX, "issuer")) {
			String prefix = OPENID_KEY_PREFIX + name + ".";
			OpenIdAuthenticationOption option = new OpenIdAuthenticationOption();
			option.issuer = settings.getProperty(prefix + "issuer").trim();
			option.clientId = settings.getProperty(prefix + "client-id", "").trim();
			option.clientSecret = settings.getProperty(prefix + "client-secret", "").trim();
			option.jwksUri = settings.getProperty(prefix + "jwks-uri", "").trim();
			option.authorizationEndpoint = settings.getProperty(prefix + "authorization-endpoint", "").trim();
			option.tokenEndpoint = settings.getProperty(prefix + "token-endpoint", "").trim();
			option.userinfoEndpoint = settings.getProperty(prefix + "userinfo-endpoint", "").trim();
			option.redirectUri = settings.getProperty(prefix + "redirect-uri", "").trim();
			option.usernameField = settings.getProperty(prefix + "username-claim", "").trim();
			option.autoCreateUsers = Boolean.parseBoolean(settings.getProperty(prefix + "auto-create-users", "").trim());
			option.newUserGroup = settings.getProperty(prefix + "new-user-groups", "").trim();
			String error = OpenIdConfigurationValidator.validate(option);
			if (error != null) {
				LOGGER.error("The OpenID Connect server " + name + " is not stored: " + error);
				continue;
			}
			ServerOptionRegistry.setServerMultiOptionEntry(OpenIdAuthenticationOption.OPTION_ID, name, option,
					optionIndex);
			LOGGER.info("OpenID Connect server " + name + ": " + option.issuer);
		}
	}

	/**
	 * Stores a GitHub App for each app id of the settings ({@code github.<name>.app-id}, {@code .server-url},
	 * {@code .private-key-file}, {@code .webhook-secret}, {@code .skip-collaborator-check}) and the repositories of its
	 * installations as GitHub answers them; an app whose installations cannot be read is logged.
	 */
	private static void storeGitHubApps(IndexLayer indexLayer, Properties settings) throws StorageException {
		for (String name : getEntryNames(settings, GITHUB_KEY_PREFIX, "app-id")) {
			String prefix = GITHUB_KEY_PREFIX + name + ".";
			GitHubApplicationDescription description = new GitHubApplicationDescription();
			description.appId = settings.getProperty(prefix + "app-id").trim();
			description.serverUrl = settings.getProperty(prefix + "server-url", description.serverUrl).trim();
			description.webhookSecret = settings.getProperty(prefix + "webhook-secret", "").trim();
			description.skipCollaboratorCheck = Boolean
					.parseBoolean(settings.getProperty(prefix + "skip-collaborator-check", "").trim());
			try {
				description.privateKey = Files.readString(Path.of(settings.getProperty(prefix + "private-key-file")));
				ServerOptionRegistry.setServerMultiOptionEntry(GitHubApplicationDescription.OPTION_ID, name,
						description, indexLayer.openGlobalIndex(ServerOptionIndex.class));
				GitHubAppClient client = new GitHubAppClient(description, LOGGER);
				for (long installationId : client.listInstallationIds()) {
					indexLayer.openGlobalIndex(GitHubInstallationIndex.class).setInstallation(installationId,
							Long.parseLong(description.appId),
							client.getInstallationRepositories(installationId).getRepositories().stream()
									.map(repository -> repository.getOwner() + "/" + repository.getName()).toList());
				}
			} catch (IOException | ServiceCallException | RuntimeException e) {
				LOGGER.error("The installations of the GitHub App " + description.appId + " are not read: " + e);
			}
		}
	}

	/**
	 * Returns the names of the entries of the settings that have the field: those of the keys
	 * {@code <prefix><name>.<field>}. An entry's other fields have the keys {@code <prefix><name>.<other field>}.
	 */
	private static List<String> getEntryNames(Properties settings, String keyPrefix, String field) {
		List<String> names = new ArrayList<>();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith(keyPrefix) && key.endsWith("." + field)) {
				names.add(key.substring(keyPrefix.length(), key.length() - field.length() - 1));
			}
		}
		return names;
	}

	/**
	 * Reads the projects folder again every {@value #PROJECTS_REREAD_INTERVAL_SECONDS} seconds (or as many as the system
	 * property {@value #PROJECTS_REREAD_INTERVAL_PROPERTY} says), so that a project file put in after start creates its
	 * project. Returns the executor that reads it, to be shut down with the server.
	 */
	private static ScheduledExecutorService startReadingProjectFiles(IndexLayer indexLayer, String projectsDirectory,
			String username) {
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
			Thread thread = new Thread(task, "project-files");
			thread.setDaemon(true);
			return thread;
		});
		long interval = Long.getLong(PROJECTS_REREAD_INTERVAL_PROPERTY, PROJECTS_REREAD_INTERVAL_SECONDS);
		executor.scheduleWithFixedDelay(() -> {
			try {
				createProjectsFromFiles(indexLayer, projectsDirectory, username);
			} catch (StorageException | RuntimeException e) {
				LOGGER.error("Cannot read the project files in " + projectsDirectory + ": " + e.getMessage(), e);
			}
		}, interval, interval, TimeUnit.SECONDS);
		return executor;
	}

	/**
	 * Creates, as the given user, the project of each project file ({@code *.json}) in the folder that is not stored
	 * yet, with the project options and permissions of the file. A profile of the file may be the name of a stored
	 * analysis profile instead of a profile. A file that cannot be read, migrated or created is logged and skipped.
	 */
	private static void createProjectsFromFiles(IndexLayer indexLayer, String projectsDirectory, String username)
			throws StorageException {
		if (projectsDirectory.isEmpty()) {
			return;
		}
		List<Path> projectFiles;
		try (Stream<Path> files = Files.list(Path.of(projectsDirectory))) {
			projectFiles = files.filter(file -> file.toString().endsWith(".json")).sorted().toList();
		} catch (IOException e) {
			LOGGER.error("Cannot read the project files in " + projectsDirectory + ": " + e.getMessage(), e);
			return;
		}
		ProjectCreator projectCreator = new ProjectCreator(indexLayer, username, EInitializationReason.PROJECT_CREATION);
		for (Path projectFile : projectFiles) {
			try {
				JsonNode file = JsonUtils.deserializeFromJson(Files.readString(projectFile));
				embedStoredProfiles(file.path("content").path("profiles"),
						indexLayer.openGlobalIndex(AnalysisProfileIndex.class));
				ProjectConfiguration configuration = MelnevoVersionContainer.fromJson(JsonUtils.serializeToJSON(file),
						EProjectConfigurationVersion.class, ProjectConfiguration.class);
				Map<String, IOption> options = readProjectOptions(file.path("options"));
				Map<String, EProjectPermission[]> permissions = readProjectPermissions(file.path("permissions"));
				if (indexLayer.openProjectIndex().tryResolveProject(configuration.getPrimaryPublicId()).isEmpty()) {
					ProjectInfo project = projectCreator.createProject(configuration);
					ProjectOptionIndex optionIndex = indexLayer.openProjectIndex(project, ProjectOptionIndex.class,
							null);
					for (Map.Entry<String, IOption> option : options.entrySet()) {
						ProjectOptionRegistry.setProjectOption(option.getKey(), option.getValue(), optionIndex);
					}
					PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);
					for (Map.Entry<String, EProjectPermission[]> grant : permissions.entrySet()) {
						permissionIndex.grantProjectPermissions(grant.getKey(), configuration.getPrimaryPublicId(),
								grant.getValue());
					}
				}
			} catch (IOException | JsonSerializationException | MigrationException | ProjectConfigurationException
					| RuntimeException e) {
				LOGGER.error("Cannot create the project of " + projectFile + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Replaces each profile of a project file's {@code profiles} that is a name (a JSON string) by the analysis profile
	 * of that name in the {@link AnalysisProfileIndex}, embedded as in the current profile version.
	 */
	private static void embedStoredProfiles(JsonNode profiles, AnalysisProfileIndex profileIndex)
			throws StorageException, JsonSerializationException, ProjectConfigurationException {
		for (Map.Entry<String, JsonNode> entry : profiles.properties()) {
			if (!entry.getValue().isTextual()) {
				continue;
			}
			AnalysisProfile profile = profileIndex.getProfile(entry.getValue().asText());
			if (profile == null) {
				throw new ProjectConfigurationException("No analysis profile " + entry.getValue() + " is stored");
			}
			((ObjectNode) profiles).set(entry.getKey(), JsonUtils.deserializeFromJson(
					MelnevoVersionContainer.toJson(profile, EAnalysisProfileVersion.CURRENT_VERSION)));
		}
	}

	/**
	 * Returns the project options of a project file's {@code options}, by their keys {@code <option name>} or
	 * {@code <option name>:<selector>}; each value is the option's JSON form. An unknown option or one that its
	 * {@link IOption#validate validation} refuses (before the project and its storage exist) fails the file.
	 */
	private static Map<String, IOption> readProjectOptions(JsonNode options)
			throws JsonSerializationException, ProjectConfigurationException, StorageException {
		Map<String, IOption> result = new LinkedHashMap<>();
		for (Map.Entry<String, JsonNode> entry : options.properties()) {
			Class<? extends IOption> optionClass = PROJECT_OPTION_CLASSES
					.get(OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getFirst());
			if (optionClass == null) {
				throw new ProjectConfigurationException("Unknown project option " + entry.getKey());
			}
			IOption option = JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(entry.getValue()), optionClass);
			String error = option.validate(() -> {
				throw new IllegalStateException("The project of option " + entry.getKey() + " is not created yet");
			}, new InstanceConfiguration());
			if (error != null) {
				throw new ProjectConfigurationException("Invalid project option " + entry.getKey() + ": " + error);
			}
			result.put(entry.getKey(), option);
		}
		return result;
	}

	/**
	 * Returns the project permissions of a project file's {@code permissions} by principal: its {@code users} and
	 * {@code groups} map names to lists of {@link EProjectPermission} names.
	 */
	private static Map<String, EProjectPermission[]> readProjectPermissions(JsonNode permissions) {
		Map<String, EProjectPermission[]> result = new LinkedHashMap<>();
		for (Map.Entry<String, JsonNode> user : permissions.path("users").properties()) {
			result.put(PermissionIndex.userPrincipal(user.getKey()), readPermissionNames(user.getValue()));
		}
		for (Map.Entry<String, JsonNode> group : permissions.path("groups").properties()) {
			result.put(PermissionIndex.groupPrincipal(group.getKey()), readPermissionNames(group.getValue()));
		}
		return result;
	}

	/** Returns the project permissions of a JSON list of their names. */
	private static EProjectPermission[] readPermissionNames(JsonNode names) {
		List<EProjectPermission> permissions = new ArrayList<>();
		for (JsonNode name : names) {
			permissions.add(EProjectPermission.valueOf(name.asText()));
		}
		return permissions.toArray(EProjectPermission[]::new);
	}

	/** Creates the administrator with all permissions and the access key of the settings and returns the name. */
	private static String createAdministrator(IndexLayer indexLayer, Properties settings) throws StorageException {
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
		return username;
	}

	/**
	 * Stops the server and then the logging, whose appenders write what they hold (Log4j registers no shutdown hook
	 * of its own when the servlet API is present).
	 */
	private static void stop(IServiceServer server) {
		try {
			if (server.isRunning()) {
				server.stopServer();
			}
		} catch (Exception e) {
			LOGGER.error("Could not stop the server: " + e.getMessage(), e);
		}
		LogManager.shutdown();
	}
}
