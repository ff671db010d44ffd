package com.melnevo.service.servicenow;

import java.util.List;

import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportPage;

/** Splits the items of an export into its parts, keeping their order. */
@FunctionalInterface
public interface IServiceNowPaginator {

	/** Returns the parts, numbered from 0; no items give no parts. */
	List<ServiceNowExportPage> paginate(List<ServiceNowExportItem> items);
}
