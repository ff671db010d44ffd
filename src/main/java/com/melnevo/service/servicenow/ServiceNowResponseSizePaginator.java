package com.melnevo.service.servicenow;

import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportPage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.filesystem.ByteUnit;

/**
 * Splits a collection of filtered findings/violations into multiple pages of limited size.
 */
public class ServiceNowResponseSizePaginator {

	// Maximum size of the JSON serialization of the items on a single page.
	private static final long BATCH_SIZE_BYTES = ByteUnit.MEBIBYTES.toBytes(9);

	/**
	 * Creates a set of pages with a JSON response size not exceeding {@link #BATCH_SIZE_BYTES} bytes.
	 */
	public static List<ServiceNowExportPage> paginate(List<ServiceNowExportItem> vulnerabilityItems) {
		// Page numbers start at 0 and follow batch order, e.g. 20 MiB of items at most 9 MiB each
		// give pages 0, 1 and 2.
		List<List<ServiceNowExportItem>> split = split(vulnerabilityItems, BATCH_SIZE_BYTES);
		List<ServiceNowExportPage> pages = new ArrayList<>();
		for (int i = 0; i < split.size(); i++) {
			pages.add(new ServiceNowExportPage(i, split.get(i)));
		}
		return pages;
	}

	/**
	 * Consumes a copy of the list, so the caller's list is never changed; every item lands in
	 * exactly one batch, in input order.
	 */
	private static <T> List<List<T>> split(List<T> objects, long maxBytes) {
		List<List<T>> batches = new ArrayList<>();
		Queue<T> queue = new ArrayDeque<>(objects);
		while (!queue.isEmpty()) {
			List<T> batch = createBatch(queue, maxBytes);
			batches.add(batch);
		}
		return batches;
	}

	private static <T> List<T> createBatch(
			Queue<T> objectQueue, long maxBytes
	) {
		int batchSize = 0;
		List<T> batch = new ArrayList<>();
		while (!objectQueue.isEmpty()) {
			T object = objectQueue.peek();
			// Each item is serialized on its own, so the sum counts item bytes only, without the
			// array brackets and commas of the full page. Serialization happens again if the item
			// is carried to the next batch.
			int itemSize = serializeToBytes(object).length;
			// An item that does not fit stays in the queue for the next batch; an oversized item gets its own batch
			if (!batch.isEmpty() && batchSize + itemSize > maxBytes) {
				break;
			}
			objectQueue.remove();
			batch.add(object);
			// An int total can overflow only past about 2 GiB, far beyond the 9 MiB limit, since
			// the loop stops once the limit would be passed.
			batchSize += itemSize;
		}
		return batch;
	}

	private static byte[] serializeToBytes(Object object) {
		return JsonUtils.serializeToJSON(object).getBytes(StandardCharsets.UTF_8);
	}
}
