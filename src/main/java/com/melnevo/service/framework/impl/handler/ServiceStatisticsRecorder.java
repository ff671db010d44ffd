package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.core.user.UserActivityIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.service_log.ServiceLoadIndex;
import com.melnevo.index.usage_data.UserAgentsIndex;
import com.melnevo.service.framework.IServiceStatisticsRecorder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.collections.TwoDimHashMap;
import org.conqat.lib.commons.date.DurationUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Asynchronously persists service load statistics. This way DB access for recording these facts does not add to the
 * response time of requests.
 */
class ServiceStatisticsRecorder implements IServiceStatisticsRecorder {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Service call count during the last minute. */
	private final AtomicInteger serviceCallCount = new AtomicInteger();

	/** Map of usernames to their last activity time. */
	private final Map<String, Long> userLastActiveTime = new HashMap<>();

	/** Persists the last activity time of every user. */
	private final UserLastActivityIndex userLastActivityIndex;

	private final UserActivityIndex userActivityIndex;

	private final ProjectIndex projectIndex;

	/** Persists service load statistics. */
	private final ServiceLoadIndex serviceLoadIndex;

	/** For reporting the user agent statistics */
	private final UserAgentsIndex userAgentsIndex;

	/** Periodically persists collected information. */
	private final Timer persisterTimer;

	/** Stores the activity of users per project */
	private final ProjectUserActivityIndex projectUserActivityIndex;

	/** Batch of data which needs to be persisted for {@link #projectUserActivityIndex} */
	private final SetMap<PublicProjectId, String> userActivity = new SetMap<>();

	/** Batch of data which needs to be persisted for {@link #userAgentsIndex} */
	private final TwoDimHashMap<String, String, Long> userAgents = new TwoDimHashMap<>();

	/** Constructor. */
	ServiceStatisticsRecorder(
			ServiceLoadIndex serviceLoadIndex,
			UserLastActivityIndex userLastActivityIndex,
			UserActivityIndex userActivityIndex,
			ProjectUserActivityIndex projectUserActivityIndex,
			ProjectIndex projectIndex,
			UserAgentsIndex userAgentsIndex
	) {
		this.userLastActivityIndex = userLastActivityIndex;
		this.userActivityIndex = userActivityIndex;
		this.serviceLoadIndex = serviceLoadIndex;
		this.projectUserActivityIndex = projectUserActivityIndex;
		this.projectIndex = projectIndex;
		this.userAgentsIndex = userAgentsIndex;
		// A daemon timer, so it does not keep the JVM alive. Both tasks share its single thread
		// and never run at the same time.
		persisterTimer = new Timer(true);
		persisterTimer.scheduleAtFixedRate(new StatisticsPersisterTask(), DurationUtils.ONE_MINUTE.toMillis(),
				DurationUtils.ONE_MINUTE.toMillis());
		// Wiping starts after one minute and then repeats hourly.
		persisterTimer.scheduleAtFixedRate(new StatisticsWiperTask(), DurationUtils.ONE_MINUTE.toMillis(),
				DurationUtils.ONE_HOUR.toMillis());
	}

