package com.melnevo.wia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Describes the fields of work items: their names and values. Every item has the "Subject" and its tracker fields;
 * subclasses add the fields of their item class. The "Id" is a technical field: it has a value but is no
 * non-technical key.
 */
public class WorkItemDescriberBase<T extends MelnevoIssue> {

	/** The name of the technical id field. */
	private static final String ID_KEY = "Id";

	/** The value getters of the fields of the item class by name, in order. */
	private final Map<String, Function<? super T, String>> classFields = new LinkedHashMap<>();

	/** Constructor. */
	public WorkItemDescriberBase() {
		// This runs before any subclass constructor, so "Subject" is always the first key.
		addField("Subject", MelnevoIssue::getSubject);
	}

	/** Adds a field of the item class. */
	protected void addField(String key, Function<? super T, String> valueGetter) {
		// Adding an existing key replaces its getter but keeps its original position in the order.
		classFields.put(key, valueGetter);
	}

	/** Returns the names of the fields of the item that are meant for users: those of its class and its tracker. */
	public List<String> getNonTechnicalKeys(T item) {
		List<String> keys = new ArrayList<>(classFields.keySet());
		// Tracker fields named like a class field or "Id" are skipped, so each key appears once.
		// For example, class fields [Subject, Type] and tracker fields [Id, Type, Priority] give
		// [Subject, Type, Priority].
		item.getFields().keySet().stream().filter(key -> !keys.contains(key) && !key.equals(ID_KEY))
				.forEach(keys::add);
		return keys;
	}

	/** Returns the describer of the field with the given name; a field the item does not have has the value null. */
	public ValueDescriber<T> getValueDescriber(String key) {
		// "Id" is not listed as a non-technical key, but it still resolves to the internal form.
		if (key.equals(ID_KEY)) {
			return new ValueDescriber<>(item -> item.getId().getInternalId());
		}
		// A class field's getter wins over a tracker field of the same name. An unknown key reads
		// the tracker map and yields null.
		return new ValueDescriber<>(classFields.getOrDefault(key, item -> item.getFields().get(key)));
	}

	/** Reads the value of one field from items. */
	public static class ValueDescriber<T> {

		/** Reads the raw value. */
		private final Function<? super T, String> valueGetter;

		private ValueDescriber(Function<? super T, String> valueGetter) {
			this.valueGetter = valueGetter;
		}

		/** Returns the value of the field of the item in the given mode (null if it has none). */
		public String getValue(T item, ETextValueMode mode) {
			// A null raw value passes through the mode as null.
			return mode.apply(valueGetter.apply(item));
		}
	}
}
