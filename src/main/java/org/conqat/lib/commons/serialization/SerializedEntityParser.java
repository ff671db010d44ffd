package org.conqat.lib.commons.serialization;

import static java.io.ObjectStreamConstants.SC_BLOCK_DATA;
import static java.io.ObjectStreamConstants.SC_EXTERNALIZABLE;
import static java.io.ObjectStreamConstants.SC_SERIALIZABLE;
import static java.io.ObjectStreamConstants.SC_WRITE_METHOD;
import static java.io.ObjectStreamConstants.STREAM_MAGIC;
import static java.io.ObjectStreamConstants.STREAM_VERSION;
import static java.io.ObjectStreamConstants.TC_ARRAY;
import static java.io.ObjectStreamConstants.TC_BLOCKDATA;
import static java.io.ObjectStreamConstants.TC_BLOCKDATALONG;
import static java.io.ObjectStreamConstants.TC_CLASS;
import static java.io.ObjectStreamConstants.TC_CLASSDESC;
import static java.io.ObjectStreamConstants.TC_ENDBLOCKDATA;
import static java.io.ObjectStreamConstants.TC_ENUM;
import static java.io.ObjectStreamConstants.TC_EXCEPTION;
import static java.io.ObjectStreamConstants.TC_LONGSTRING;
import static java.io.ObjectStreamConstants.TC_NULL;
import static java.io.ObjectStreamConstants.TC_OBJECT;
import static java.io.ObjectStreamConstants.TC_PROXYCLASSDESC;
import static java.io.ObjectStreamConstants.TC_REFERENCE;
import static java.io.ObjectStreamConstants.TC_RESET;
import static java.io.ObjectStreamConstants.TC_STRING;
import static java.io.ObjectStreamConstants.baseWireHandle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.serialization.classes.SerializedClass;
import org.conqat.lib.commons.serialization.objects.SerializedArrayObject;
import org.conqat.lib.commons.serialization.objects.SerializedEnumObject;
import org.conqat.lib.commons.serialization.objects.SerializedObject;
import org.conqat.lib.commons.serialization.objects.SerializedStringObject;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Reads the entities of a Java object serialization stream (as written by {@link java.io.ObjectOutputStream}) without
 * loading any of its classes. Data written by custom {@code writeObject}/{@code writeExternal} methods is read past:
 * objects in it become entities, raw block data is skipped.
 */
public class SerializedEntityParser {

	private SerializedEntityParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the serialized data.
	 *
	 * @throws IOException
	 *             if the data is not a well-formed serialization stream, or uses the pre-JDK 1.2 format of
	 *             externalizable objects.
	 */
	public static SerializedEntityPool parse(byte[] data) throws IOException {
		// A new reader is created per call because it holds the handle state of one stream.
		return new StreamReader(data).read();
	}

	/** Reads one stream. */
	private static class StreamReader {

		/** The stream. */
		private final DataInputStream in;

		/** The entities read so far. */
		private final SerializedEntityPool pool = new SerializedEntityPool();

		/** The pool handles of the wire handles since the last reset, by wire handle minus the base handle. */
		private final List<Integer> wireHandles = new ArrayList<>();

		/** The last pool handle given out. */
		private int lastHandle = 0;

		private StreamReader(byte[] data) {
			in = new DataInputStream(new ByteArrayInputStream(data));
		}

		private SerializedEntityPool read() throws IOException {
			// The header is the magic number followed by the version. Anything else is rejected
			// before any content is read.
			if (in.readShort() != STREAM_MAGIC || in.readShort() != STREAM_VERSION) {
				throw new IOException("Not a Java serialization stream of version " + STREAM_VERSION);
			}
			// Top-level content runs until every byte is consumed. An entity cut off by the end of
			// the data fails with an EOFException.
			while (in.available() > 0) {
				byte typeCode = in.readByte();
				if (!skipBlockData(typeCode)) {
					readObject(typeCode);
				}
			}
			return pool;
		}

		/** Skips a block of raw data if the type code starts one, and returns whether it did. */
		private boolean skipBlockData(byte typeCode) throws IOException {
			if (typeCode == TC_BLOCKDATA) {
				// The length byte is unsigned, so a short block holds 0 to 255 bytes.
				in.skipNBytes(in.readUnsignedByte());
				return true;
			}
			if (typeCode == TC_BLOCKDATALONG) {
				// The four-byte length is taken as unsigned, so it is never negative.
				in.skipNBytes(Integer.toUnsignedLong(in.readInt()));
				return true;
			}
			return false;
		}

		/** Reads the contents written by a custom write method, up to the end-of-block marker. */
		private void skipAnnotation() throws IOException {
			// Block data and objects may alternate freely. Only TC_ENDBLOCKDATA ends the
			// annotation, so data lacking it ends in an EOFException.
			for (byte typeCode = in.readByte(); typeCode != TC_ENDBLOCKDATA; typeCode = in.readByte()) {
				if (!skipBlockData(typeCode)) {
					readObject(typeCode);
				}
			}
		}

