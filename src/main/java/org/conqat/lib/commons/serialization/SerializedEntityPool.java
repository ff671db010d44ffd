package org.conqat.lib.commons.serialization;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.conqat.lib.commons.serialization.classes.SerializedClass;
import org.conqat.lib.commons.serialization.objects.SerializedObject;

/**
 * The entities (class descriptions, objects, arrays, strings, enum constants) of a Java serialization stream, by
 * handle. Handles count from 1 in stream order; 0 stands for {@code null}.
 */
public class SerializedEntityPool {

	/** The entities by handle, in stream order. */
	private final Map<Integer, Object> entities = new TreeMap<>();

	/** Stores the entity under the given handle. */
	void add(int handle, Object entity) {
		// The parser adds each handle once. A repeated handle would replace the earlier entity.
		entities.put(handle, entity);
	}

	/**
	 * Returns the entity with the given handle.
	 *
	 * @throws IOException
	 *             if there is no such entity or it is not of the expected type.
	 */
	public <T> T getEntity(int handle, Class<T> type) throws IOException {
		Object entity = entities.get(handle);
		// A missing handle, including 0 for null, gives a null entity and therefore the
		// IOException.
		if (!type.isInstance(entity)) {
			throw new IOException("Entity " + handle + " is " + entity + ", not a " + type.getSimpleName());
		}
		return type.cast(entity);
	}

	/**
	 * Returns the description of the class with the given name.
	 *
	 * @throws IOException
	 *             if the stream does not describe that class.
	 */
	public SerializedClass findClass(String className) throws IOException {
		// Searched in stream order, so the first description of a name wins when a reset made the
		// stream describe the class again.
		for (Object entity : entities.values()) {
			if (entity instanceof SerializedClass serializedClass && serializedClass.getName().equals(className)) {
				return serializedClass;
			}
		}
		throw new IOException("The stream contains no class " + className);
	}

	/** Returns the objects of exactly the given class (not of subclasses), in stream order. */
	public List<SerializedObject> getEntities(SerializedClass serializedClass) {
		// Compared by identity: only objects using this very description count, not objects using
		// a later description of the same name.
		return entities.values().stream().filter(SerializedObject.class::isInstance).map(SerializedObject.class::cast)
				.filter(object -> object.getSerializedClass() == serializedClass).toList();
	}
}
