package com.melnevo.service;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** Which part of a list a request reads: the elements from a start index, at most a number of them. */
public class PaginationOptions {

	/** The index of the first element. */
	@QueryParam("start")
	@DefaultValue("0")
	@Parameter(description = "The index of the first element.")
	private int startIndex;

	/** The maximum number of elements. */
	@QueryParam("max")
	@DefaultValue("2147483647")
	@Parameter(description = "The maximum number of elements.")
	private int maxResults = Integer.MAX_VALUE;

	/** Returns the index of the first element. */
	public int getStartIndex() {
		// Values are not checked here, so a negative start from the query is passed on as given.
		return startIndex;
	}

	/** Returns the maximum number of elements. */
	public int getMaxResults() {
		// The initializer matches the query default, so an instance built without query parameters
		// also means no limit.
		return maxResults;
	}
}