		/** Reads the object started by the given type code and returns its pool handle, 0 for {@code null}. */
		private int readObject(byte typeCode) throws IOException {
			return switch (typeCode) {
				case TC_NULL -> 0;
				// A back-reference yields the pool handle of the earlier entity; no new entity is
				// created.
				case TC_REFERENCE -> resolveWireHandle(in.readInt());
				case TC_OBJECT -> readNewObject();
				case TC_ARRAY -> readNewArray();
				case TC_ENUM -> readNewEnum();
				// The handle is taken before the string is read, matching the order in which the
				// writer assigns wire handles.
				case TC_STRING -> register(newHandle(), new SerializedStringObject(in.readUTF()));
				case TC_LONGSTRING -> register(newHandle(), new SerializedStringObject(readLongUtf()));
				case TC_CLASSDESC, TC_PROXYCLASSDESC -> readNewClassDescription(typeCode);
				case TC_CLASS -> {
					SerializedClass serializedClass = readClassDescription();
					if (serializedClass == null) {
						throw new IOException("Class object without class description");
					}
					yield register(newHandle(), serializedClass);
				}
				case TC_RESET -> {
					// A reset forgets the wire handles but not the pool. Entities read earlier
					// stay, and pool handles keep counting from lastHandle, so they never repeat.
					wireHandles.clear();
					// The object following the reset is returned in its place.
					yield readObject(in.readByte());
				}
				case TC_EXCEPTION -> throw new IOException("The stream contains an exception raised while writing it");
				default -> throw new IOException("Unexpected type code " + typeCode);
			};
		}

		/** Reads a class description (or a reference to one, or {@code null}). */
		private @Nullable SerializedClass readClassDescription() throws IOException {
			// Handle 0 (TC_NULL) means no description, e.g. at the end of a super class chain.
			int handle = readObject(in.readByte());
			if (handle == 0) {
				return null;
			}
			return pool.getEntity(handle, SerializedClass.class);
		}

		private int readNewClassDescription(byte typeCode) throws IOException {
			if (typeCode == TC_PROXYCLASSDESC) {
				// A proxy description takes its handle before its interface names are read.
				int handle = newHandle();
				int interfaceCount = in.readInt();
				List<String> interfaces = new ArrayList<>();
				for (int i = 0; i < interfaceCount; i++) {
					interfaces.add(in.readUTF());
				}
				skipAnnotation();
				SerializedClass superClass = readClassDescription();
				// Proxy classes have no serialized fields; the name lists the interfaces, e.g.
				// proxy[a.I, b.J].
				return register(handle, new SerializedClass("proxy" + interfaces, SC_SERIALIZABLE, List.of(),
						superClass));
			}
			String name = in.readUTF();
			in.readLong(); // serialVersionUID
			// On the wire the handle is assigned after the name and serialVersionUID. Taking it
			// here keeps pool handles aligned with wire handles.
			int handle = newHandle();
			byte flags = in.readByte();
			// Unsigned, so 0 to 65535 fields.
			int fieldCount = in.readUnsignedShort();
			List<SerializedClass.Field> fields = new ArrayList<>();
			for (int i = 0; i < fieldCount; i++) {
				char fieldTypeCode = (char) in.readByte();
				String fieldName = in.readUTF();
				String typeName = null;
				if (fieldTypeCode == 'L' || fieldTypeCode == '[') {
					// Object and array fields carry their type signature as a new string or a
					// reference to one. A null there fails in getEntity.
					typeName = pool.getEntity(readObject(in.readByte()), SerializedStringObject.class).getValue();
				}
				fields.add(new SerializedClass.Field(fieldTypeCode, fieldName, typeName));
			}
			skipAnnotation();
			// The super class description follows the annotation, so the chain is read
			// recursively.
			SerializedClass superClass = readClassDescription();
			return register(handle, new SerializedClass(name, flags, fields, superClass));
		}

		private int readNewObject() throws IOException {
			SerializedClass serializedClass = requireClassDescription();
			// The handle is taken before the field values are read, so fields referring back to
			// this object resolve to it. Its entity is added only after all values are read.
			int handle = newHandle();
			Map<String, Object> fieldValues = new HashMap<>();
			if (serializedClass.hasFlag(SC_EXTERNALIZABLE)) {
				// Only the block-data form can be read past, because it ends with TC_ENDBLOCKDATA.
				// The other form has no end marker.
				if (!serializedClass.hasFlag(SC_BLOCK_DATA)) {
					throw new IOException("Externalizable data of " + serializedClass + " without block data");
				}
				skipAnnotation();
				return register(handle, new SerializedObject(serializedClass, fieldValues));
			}
			// Values are written from the topmost serializable super class down, so the chain is
			// reversed. A subclass field then overwrites a super class field of the same name.
			Deque<SerializedClass> hierarchy = new ArrayDeque<>();
			for (SerializedClass current = serializedClass; current != null; current = current.getSuperClass()) {
				hierarchy.addFirst(current);
			}
			for (SerializedClass current : hierarchy) {
				// Classes in the chain without SC_SERIALIZABLE contribute no data.
				if (!current.hasFlag(SC_SERIALIZABLE)) {
					continue;
				}
				for (SerializedClass.Field field : current.getFields()) {
					fieldValues.put(field.name(), readValue(field.typeCode()));
				}
				// Data of a custom writeObject follows the class's own fields and ends with
				// TC_ENDBLOCKDATA.
				if (current.hasFlag(SC_WRITE_METHOD)) {
					skipAnnotation();
				}
			}
			return register(handle, new SerializedObject(serializedClass, fieldValues));
		}

