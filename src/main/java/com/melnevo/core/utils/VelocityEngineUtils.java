package com.melnevo.core.utils;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Renders Velocity templates that ship on the class path. */
public final class VelocityEngineUtils {

	/** The engine, loading templates from the class path. */
	private static final VelocityEngine ENGINE = createEngine();

	private VelocityEngineUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	private static VelocityEngine createEngine() {
		VelocityEngine engine = new VelocityEngine();
		// Templates are found only on the class path, never in the file system.
		engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
		engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		// The engine is initialized once when the class loads and is then shared by all callers.
		engine.init();
		return engine;
	}

	/** Renders the template at the given class-path location with the given variables. */
	public static String renderTemplate(String templatePath, Map<String, Object> variables) {
		// Templates are read as UTF-8, whatever the platform encoding.
		Template template = ENGINE.getTemplate(templatePath, "UTF-8");
		StringWriter writer = new StringWriter();
		// The variables are copied, so assignments made by the template do not reach the caller's
		// map.
		template.merge(new VelocityContext(new HashMap<>(variables)), writer);
		return writer.toString();
	}
}
