/*
 * Collects critical events for the current JAX-RS request in a list kept as a property on the
 * request context under a fixed key. logCriticalEventMessage first turns the given project ID into
 * an internal ID. An internal ID is used as is, and a maintenance project maps to the maintenance
 * ID. Any other ID is looked up in the project index. An unknown project adds an extra "Unable to
 * find project" event, and the message is then stored under the maintenance ID. getCriticalEvents
 * hands out a copy of the list gathered so far.
 */
package com.melnevo.service.framework.impl.logging;

import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.logging.ICriticalEventLogger;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.StorageException;

/** {@link ICriticalEventLogger} that records the log in the current HTTP request. */
public class CriticalEventLogger implements ICriticalEventLogger {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String CRITICAL_EVENT_KEY = "melnevo-critical-event";

	private final ContainerRequestContext requestContext;
	private final IStaticServiceContext staticServiceContext;

	public CriticalEventLogger(ContainerRequestContext requestContext, IStaticServiceContext staticServiceContext) {
		this.requestContext = requestContext;
		this.staticServiceContext = staticServiceContext;
	}

	@Override
	public void logCriticalEventMessage(IProjectId projectId, String message, UUID rollbackId) {
		InternalProjectId internalId;
		// Unresolvable projects fall back to the maintenance project ID.
		if (projectId.isInternal()) {
			internalId = (InternalProjectId) projectId;
		} else if (SchedulingConstants.isMaintenance(projectId)) {
			internalId = SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID;
		} else {
			try {
				Optional<ProjectInfo> projectInfo = staticServiceContext.getProjectIndex()
						.tryResolveProject(projectId);
				if (projectInfo.isPresent()) {
					internalId = projectInfo.get().getInternalId();
				} else {
					// This extra event comes before the caller's own event, so an unknown project
					// yields two entries, both under the maintenance ID.
					storeCriticalEvent(new CriticalEvent(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
							"Unable to find project: " + projectId, null));
					internalId = SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID;
				}
			} catch (StorageException e) {
				LOGGER.error("Unable to obtain internal project ID for %s".formatted(projectId), e);
				// If the lookup fails in storage, the caller's event is dropped and only written
				// to log4j.
				return;
			}
		}

		storeCriticalEvent(new CriticalEvent(internalId, message, rollbackId));
	}

	private void storeCriticalEvent(CriticalEvent e) {
		List<CriticalEvent> criticalEvents = getCriticalEventsInternal(requestContext);
		criticalEvents.add(e);
		// The property must be set again because the first call on a request gets a fresh,
		// unattached list.
		requestContext.setProperty(CRITICAL_EVENT_KEY, criticalEvents);
	}

	private static List<CriticalEvent> getCriticalEventsInternal(ContainerRequestContext requestContext) {
		List<CriticalEvent> criticalEvents = (List<CriticalEvent>) requestContext.getProperty(CRITICAL_EVENT_KEY);
		if (criticalEvents == null) {
			criticalEvents = new ArrayList<>();
		}
		return criticalEvents;
	}

	public static List<CriticalEvent> getCriticalEvents(ContainerRequestContext requestContext) {
		// Callers get a copy, so changing it does not affect the events stored on the request.
		return new ArrayList<>(getCriticalEventsInternal(requestContext));
	}

	/** Represents a critical event. 'message' must be non-{@code null}. */
	public record CriticalEvent(InternalProjectId projectId, String message, @Nullable UUID rollbackId) {
		/**
		 * Only rollbackId may be null, as in the unknown-project event.
		 */
		public CriticalEvent {
			Objects.requireNonNull(projectId, "projectId");
			Objects.requireNonNull(message, "message");
		}
	}

}
