package com.melnevo.index.servicenow;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The ServiceNow exports of a project: per export id its meta info (key {@code <id>/meta}) and its parts (keys
 * {@code <id>/page/<number>}). Opened without history.
 */
@Index(name = ServiceNowExportIndex.NAME)
public class ServiceNowExportIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "service-now-exports";

	/** The meta infos and parts by key. */
	private final ValueIndex<Object> delegate;

	/** Constructor. */
	public ServiceNowExportIndex(IStore store) {
		// Values are typed Object because meta infos and pages share one key space. The key suffix
		// decides the cast on read.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores (or replaces) the meta info of the export. */
	public void storeMetaInfo(String exportId, ServiceNowExportMetaInfo metaInfo) throws StorageException {
		delegate.setValue(exportId + "/meta", metaInfo);
	}

	/** Returns the meta info of the export, or {@code null} for an unknown export. */
	public ServiceNowExportMetaInfo readMetaInfo(String exportId) throws StorageException {
		return (ServiceNowExportMetaInfo) delegate.getValue(exportId + "/meta");
	}

	/** Stores the parts of the export. */
	public void storeExportParts(String exportId, List<ServiceNowExportPage> pages) throws StorageException {
		for (ServiceNowExportPage page : pages) {
			// Each page is keyed by its own number, so a page whose number is already stored
			// replaces that entry. An empty list stores nothing.
			delegate.setValue(pageKey(exportId, page.number()), page);
		}
	}

	/** Returns the part of the export, or {@code null} if it is not stored. */
	public ServiceNowExportPage readExportPage(String exportId, int number) throws StorageException {
		return (ServiceNowExportPage) delegate.getValue(pageKey(exportId, number));
	}

	/** Deletes the parts of the export; its meta info stays, so later calls learn that nothing remains. */
	public void deleteExportData(String exportId) throws StorageException {
		// Only keys under the page prefix are removed. The '<id>/meta' entry survives, so
		// readMetaInfo still finds the export afterwards.
		delegate.removeEntriesStartingWith(List.of(exportId + "/page/"));
	}

	private static String pageKey(String exportId, int number) {
		return exportId + "/page/" + number;
	}
}
