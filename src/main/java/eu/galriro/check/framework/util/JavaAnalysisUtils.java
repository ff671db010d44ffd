package eu.galriro.check.framework.util;

import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Knowledge about the Java platform for analyses of Java code. */
public final class JavaAnalysisUtils {

	/** The fully qualified names of the list interface and the common list implementations of the JDK. */
	public static final Set<String> COMMON_LIST_IMPLEMENTATIONS = Set.of("java.util.List", "java.util.ArrayList",
			"java.util.LinkedList", "java.util.Vector", "java.util.Stack",
			"java.util.concurrent.CopyOnWriteArrayList");

	/**
	 * Throws so that even a reflective call cannot create an instance of this constant holder.
	 */
	private JavaAnalysisUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
