package com.melnevo.core.analysis.configuration;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Loads connector configurations into their {@link ConnectorDescriptor}s and checks option values. */
public final class ConnectorUtils {

	/** The connector type of software composition analysis (SCA) tools. */
	public static final String JFROG_XRAY_CONNECTOR_TYPE = "JFrog Xray";

	private ConnectorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the descriptor of the configuration's connector type with the configuration's options, set up for the
	 * project; fails if no descriptor has the type or an option value does not parse.
	 */
	public static ConnectorDescriptorBase loadConnector(ConnectorConfiguration configuration,
			ConfigurationInitializationContext context, InternalProjectId projectId)
			throws ProjectConfigurationException {
		// Each annotated class is instantiated and asked for its name until one equals the raw
		// type; the first match wins, so of two descriptors with one name only one is ever used.
		for (Class<?> descriptorClass : ClassIndexUtils.getAnnotated(ConnectorDescriptor.class)) {
			// A new descriptor per call, so the options of one configuration never reach another.
			ConnectorDescriptorBase descriptor = createDescriptor(descriptorClass);
			if (descriptor.getName().equals(configuration.getRawType())) {
				descriptor.setProjectId(projectId);
				descriptor.init(context);
				descriptor.loadOptions(configuration);
				return descriptor;
			}
		}
		// Also reached when no class carries the annotation.
		throw new ProjectConfigurationException("Unknown connector type '" + configuration.getRawType() + "'.");
	}

	/**
	 * Loads the connector as {@link #loadConnector} does and validates it; the message of a failure names the
	 * position of the connector in the project configuration.
	 */
	public static ConnectorDescriptorBase loadAndValidateConnector(ConnectorConfiguration configuration,
			ConfigurationInitializationContext context, InternalProjectId projectId, int connectorIndex)
			throws ProjectConfigurationException {
		try {
			ConnectorDescriptorBase descriptor = loadConnector(configuration, context, projectId);
			descriptor.validate();
			return descriptor;
		} catch (ProjectConfigurationException e) {
			// Catches validation failures too and prefixes the one-based position: index 0 of type
			// T gives "Connector 1 (T): ...". The caught exception is not kept as cause.
			throw new ConnectorValidationException(
					"Connector " + (connectorIndex + 1) + " (" + configuration.getRawType() + "): " + e.getMessage());
		}
	}

	private static ConnectorDescriptorBase createDescriptor(Class<?> descriptorClass) {
		try {
			// Needs a public constructor without parameters; a missing one ends in an
			// IllegalStateException, not a configuration error.
			return (ConnectorDescriptorBase) descriptorClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create the connector descriptor " + descriptorClass.getName(), e);
		}
	}

	/** Compiles the regular expression of the option; fails with a message naming the option if it is invalid. */
	public static Pattern validateAndReturnPattern(String regex, String optionName)
			throws ConnectorValidationException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException(
					"Invalid regular expression '" + regex + "' in option '" + optionName + "': " + e.getDescription());
		}
	}

	/**
	 * Compiles the regular expressions of the option; lines starting with {@code ##} are comments. Fails with a
	 * message naming the option if one is invalid.
	 */
	public static List<Pattern> validateAndReturnPatterns(List<String> regexes, String optionName)
			throws ConnectorValidationException {
		List<Pattern> patterns = new ArrayList<>();
		for (String regex : regexes) {
			// Only lines starting with "##" are skipped; any other, even an empty one, is
			// compiled.
			if (!regex.startsWith("##")) {
				patterns.add(validateAndReturnPattern(regex, optionName));
			}
		}
		return patterns;
	}

	/** Returns the connectors of software composition analysis tools in the project's configuration. */
	public static List<ConnectorConfiguration> getSoftwareCompositionToolConnectorsInProject(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		if (configuration == null) {
			// A project without a stored configuration has no connectors.
			return List.of();
		}
		return configuration.getConnectorsByName(JFROG_XRAY_CONNECTOR_TYPE);
	}
}
