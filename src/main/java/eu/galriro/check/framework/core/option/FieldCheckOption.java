package eu.galriro.check.framework.core.option;

import eu.galriro.check.framework.core.CheckImplementationBase;

import java.lang.reflect.Field;

/** A check option that is a field annotated with {@link CheckOption}, set by reflection. */
public class FieldCheckOption<T> extends CheckOptionBase<T> {

	/** The annotated field. */
	private final Field field;

	/** Constructor. The default value is the field's value in a fresh instance of the check. */
	public FieldCheckOption(Field field, Class<T> valueType, T defaultValue) {
		// The field must carry @CheckOption. Otherwise getAnnotation returns null and this
		// constructor throws NullPointerException.
		super(field.getAnnotation(CheckOption.class).name(), field.getAnnotation(CheckOption.class).description(),
				field.getAnnotation(CheckOption.class).multilineText(), valueType, defaultValue);
		// Lets setOption write private fields. The registry has already called this before reading
		// the default from a fresh instance.
		field.setAccessible(true);
		this.field = field;
	}

	@Override
	public void setOption(CheckImplementationBase check, T value) {
		try {
			field.set(check, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot set option " + getName() + " of " + check.getClass().getName(), e);
		}
	}
}
