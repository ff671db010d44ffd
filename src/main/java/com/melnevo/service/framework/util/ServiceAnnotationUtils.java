package com.melnevo.service.framework.util;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.versioning.PublicApi;

import jakarta.ws.rs.container.ResourceInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.reflect.ReflectionUtils;

/**
 * Reflection helpers that find annotations on resource methods by also searching the same method
 * signature in super classes and interfaces.
 */
public class ServiceAnnotationUtils {

	/**
	 * Returns the {@link Annotation} of type {@code annotationClass} of the given {@code classMethod} if present. If the
	 * annotated method doesn't have the annotation or no annotated method is found, we try to find the annotation on the
	 * method's {@link Method#getDeclaringClass()} and its super classes or interfaces.
	 */
	public static <T extends Annotation> T getMethodOrClassAnnotation(Class<T> annotationClass, Method classMethod) {
		// A method-level annotation always wins over one on a class. Unlike getMethodAnnotation,
		// the result is null and not empty when nothing is found.
		return getMethodAnnotation(annotationClass, classMethod)
				.orElseGet(() -> getClassAnnotation(annotationClass, classMethod.getDeclaringClass()));
	}

	/**
	 * Returns the {@link Annotation} of type {@code annotationClass} of the resource type {@code resourceClass}, its
	 * super classes or interfaces, or {@code null} if none has it.
	 */
	private static <T extends Annotation> T getClassAnnotation(Class<T> annotationClass, Class<?> resourceClass) {
		List<Class<?>> types = new ArrayList<>();
		types.add(resourceClass);
		// The declaring class is checked first, then super classes, then interfaces, and the first
		// match is returned.
		types.addAll(ReflectionUtils.getSuperClasses(resourceClass));
		types.addAll(ReflectionUtils.getAllInterfaces(resourceClass));
		for (Class<?> type : types) {
			T methodAnnotation = type.getAnnotation(annotationClass);
			if (methodAnnotation != null) {
				return methodAnnotation;
			}
		}
		return null;
	}

	/**
	 * Returns the {@link Annotation} of type {@code annotationClass} of the method annotated with {@link HttpMethod}
	 * within the {@link ResourceInfo#getResourceMethod()} if present and the method or a super method has the
	 * annotation.
	 */
	public static <T extends Annotation> Optional<T> getMethodAnnotation(ResourceInfo resourceInfo, Class<T> annotationClass) {
		return getMethodAnnotation(annotationClass, resourceInfo.getResourceMethod());
	}

	/**
	 * Returns a list of the {@link Annotation}s of type {@code annotationClass} from all methods annotated with
	 * {@link HttpMethod} within {@link ResourceInfo}.
	 */
	public static <T extends Annotation> List<T> getMethodAnnotations(ResourceInfo resourceInfo, Class<T> annotationClass) {
		Method resourceMethod = resourceInfo.getResourceMethod();
		if (resourceMethod == null) {
			return Collections.emptyList();
		}
		return getMethodAnnotations(annotationClass, resourceMethod);
	}

	/** Returns the {@link Annotation} of type {@code annotationClass} of the given {@code method} if present. */
	public static <T extends Annotation> Optional<T> getMethodAnnotation(Class<T> annotationClass, Method method) {
		// Types are searched in the order given by getSuperTypes, so an annotation on the
		// declaring class takes priority over inherited ones.
		return getMethodAnnotations(annotationClass, method).stream().findFirst();
	}

	/**
	 * Returns the {@link Annotation}s of type {@code annotationClass} from the given {@code method} that were annotated
	 * in any of its implemented interfaces or super classes.
	 */
	private static <T extends Annotation> List<T> getMethodAnnotations(Class<T> annotationClass, Method method) {
		ArrayList<T> methodAnnotations = new ArrayList<>();
		for (Class<?> type : getSuperTypes(method)) {
			try {
				// getMethod only finds public methods, so non-public methods never add
				// annotations.
				Method m = type.getMethod(method.getName(), method.getParameterTypes());
				T methodAnnotation = m.getAnnotation(annotationClass);
				if (methodAnnotation != null) {
					methodAnnotations.add(methodAnnotation);
				}
			} catch (NoSuchMethodException e) {
				// ignore, annotation will not be present
			}
		}
		return methodAnnotations;
	}

	/**
	 * Collects all annotations of the parameters of {@code method} and any parents of {@code method}. The result has the
	 * same size as the parameter list of {@code method}.
	 */
	public static List<List<Annotation>> getAllParameterAnnotations(Method method) {
		// One list per parameter, pre-filled so that the loop below can add to it by index.
		List<List<Annotation>> parameterAnnotations = CollectionUtils.repeat(index -> new ArrayList<>(), method.getParameterCount());
		for (Class<?> type : getSuperTypes(method)) {
			Optional<Method> overriddenMethod = getOverriddenMethodInType(type, method);
			if (overriddenMethod.isEmpty()) {
				continue;
			}
			// The matched method has the same parameter types, so it has the same count and the
			// indices line up.
			for (int i = 0; i < overriddenMethod.get().getParameterCount(); i++) {
				Parameter parameter = overriddenMethod.get().getParameters()[i];
				List<Annotation> annotations = Arrays.asList(parameter.getAnnotations());
				// Annotations from every type in the hierarchy are added, so a parameter can end
				// up with duplicates of the same annotation.
				parameterAnnotations.get(i).addAll(annotations);
			}
		}
		return parameterAnnotations;
	}

	/** Returns the {@code method}'s declaring class and all interfaces and super classes. */
	private static List<Class<?>> getSuperTypes(Method method) {
		Class<?> resourceClass = method.getDeclaringClass();
		List<Class<?>> types = new ArrayList<>();
		types.add(resourceClass);
		types.addAll(ReflectionUtils.getSuperClasses(resourceClass));
		// The declaring class comes first, and it may appear again if it is an interface. Both
		// orderings and repeats carry through to the callers.
		types.addAll(ReflectionUtils.getAllInterfaces(resourceClass));
		return types;
	}

	/**
	 * Returns whether the method (or the matching method in the service's interface when the {@link PublicApi} is
	 * applied to the parameter of a method) is deprecated.
	 */
	public static boolean isDeprecated(PublicApi publicApi) {
		// VERSION_1_0_0 works as the "not deprecated" marker, so any other deprecatedSince value
		// counts as deprecated.
		return publicApi.deprecatedSince() != EMelnevoVersion.VERSION_1_0_0;
	}

	/**
	 * Looks up the public method with the same name and parameter types in the given type, and
	 * returns empty if there is none.
	 */
	private static Optional<Method> getOverriddenMethodInType(Class<?> type, Method method) {
		try {
			return Optional.of(type.getMethod(method.getName(), method.getParameterTypes()));
		} catch (NoSuchMethodException e) {
			return Optional.empty();
		}
	}

}