	/** {@inheritDoc} */
	@Override
	public void updateUserAccess(IProjectId projectId, String username) {
		long currentTimeMillis = System.currentTimeMillis();
		synchronized (userLastActiveTime) {
			// Only the latest timestamp per user is kept. Persisting happens off the request
			// thread.
			userLastActiveTime.put(username, currentTimeMillis);
		}

		if (projectId == null) {
			return;
		}

		synchronized (userActivity) {
			// Only activity in non-internal projects is recorded
			if (!projectId.isInternal()) {
				userActivity.add((PublicProjectId) projectId, username);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void updateUserAgent(String user, String userAgent) {
		CCSMAssert.isNotNull(user);
		synchronized (userAgents) {
			// A null or empty user agent is counted as "unknown". A repeated user and agent pair
			// overwrites the earlier timestamp.
			userAgents.putValue(user, StringUtils.defaultIfNullOrEmpty(userAgent, "unknown"),
					System.currentTimeMillis());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void incServiceCalls() {
		serviceCallCount.incrementAndGet();
	}

	/** Persists collected service statistics periodically. */
	private class StatisticsPersisterTask extends TimerTask {

		/** {@inheritDoc} */
		@Override
		public void run() {
			// The steps run in order. A StorageException in one step skips the rest for this run.
			// Counts and batches that were already swapped out are lost, but the failed step's
			// data is not retried.
			try {
				persistServiceCallCount();
				persistAndCleanLastAccessTime();
				persistProjectActivity();
				persistUserAgentStatistics();
			} catch (StorageException e) {
				LOGGER.error("Could not persist service statistics: " + e.getMessage(), e);
			}
		}

		/** Writes recent service call counts into the database. */
		private void persistServiceCallCount() throws StorageException {
			// Swapping atomically resets the count, so calls during persisting go into the next
			// minute's count.
			int serviceCalls = serviceCallCount.getAndSet(0);
			serviceLoadIndex.updateServiceCalls(System.currentTimeMillis(), serviceCalls);
		}

		/** Writes user agent statistics */
		private void persistUserAgentStatistics() throws StorageException {
			// The batch is copied and cleared under the lock, so slow database writes never block
			// request threads.
			TwoDimHashMap<String, String, Long> userAgentsCopy = new TwoDimHashMap<>();
			synchronized (userAgents) {
				userAgentsCopy.putAll(userAgents);
				userAgents.clear();
			}
			userAgentsIndex.updateUserAgents(userAgentsCopy);
		}

		/** Writes the times of the last user activities into the database. */
		private void persistAndCleanLastAccessTime() throws StorageException {
			// Entries are written even if stale, then removed once older than one minute. A user
			// active within the last minute is therefore written again on the next run.
			long entryCutoff = System.currentTimeMillis() - DurationUtils.ONE_MINUTE.toMillis();
			PairList<String, Long> usernameToLastActivityTimestamp;
			synchronized (userLastActiveTime) {
				usernameToLastActivityTimestamp = new PairList<>(userLastActiveTime);
				List<String> removeKeys = CollectionUtils.filterAndMap(userLastActiveTime.entrySet(),
						entry -> entry.getValue() < entryCutoff,
						Map.Entry::getKey);
				CollectionUtils.removeAll(userLastActiveTime.keySet(), removeKeys);
			}

			userLastActivityIndex.setLastActivity(usernameToLastActivityTimestamp);
			userActivityIndex.updateUserActivity(usernameToLastActivityTimestamp);
		}

		/** Writes the recent activity data per project to the database. */
		private void persistProjectActivity() throws StorageException {
			long timestamp = System.currentTimeMillis();
			SetMap<PublicProjectId, String> userActivityCopy;
			synchronized (userActivity) {
				userActivityCopy = new SetMap<>(userActivity);
				userActivity.clear();
			}
			for (PublicProjectId projectId : userActivityCopy.getKeys()) {
				Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);
				if (projectInfo.isEmpty()) {
					// Project is unknown.
					continue;
				}
				// Activity is recorded under every public id of the resolved project, not only
				// under the id the request used.
				for (PublicProjectId projectKey : projectInfo.get().getPublicIds()) {
					projectUserActivityIndex.recordActivity(projectKey, userActivityCopy.getCollection(projectId),
							timestamp);
				}
			}
		}

	}

	/** Wipes out any outdated facts from the low level database. */
	private class StatisticsWiperTask extends TimerTask {

		@Override
		public void run() {
			try {
				userAgentsIndex.wipeExpiredData();
			} catch (StorageException e) {
				LOGGER.error("Could not wipe outdated service statistics: " + e.getMessage(), e);
			}
		}
	}
}
