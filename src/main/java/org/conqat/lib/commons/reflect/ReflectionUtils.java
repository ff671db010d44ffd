package org.conqat.lib.commons.reflect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for reflection on classes. */
public class ReflectionUtils {

	private ReflectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the super classes of the given class, the direct super class first, up to {@link Object}. */
	public static List<Class<?>> getSuperClasses(Class<?> type) {
		List<Class<?>> result = new ArrayList<>();
		// Empty for Object, interfaces and primitives, whose getSuperclass is null.
		for (Class<?> superClass = type.getSuperclass(); superClass != null; superClass = superClass.getSuperclass()) {
			result.add(superClass);
		}
		return result;
	}

	/**
	 * Returns all interfaces that the given type implements or extends, directly or through its super classes and
	 * super interfaces, nearest first. An interface is itself part of the result.
	 */
	public static Set<Class<?>> getAllInterfaces(Class<?> type) {
		Set<Class<?>> result = new LinkedHashSet<>();
		Deque<Class<?>> open = new ArrayDeque<>();
		open.add(type);
		// The type and its super classes are expanded first, so their own interfaces precede
		// inherited super interfaces.
		open.addAll(getSuperClasses(type));
		while (!open.isEmpty()) {
			Class<?> current = open.removeFirst();
			// Classes are expanded but never added; an interface already seen is skipped, so
			// shared super interfaces expand once.
			if (current.isInterface() && !result.add(current)) {
				continue;
			}
			open.addAll(List.of(current.getInterfaces()));
		}
		return result;
	}
}