		private int readNewArray() throws IOException {
			SerializedClass serializedClass = requireClassDescription();
			int handle = newHandle();
			int size = in.readInt();
			if (size < 0) {
				throw new IOException("Negative array size " + size);
			}
			char elementTypeCode = serializedClass.getName().charAt(1);
			// Every element takes at least one byte, so the remaining byte count caps the initial
			// capacity and a huge declared size cannot force a large allocation.
			List<Object> values = new ArrayList<>(Math.min(size, in.available()));
			for (int i = 0; i < size; i++) {
				values.add(readValue(elementTypeCode));
			}
			return register(handle, new SerializedArrayObject(values));
		}

		private int readNewEnum() throws IOException {
			requireClassDescription();
			// The handle is bound before the constant's name, which takes the next handle if it is
			// a new string.
			int handle = newHandle();
			// The constant's name follows as a string object; it is read to advance the stream.
			readObject(in.readByte());
			return register(handle, new SerializedEnumObject());
		}

		private SerializedClass requireClassDescription() throws IOException {
			SerializedClass serializedClass = readClassDescription();
			if (serializedClass == null) {
				throw new IOException("Missing class description");
			}
			return serializedClass;
		}

		/** Reads a field or array element of the given type code: boxed primitives, handles for objects. */
		private Object readValue(char typeCode) throws IOException {
			return switch (typeCode) {
				case 'B' -> in.readByte();
				case 'C' -> in.readChar();
				case 'D' -> in.readDouble();
				case 'F' -> in.readFloat();
				case 'I' -> in.readInt();
				case 'J' -> in.readLong();
				case 'S' -> in.readShort();
				case 'Z' -> in.readBoolean();
				case 'L', '[' -> readObject(in.readByte());
				default -> throw new IOException("Unknown field type code " + typeCode);
			};
		}

		/** Reads a string with an eight-byte length in modified UTF-8. */
		private String readLongUtf() throws IOException {
			long length = in.readLong();
			// The cap keeps the cast to int and the buffer size within array limits.
			if (length > Integer.MAX_VALUE - 8) {
				throw new IOException("String of " + length + " bytes is too long");
			}
			byte[] bytes = in.readNBytes((int) length);
			StringBuilder result = new StringBuilder(bytes.length);
			for (int i = 0; i < bytes.length; i++) {
				// Modified UTF-8 uses one to three bytes per char, and NUL is written as C0 80,
				// which the two-byte branch decodes to 0.
				int b = bytes[i] & 0xFF;
				if (b < 0x80) {
					result.append((char) b);
				} else if ((b & 0xE0) == 0xC0 && i + 1 < bytes.length) {
					// Example: C3 A4 gives (0x03 << 6) | 0x24 = 0xE4.
					result.append((char) (((b & 0x1F) << 6) | (bytes[++i] & 0x3F)));
				} else if ((b & 0xF0) == 0xE0 && i + 2 < bytes.length) {
					result.append((char) (((b & 0x0F) << 12) | ((bytes[++i] & 0x3F) << 6) | (bytes[++i] & 0x3F)));
				} else {
					// Also reached when the end of the data cuts off a lead byte's continuation
					// bytes.
					throw new IOException("Malformed modified UTF-8 in string");
				}
			}
			return result.toString();
		}

		/** Gives out the next pool handle and binds it to the next wire handle. */
		private int newHandle() {
			// Pool handles start at 1, leaving 0 for null.
			lastHandle++;
			// The n-th entry answers wire handle baseWireHandle + n. TC_RESET clears this list but
			// does not reset lastHandle.
			wireHandles.add(lastHandle);
			return lastHandle;
		}

		private int resolveWireHandle(int wireHandle) throws IOException {
			// Wire handles count up from baseWireHandle, so index n is the n-th entity since the
			// last reset.
			int index = wireHandle - baseWireHandle;
			if (index < 0 || index >= wireHandles.size()) {
				throw new IOException("Reference to unknown handle " + Integer.toHexString(wireHandle));
			}
			return wireHandles.get(index);
		}

		/** Stores the entity under its handle and returns the handle. */
		private int register(int handle, Object entity) {
			pool.add(handle, entity);
			return handle;
		}
	}
}
