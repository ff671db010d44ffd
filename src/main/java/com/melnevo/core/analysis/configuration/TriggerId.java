package com.melnevo.core.analysis.configuration;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Identifies a trigger within a project: the class of the trigger and, for a trigger class that a project uses more
 * than once (e.g. the change synchronizer of each repository connector), a qualifier. Jobs name their trigger by its
 * id; configured triggers are stored in the {@code TriggerIndex} under the id's {@link #getName() name}.
 *
 * @param <T> the type of the trigger class
 */
public final class TriggerId<T> implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Separates class name and qualifier in the {@link #getName() name}. */
	private static final String QUALIFIER_SEPARATOR = "#";

	/** The fully qualified name of the trigger class. */
	private final String triggerClassName;

	/** The qualifier, {@code null} for an unqualified trigger. */
	private final @Nullable String qualifier;

	/**
	 * Private, so ids come only from the two factories. A null qualifier marks an unqualified id.
	 */
	private TriggerId(String triggerClassName, @Nullable String qualifier) {
		this.triggerClassName = triggerClassName;
		this.qualifier = qualifier;
	}

	/** Returns the id of the (unqualified) trigger of the class. */
	public static <T> TriggerId<T> of(Class<T> triggerClass) {
		return new TriggerId<>(triggerClass.getName(), null);
	}

	/** Returns the id of the change synchronizer (change retriever) of the class for the connector. */
	public static <T> TriggerId<T> ofChangeSynchronizer(Class<T> changeSynchronizerClass, String connectorId) {
		// The connector id becomes the qualifier, so each connector gets its own id for the same
		// class. For example, class com.x.Sync with connectors "repo1" and "repo2" gives the names
		// "com.x.Sync#repo1" and "com.x.Sync#repo2".
		return new TriggerId<>(changeSynchronizerClass.getName(), connectorId);
	}

	/** Returns the fully qualified name of the trigger class. */
	public String getTriggerClassName() {
		return triggerClassName;
	}

	/** Returns whether the id has a qualifier, i.e. names one of several uses of its class. */
	public boolean isQualified() {
		return qualifier != null;
	}

	/** Returns the name of the trigger: its class name, followed by the qualifier if there is one. */
	public String getName() {
		// An unqualified id is named by its class name alone, with no separator.
		if (qualifier == null) {
			return triggerClassName;
		}
		return triggerClassName + QUALIFIER_SEPARATOR + qualifier;
	}

	@Override
	public boolean equals(Object other) {
		// Both fields decide equality, and hashCode uses the same two, so ids work as map and set
		// keys.
		return other instanceof TriggerId<?> id && triggerClassName.equals(id.triggerClassName)
				&& Objects.equals(qualifier, id.qualifier);
	}

	@Override
	public int hashCode() {
		// This must hash exactly the fields that equals compares, or equal ids could land in
		// different buckets.
		return Objects.hash(triggerClassName, qualifier);
	}

	@Override
	public String toString() {
		return getName();
	}
}
