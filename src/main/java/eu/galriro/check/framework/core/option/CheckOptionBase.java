package eu.galriro.check.framework.core.option;

/** Base class of check options that hold their describing data. */
public abstract class CheckOptionBase<T> implements ICheckOption<T> {

	/** The name of the option. */
	private final String name;

	/** The description of the option. */
	private final String description;

	/** Whether the value is edited as text of several lines. */
	private final boolean multilineText;

	/** The type of the values. */
	private final Class<T> valueType;

	/** The default value. */
	private final T defaultValue;

	/** Constructor. */
	protected CheckOptionBase(String name, String description, boolean multilineText, Class<T> valueType,
			T defaultValue) {
		// All describing data is fixed here and never changes, so subclasses only have to
		// implement setOption. The default is stored as the same reference, so a Set or List
		// default is shared, not copied.
		this.name = name;
		this.description = description;
		this.multilineText = multilineText;
		this.valueType = valueType;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isMultilineText() {
		return multilineText;
	}

	@Override
	public Class<T> getValueType() {
		return valueType;
	}

	@Override
	public T getDefaultValue() {
		return defaultValue;
	}
}
