package org.conqat.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An immutable, typed path to an element (file, directory, architecture component, test, ...) of a project. Its
 * string form is the segments joined by {@code /}, preceded by the marker segment of its {@link EUniformPathType}
 * unless it is a code path, e.g. {@code src/main/Foo.java} or {@code -test-execution-/suite/testFoo}. The empty path
 * is the code root. An architecture path can end in the code path it stands for, behind the marker of
 * {@link EUniformPathType#CODE}, e.g. {@code -architecture-/system.architecture/Ui/-code-/src/Ui.java}.
 */
public class UniformPath implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The separator of the segments in the string form. */
	private static final String SEPARATOR = "/";

	/** The type of this path. */
	private final EUniformPathType type;

	/** The segments, without the type marker. */
	private final List<String> segments;

	/** Constructor. */
	UniformPath(EUniformPathType type, List<String> segments) {
		this.type = type;
		// List.copyOf makes an unmodifiable copy and throws on null elements. That is why
		// getPathSegments can hand the list out directly.
		this.segments = List.copyOf(segments);
	}

	/** Creates the path of the given type, as an instance of the class that stands for that type. */
	static UniformPath of(EUniformPathType type, List<String> segments) {
		// CODE must map to CodeUniformPath, or the cast in resolveToCodePath fails. Types without
		// their own class use the base class.
		return switch (type) {
			case CODE -> new CodeUniformPath(segments);
			case ARCHITECTURE -> new ArchitectureUniformPath(segments);
			default -> new UniformPath(type, segments);
		};
	}

	/**
	 * Parses the string form of a uniform path. A single leading and trailing {@code /} is ignored, so {@code /} is
	 * the code root.
	 *
	 * @throws IllegalArgumentException
	 *             if the path has empty segments, {@code .} or {@code ..} segments, or is {@code null}.
	 */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public static UniformPath parse(String path) {
		if (path == null) {
			throw new IllegalArgumentException("A uniform path must not be null.");
		}
		// Strips only one slash at each end. "//a" becomes "/a" and is then rejected for its empty
		// first segment.
		String trimmed = path.startsWith(SEPARATOR) ? path.substring(1) : path;
		if (trimmed.endsWith(SEPARATOR)) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		List<String> segments = new ArrayList<>();
		if (!trimmed.isEmpty()) {
			// The -1 limit keeps trailing empty strings, so "a//" is rejected instead of silently
			// becoming "a".
			for (String segment : trimmed.split(SEPARATOR, -1)) {
				if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
					throw new IllegalArgumentException("Invalid uniform path '" + path + "': segment '" + segment
							+ "' is not allowed.");
				}
				segments.add(segment);
			}
		}
		// "", "/" and "//" all parse to the code root.
		if (segments.isEmpty()) {
			return codeRoot();
		}
		// A marker is recognised only as the first segment. "-code-/a" gives the code path "a",
		// which equals parse("a").
		EUniformPathType type = EUniformPathType.fromMarkerSegment(segments.getFirst()).orElse(null);
		if (type == null) {
			return of(EUniformPathType.CODE, segments);
		}
		// A marker on its own, such as "-architecture-", gives a path of that type with no
		// segments. toString writes it back the same way.
		return of(type, segments.subList(1, segments.size()));
	}

	/** Returns whether {@link #parse(String)} accepts the given path. */
	public static boolean isValidPath(String path) {
		try {
			// A null path makes parse throw IllegalArgumentException, so null gives false.
			parse(path);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Returns the root of all code paths. */
	public static CodeUniformPath codeRoot() {
		// A new instance on each call. It is equal to every other code root.
		return new CodeUniformPath(List.of());
	}

	/** Returns the type of this path. */
	public EUniformPathType getType() {
		return type;
	}

	/** Returns whether this is a code path. */
	public boolean isCodePath() {
		return type == EUniformPathType.CODE;
	}

	/** Returns whether this is the path of an executed test. */
	public boolean isTestExecutionPath() {
		return type == EUniformPathType.TEST_EXECUTION;
	}

	/** Returns the segments of this path, without the type marker. */
	public List<String> getPathSegments() {
		return segments;
	}

	/** Returns the segments of this path joined by {@code /}, without the type marker. */
	public String getPathSegmentsString() {
		return String.join(SEPARATOR, segments);
	}

	/** Returns the last segment (e.g. the file name), or the empty string for a root. */
	public String getLastSegment() {
		if (segments.isEmpty()) {
			return "";
		}
		return segments.getLast();
	}

	/**
	 * Returns the code path this path stands for: a code path itself, the file of a test implementation, or the code
	 * path at the end of an architecture path.
	 *
	 * @throws IllegalStateException
	 *             if this path stands for no code path.
	 */
	public CodeUniformPath resolveToCodePath() {
		return switch (type) {
			// Safe only because of() and codeRoot create CODE paths as CodeUniformPath.
			case CODE -> (CodeUniformPath) this;
			case TEST_IMPLEMENTATION -> new CodeUniformPath(segments);
			case ARCHITECTURE -> {
				// Only the first CODE marker counts. A marker as the last segment resolves to the
				// code root.
				int markerIndex = segments.indexOf(EUniformPathType.CODE.getMarkerSegment());
				if (markerIndex < 0) {
					throw new IllegalStateException("Architecture path " + this + " contains no code path.");
				}
				// The subList view is copied by the constructor, so the result does not share this
				// path's list.
				yield new CodeUniformPath(segments.subList(markerIndex + 1, segments.size()));
			}
			case TEST_EXECUTION -> throw new IllegalStateException("Test execution path " + this
					+ " stands for no code path.");
		};
	}

	/**
	 * Returns the string form for APIs (indexes, links, legacy services) that still take uniform paths as plain
	 * strings. {@link UniformPathCompatibilityUtil#convert(String)} turns it back into this path.
	 */
	public String toStringAsMigrationFrontier() {
		return toString();
	}

	/**
	 * Also the JSON form. Because parse is the JSON creator, a path written by toString reads back
	 * as an equal path.
	 */
	@JsonValue
	@Override
	public String toString() {
		if (type == EUniformPathType.CODE) {
			return getPathSegmentsString();
		}
		if (segments.isEmpty()) {
			return type.getMarkerSegment();
		}
		return type.getMarkerSegment() + SEPARATOR + getPathSegmentsString();
	}

	@Override
	public boolean equals(Object other) {
		// The type is compared as well as the segments, so "-test-implementation-/a" differs from
		// "a". The subclass plays no part.
		return other instanceof UniformPath path && type == path.type && segments.equals(path.segments);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, as the hashCode contract requires.
		return Objects.hash(type, segments);
	}
}
