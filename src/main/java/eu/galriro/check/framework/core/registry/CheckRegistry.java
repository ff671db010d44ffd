package eu.galriro.check.framework.core.registry;

import com.melnevo.commons.annotation.ClassIndexUtils;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.option.FieldCheckOption;
import eu.galriro.check.framework.core.option.ICheckOption;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.commons.lang3.ClassUtils;

/**
 * Knows all checks: the classes annotated with {@link Check} on the class path, each described by a {@link CheckInfo}.
 * A check's readable name is {@link Check#name()} or, if empty, derived from the class name ({@code LongLineCheck}
 * gives "Long Line"); its findings group is {@link Check#groupName()}; no description or category is known; findings
 * are {@link EFindingEnablement#YELLOW} by default.
 */
public class CheckRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The default enablement of all checks. */
	private static final EFindingEnablement DEFAULT_ENABLEMENT = EFindingEnablement.YELLOW;

	/** The instance, created on first use. */
	private static CheckRegistry instance;

	/** The infos of all checks, ordered by class name. */
	private final List<CheckInfo> checkInfos = new ArrayList<>();

	private CheckRegistry() {
		for (Class<?> checkClass : ClassIndexUtils.getAnnotated(Check.class)) {
			try {
				checkInfos.add(createCheckInfo(checkClass));
			} catch (CheckException e) {
				LOGGER.error("Skipping check {}", checkClass.getName(), e);
			}
		}
	}

	/** Returns the registry. */
	public static synchronized CheckRegistry getInstance() {
		// The method is synchronized, so concurrent first calls build one registry. The class
		// index is scanned only once per JVM.
		if (instance == null) {
			instance = new CheckRegistry();
		}
		return instance;
	}

	/** Returns the infos of all checks. */
	public List<CheckInfo> getChecksInfos() {
		// This is the live internal list, not a copy, so changes by a caller affect every later
		// caller.
		return checkInfos;
	}

	/**
	 * Creates the info of a check class: its annotation data and its options, i.e. the {@link CheckOption} fields of
	 * the class and its superclasses (superclass fields first, defaults taken from a fresh instance) followed by its
	 * {@link CheckImplementationBase#getAdditionalOptions(String) additional options}.
	 */
	public static CheckInfo createCheckInfo(Class<?> checkClass) throws CheckException {
		Check check = checkClass.getAnnotation(Check.class);
		if (check == null) {
			throw new CheckException(checkClass.getName() + " has no @" + Check.class.getSimpleName() + " annotation");
		}
		String readableName = check.name();
		if (readableName.isEmpty()) {
			readableName = deriveReadableName(checkClass.getSimpleName());
		}
		// A fresh instance is needed because the options' defaults are the initial field values
		// read from it.
		CheckImplementationBase instance = CheckImplementationBase.createInstance(checkClass);
		SequencedMap<String, ICheckOption<?>> options = new LinkedHashMap<>();
		// After reversal the superclass nearest Object comes first. A name declared again lower in
		// the hierarchy replaces the value but keeps its first position in the LinkedHashMap.
		for (Class<?> type : ClassUtils.getAllSuperclasses(checkClass).reversed()) {
			addFieldOptions(type, instance, options);
		}
		addFieldOptions(checkClass, instance, options);
		// Additional options come last and replace any field option with the same name.
		for (ICheckOption<?> option : instance.getAdditionalOptions(readableName)) {
			options.put(option.getName(), option);
		}
		return new CheckInfo(checkClass, check.id(), readableName, "", check.groupName(), "", DEFAULT_ENABLEMENT,
				check.languages(), check.parameters(), check.target(), check.phases(), options);
	}

	/** Adds the options declared as fields of the given class. */
	private static void addFieldOptions(Class<?> type, CheckImplementationBase instance,
			SequencedMap<String, ICheckOption<?>> options) throws CheckException {
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(CheckOption.class)) {
				ICheckOption<?> option = createFieldOption(field, instance);
				options.put(option.getName(), option);
			}
		}
	}

	/** Creates the option of an annotated field. */
	private static <T> ICheckOption<T> createFieldOption(Field field, CheckImplementationBase instance)
			throws CheckException {
		@SuppressWarnings("unchecked")
		Class<T> valueType = (Class<T>) ClassUtils.primitiveToWrapper(field.getType());
		try {
			field.setAccessible(true);
			return new FieldCheckOption<>(field, valueType, valueType.cast(field.get(instance)));
		} catch (IllegalAccessException e) {
			throw new CheckException("Cannot read option field " + field, e);
		}
	}

	/** Derives a readable name from a class name, e.g. "HTML In String" from {@code HTMLInStringCheck}. */
	private static String deriveReadableName(String className) {
		String name = className.replaceFirst("Check$", "");
		// A space goes between a lowercase letter or digit and a capital, and before the last
		// capital of an acronym. "Utf8ReaderCheck" gives "Utf8 Reader", and a class named only
		// "Check" gives an empty name.
		return name.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ");
	}
}
