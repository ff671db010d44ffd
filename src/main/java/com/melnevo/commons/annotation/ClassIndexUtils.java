package com.melnevo.commons.annotation;

import java.lang.annotation.Annotation;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

/**
 * Finds the program's classes by their annotations at run time, by scanning the class path (the packages of the
 * program only), e.g. so that the REST application registers every resource and provider class.
 */
public final class ClassIndexUtils {

	/** The root packages of the program's classes. */
	private static final String[] SCANNED_PACKAGES = { "com.melnevo", "eu.galriro", "org.conqat" };

	/** The classes found per annotation, as the class path does not change at run time. */
	private static final Map<Class<? extends Annotation>, List<Class<?>>> ANNOTATED_CLASSES = new ConcurrentHashMap<>();

	private ClassIndexUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the concrete (neither abstract nor interface) classes of the program's packages that carry the given
	 * annotation, sorted by name. Library classes that the scan meets as superclasses (e.g. Jackson's JSON provider
	 * below the JSON serializer) are left out.
	 */
	public static List<Class<?>> getAnnotated(Class<? extends Annotation> annotationClass) {
		// Each annotation is scanned at most once per run, and all callers share the result. The
		// list comes from Stream.toList, so it cannot be modified.
		return ANNOTATED_CLASSES.computeIfAbsent(annotationClass, ClassIndexUtils::scanForAnnotated);
	}

	private static List<Class<?>> scanForAnnotated(Class<? extends Annotation> annotationClass) {
		// Classes are loaded inside the try block, before the scan result is closed and its
		// resources are released.
		try (ScanResult scanResult = new ClassGraph().enableClassInfo().enableAnnotationInfo()
				.acceptPackages(SCANNED_PACKAGES).scan()) {
			// The external-class filter drops superclasses outside the scanned packages that the
			// scan reaches. Sorting by name gives the same order on every run.
			return scanResult.getClassesWithAnnotation(annotationClass)
					.filter(classInfo -> !classInfo.isExternalClass() && !classInfo.isAbstract()
							&& !classInfo.isInterface() && !classInfo.isAnonymousInnerClass())
					.stream().sorted(Comparator.comparing(ClassInfo::getName)).map(ClassInfo::loadClass).<Class<?>>map(type -> type).toList();
		}
	}
}
