package eu.galriro.check.framework.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named properties attached to a finding, in the order they were added. A name added again replaces its value. */
public class FindingPropertyList {

	/** The values by property name. */
	private final Map<String, Object> properties = new LinkedHashMap<>();

	/** Returns a list with the one given property. */
	public static FindingPropertyList singleton(String name, Object value) {
		FindingPropertyList list = new FindingPropertyList();
		list.addProperty(name, value);
		return list;
	}

	/** Adds a property. */
	public void addProperty(String name, Object value) {
		// A name added again takes the new value but keeps its original position in the order.
		properties.put(name, value);
	}

	/** Adds all properties of the other list. */
	public void addAll(FindingPropertyList other) {
		// On equal names the other list's values win.
		properties.putAll(other.properties);
	}

	/** Returns the properties as an unmodifiable map from name to value. */
	public Map<String, Object> asMap() {
		// The map is a read-only view, so it also shows properties added later.
		return Collections.unmodifiableMap(properties);
	}
}
