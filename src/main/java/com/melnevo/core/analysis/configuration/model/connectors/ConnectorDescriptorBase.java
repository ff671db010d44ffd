package com.melnevo.core.analysis.configuration.model.connectors;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.CollectionOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.lib.commons.collections.PairList;

/**
 * The type of a connector of a project: its options are the fields marked with {@link ConfigExposed} (of the class
 * and its superclasses), which {@link #loadOptions(ConnectorConfiguration)} sets from a connector configuration.
 * Subclasses validate the options and create the triggers with which the connector is set up in a project.
 */
public abstract class ConnectorDescriptorBase {

	/** The exposed options by name, in declaration order (superclasses first). */
	private final Map<String, Field> options = new LinkedHashMap<>();

	/** The project the connector belongs to. */
	private InternalProjectId projectId;

	/** The context the connector is set up in. */
	private ConfigurationInitializationContext context;

	/** Returns the readable name of the connector type, as connector configurations name it. */
	public abstract String getName();

	/** Exposes the fields marked with {@link ConfigExposed} as options. */
	protected void autoExpose() {
		for (Class<?> type = getClass(); type != ConnectorDescriptorBase.class; type = type.getSuperclass()) {
			Map<String, Field> declared = new LinkedHashMap<>();
			for (Field field : type.getDeclaredFields()) {
				ConfigExposed exposed = field.getAnnotation(ConfigExposed.class);
				if (exposed != null) {
					field.setAccessible(true);
					declared.put(exposed.name(), field);
				}
			}
			declared.putAll(options);
			options.clear();
			options.putAll(declared);
		}
	}

	/** Removes the option, so that it keeps the value the descriptor gives it. */
	protected void hideOption(String optionName) {
		options.remove(optionName);
	}

	/** Sets the project the connector belongs to. */
	public void setProjectId(InternalProjectId projectId) {
		this.projectId = projectId;
	}

	/** Returns the project the connector belongs to. */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/** Sets the context the connector is set up in. */
	public void init(ConfigurationInitializationContext context) {
		this.context = context;
	}

	/** Returns the context the connector is set up in. */
	protected ConfigurationInitializationContext getContext() {
		return context;
	}

	/** Sets the options that the configuration has a value for; fails for a value that does not parse. */
	public void loadOptions(ConnectorConfiguration configuration) throws ProjectConfigurationException {
		for (Map.Entry<String, Field> option : options.entrySet()) {
			String value = configuration.getOptionValue(option.getKey());
			if (value != null) {
				setOption(option.getKey(), option.getValue(), value);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setOption(String name, Field field, String value) throws ProjectConfigurationException {
		Class<?> type = field.getType();
		try {
			if (type == String.class) {
				field.set(this, value);
			} else if (type == int.class || type == Integer.class) {
				field.set(this, Integer.valueOf(value.trim()));
			} else if (type == boolean.class || type == Boolean.class) {
				field.set(this, BooleanOptionDescriptor.parseBoolean(value, name));
			} else if (type.isEnum()) {
				field.set(this, Enum.valueOf((Class<Enum>) type, value.trim().toUpperCase()));
			} else if (type == PairList.class) {
				field.set(this, StringValuePairListOptionDescriptor.parseFromString(value));
			} else if (Collection.class.isAssignableFrom(type)) {
				Collection<String> collection = (Collection<String>) field.get(this);
				collection.clear();
				collection.addAll(CollectionOptionDescriptorBase.parseStringToListOfStrings(value));
			} else {
				field.set(this, type.getConstructor(String.class).newInstance(value));
			}
		} catch (IllegalArgumentException e) {
			throw new ProjectConfigurationException("Invalid value '" + value + "' of option '" + name + "'.");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot set option '" + name + "' of " + getClass().getName(), e);
		}
	}

	/** Returns the values of the options as text, by option name. */
	@SuppressWarnings("unchecked")
	public Map<String, String> getAllOptions() {
		Map<String, String> values = new LinkedHashMap<>();
		options.forEach((name, field) -> {
			try {
				Object value = field.get(this);
				values.put(name, value instanceof PairList<?, ?> pairs
						? StringValuePairListOptionDescriptor.getValueAsString((PairList<String, String>) pairs)
						: value instanceof Collection<?> collection ? String.join("\n", (Collection<String>) collection)
						: String.valueOf(value));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot read option '" + name + "'", e);
			}
		});
		return values;
	}

	/**
	 * Sets the connector up in the project that is being created: adds its project indexes and the triggers of its
	 * analysis steps to the proxy.
	 */
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		configureIndices(proxy::addIndex);
		createTriggers(trigger -> proxy.addTrigger(trigger.build()));
	}

	/** Creates the project indexes of the connector that its analysis steps open under their own store names. */
	protected void configureIndices(IIndexCreator indexCreator) {
		// the connector has no indexes of its own by default
	}

	/** Creates the triggers of the connector's analysis steps. */
	protected abstract void createTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException;

	/** Fails if a required option has no value. */
	public void validate() throws ConnectorValidationException {
		for (Map.Entry<String, Field> option : options.entrySet()) {
			try {
				Object value = option.getValue().get(this);
				if (option.getValue().getAnnotation(ConfigExposed.class).required()
						&& (value == null || value.toString().isBlank())) {
					throw new ConnectorValidationException("The option '" + option.getKey() + "' of the connector "
							+ getName() + " has no value.");
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot read option '" + option.getKey() + "'", e);
			}
		}
	}

	/** Creates the project indexes that a connector configures. */
	@FunctionalInterface
	public interface IIndexCreator {

		/** Creates the project index of the class in the store of the name. */
		void createIndex(Class<?> indexClass, String storeName);
	}

	/** Creates the triggers that a connector configures. */
	@FunctionalInterface
	public interface ITriggerCreator {

		/** Creates the trigger that the builder describes. */
		void createTrigger(TriggerBuilder trigger);
	}
}
