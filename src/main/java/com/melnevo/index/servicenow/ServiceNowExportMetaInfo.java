package com.melnevo.index.servicenow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The state of a ServiceNow export: its number of parts, the exported project and the history of its events. Parts
 * are handed out in order, one per {@link ServiceNowExportEvent.EEventType#READ} event.
 */
public class ServiceNowExportMetaInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the export. */
	private final String id;

	/** The number of parts of the export. */
	private final int pages;

	/** The exported project. */
	private final ServiceNowRelevantProjectInfo projectInfo;

	/** The events of the export, oldest first. */
	private final ArrayList<ServiceNowExportEvent> events;

	/** Constructor. */
	public ServiceNowExportMetaInfo(String id, int pages, ServiceNowRelevantProjectInfo projectInfo,
			List<ServiceNowExportEvent> events) {
		this.id = id;
		this.pages = pages;
		this.projectInfo = projectInfo;
		// Copied so that addEvent never writes to the caller's list, which may be immutable.
		this.events = new ArrayList<>(events);
	}

	/** Returns the id of the export. */
	public String getId() {
		return id;
	}

	/** Returns the number of parts of the export. */
	public int getPages() {
		return pages;
	}

	/** Returns the exported project. */
	public ServiceNowRelevantProjectInfo getProjectInfo() {
		return projectInfo;
	}

	/** Records an event. */
	public void addEvent(long timestamp, ServiceNowExportEvent.EEventType type) {
		events.add(new ServiceNowExportEvent(timestamp, type));
	}

	/** Returns the latest event, if any. */
	public Optional<ServiceNowExportEvent> getLastEvent() {
		if (events.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(events.getLast());
	}

	/** Returns the number of the part to hand out next, or empty once all parts were handed out. */
	public Optional<Integer> getNextPage() {
		// Only READ events are counted; EXPORT events are not. The count is also the zero-based
		// number of the next page, e.g. 2 reads of a 3-page export give page 2.
		int readPages = (int) events.stream().filter(event -> event.type() == ServiceNowExportEvent.EEventType.READ)
				.count();
		// The >= also covers an export with zero pages, which never hands out anything.
		if (readPages >= pages) {
			return Optional.empty();
		}
		return Optional.of(readPages);
	}
}
