/*
 * Pairs composition violations with their external properties: one index call fetches the
 * properties for all violation ids, then each violation is wrapped with its due date and generic
 * properties, in input order.
 */
package com.melnevo.service.software_composition;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.ViolationWithProperties;

/** Looks up what belongs to violations. */
public final class ViolationsForCommitLookup {

	/**
	 * Only static methods are meant for use; the throwing constructor also blocks instantiation
	 * through reflection.
	 */
	private ViolationsForCommitLookup() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the violations with their due dates and properties (empty ones for violations without). */
	public static List<ViolationWithProperties> enrichViolationsWithProperties(List<CompositionViolation> violations,
			ExternalPropertiesIndex externalPropertiesIndex) throws StorageException {
		// The set sends each id once, even when violations repeat an id.
		Set<String> ids = violations.stream().map(CompositionViolation::getId).collect(Collectors.toSet());
		Map<String, ExternalProperties> properties = externalPropertiesIndex.getViolationProperties(ids);
		return violations.stream().map(violation -> {
			// The result is dereferenced without a check, so the index must return an entry for
			// every requested id.
			ExternalProperties violationProperties = properties.get(violation.getId());
			return new ViolationWithProperties(violation, violationProperties.dueDate(),
					violationProperties.genericProperties());
		}).toList();
	}
}
