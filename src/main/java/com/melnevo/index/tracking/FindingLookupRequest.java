package com.melnevo.index.tracking;

import java.util.List;

/** The findings to look up in one call, answered by one {@link FindingLookupResult} per entry in the same order. */
public record FindingLookupRequest(List<FindingLookupEntry> entries) {
}
