package com.melnevo.service.framework.impl.cache;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.filesystem.FileSystemUtils;

/**
 * Provides access to cache-specific configuration.
 */
public class CacheConfiguration {

	private static final Logger LOGGER = LogManager.getLogger();
	private static CacheConfiguration instance;
	private boolean disableServiceCache = false;

	private CacheConfiguration() {
		Path propertiesFile = Paths.get("config/cache.properties");
		// Without a readable file the cache stays enabled; no error is logged.
		if (!FileSystemUtils.isReadableFile(propertiesFile)) {
			return;
		}
		try {
			Properties properties = FileSystemUtils.readProperties(propertiesFile);
			// A missing or unparsable key yields false, so the service cache stays enabled unless
			// the property is exactly "true" (case-insensitive).
			disableServiceCache = Boolean.parseBoolean(properties.getProperty("disableMemoryCache"));
		} catch (IOException e) {
			LOGGER.error("Error while trying to read compiler config from " + propertiesFile + ": " + e.getMessage(),
					e);
		}
	}

	/**
	 * Returns the single instance of the configuration object. The configuration is only read once, when the instance
	 * is created.
	 */
	public static synchronized CacheConfiguration getInstance() {
		// Lazily created under the class lock, so concurrent first calls still read the file only
		// once.
		if (instance == null) {
			instance = new CacheConfiguration();
		}
		return instance;
	}

	/**
	 * Returns whether the caching of services is disabled.
	 */
	public synchronized boolean isServiceCacheDisabled() {
		return disableServiceCache;
	}

	/**
	 * Enables or disables the memory service cache.
	 */
	public synchronized void setDisableServiceCache(boolean disableServiceCache) {
		this.disableServiceCache = disableServiceCache;
	}
}
