package org.conqat.lib.commons.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for Java object serialization. */
public class SerializationUtils {

	private SerializationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a deep copy of the given object, made by serializing and deserializing it. Classes are resolved with
	 * the class loader of the object's class.
	 *
	 * @throws IllegalArgumentException
	 *             if the object (or an object it references) is not serializable.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cloneBySerialization(T object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing before reading flushes all buffered data into bytes; an unserializable object
		// makes writeObject throw.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not serialize " + object, e);
		}
		// A null object fails here with NullPointerException; a null loader means the class came
		// from the bootstrap loader.
		ClassLoader loader = object.getClass().getClassLoader();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
				if (loader == null) {
					return super.resolveClass(description);
				}
				try {
					// The object's loader finds classes the default resolution may not see;
					// initialization is deferred.
					return Class.forName(description.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					// Classes of referenced objects from other loaders fall back to the default
					// resolution.
					return super.resolveClass(description);
				}
			}
		}) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Could not deserialize the copy of " + object, e);
		}
	}
}
