package com.melnevo.service.findings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.persistence.cache.SynchronizedCacheAccess;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsDescriptionOverrideCache;
import com.melnevo.core.findings.FindingsSchemaIndex;

/** Looks up the descriptions of finding types, preferring server-wide overrides over the analysis' own. */
public final class FindingTypeDescriptorService {

	/**
	 * Holds only static methods and must not be instantiated.
	 */
	private FindingTypeDescriptorService() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a description for every requested type id of every code scope. */
	public static Map<CodeScopeName, Map<String, FindingTypeDescription>> getFindingTypeDescriptions(
			FindingsSchemaIndex findingsSchemaIndex, SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess,
			Map<CodeScopeName, Set<String>> typeIdsByCodeScope) throws StorageException {
		Map<CodeScopeName, Map<String, FindingTypeDescription>> result = new HashMap<>();
		for (Map.Entry<CodeScopeName, Set<String>> entry : typeIdsByCodeScope.entrySet()) {
			// One lookup per code scope covers all its type ids; ids the index lacks are missing
			// from the map, so the lookup below passes null for them.
			Map<String, FindingTypeDescription> stored = findingsSchemaIndex.getFindingTypeDescriptions(entry.getValue(),
					entry.getKey());
			Map<String, FindingTypeDescription> descriptions = new HashMap<>();
			for (String typeId : entry.getValue()) {
				// Every requested id gets an entry, including ids unknown to the analysis, so
				// callers never find a gap.
				descriptions.put(typeId, getFindingTypeDescriptionNullSafe(typeId, stored.get(typeId), cacheAccess));
			}
			result.put(entry.getKey(), descriptions);
		}
		return result;
	}

	/**
	 * Returns the override of the type if there is one, else the given description, else an empty description (for
	 * a type the analysis does not know).
	 */
	public static FindingTypeDescription getFindingTypeDescriptionNullSafe(String typeId,
			FindingTypeDescription description, SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess) {
		// The override is checked first, so it wins even over a description the analysis stored
		// itself.
		FindingTypeDescription override = cacheAccess.getOrUpdate(cache -> cache.getOverride(typeId));
		if (override != null) {
			return override;
		}
		if (description != null) {
			return description;
		}
		// A type with neither an override nor a stored description gets a new description of its
		// id and an empty string, so the result is never null.
		return new FindingTypeDescription(typeId, "");
	}
}
