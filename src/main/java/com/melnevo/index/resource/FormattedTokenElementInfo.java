package com.melnevo.index.resource;

import java.util.Set;

/**
 * A token element as it is shown to users, with the ids of the findings shown in it.
 *
 * @param element the element
 * @param findingIds the ids of the findings shown in the element
 */
public record FormattedTokenElementInfo(TokenElementInfo element, Set<String> findingIds) {
}
