package com.melnevo.service.framework.impl.cache;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.filesystem.FileSystemUtils;

/**
 * Configures and gives access to the cache configuration parameters for the service.
 */
public class CacheConfiguration {

	private static final Logger LOGGER = LogManager.getLogger();

	private static CacheConfiguration instance;
	private boolean disableServiceCache = false;

	private CacheConfiguration() {
		File propertiesFile = new File("config/cache.properties");
		// A missing or unreadable file leaves the cache enabled with no log entry.
		if (!FileSystemUtils.isReadableFile(propertiesFile)) {
			return;
		}
		try {
			Properties properties = FileSystemUtils.readProperties(propertiesFile);
			// An absent key parses as false, so only an explicit "true" disables the cache.
			disableServiceCache = Boolean.parseBoolean(properties.getProperty("disableMemoryCache"));
		} catch (IOException e) {
			// A read failure is logged and the cache stays enabled rather than failing startup.
			LOGGER.error("Error while trying to read compiler config from " + propertiesFile + ": " + e.getMessage(), e);
		}
	}

	/** Return the singleton instance of the configuration. */
	public synchronized static CacheConfiguration getInstance() {
		if (instance == null) {
			instance = new CacheConfiguration();
		}

		return instance;
	}

	/** Returns true if the service cache should be disabled. */
	public synchronized boolean isServiceCacheDisabled() {
		return disableServiceCache;
	}

	/**
	 * Takes effect only for resource methods configured after the call, since CacheFeature reads
	 * the flag once per method at registration.
	 */
	public synchronized void setDisableServiceCache(boolean disableServiceCache) {
		this.disableServiceCache = disableServiceCache;
	}

}
