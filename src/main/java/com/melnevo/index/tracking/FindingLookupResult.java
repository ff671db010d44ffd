package com.melnevo.index.tracking;

import java.util.List;

/**
 * The answer to one {@link FindingLookupEntry}: the ids of the matching tracked findings (none: no match; several:
 * ambiguous).
 */
public record FindingLookupResult(String entryId, List<String> findingIds) {
}
