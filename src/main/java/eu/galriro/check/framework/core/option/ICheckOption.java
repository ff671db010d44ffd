package eu.galriro.check.framework.core.option;

import eu.galriro.check.framework.core.CheckImplementationBase;

/** An option of a check that users can set, with values of type T. */
public interface ICheckOption<T> {

	/** Returns the name of the option. */
	String getName();

	/** Returns the description of the option. */
	String getDescription();

	/** Returns whether the value is edited as text of several lines. */
	boolean isMultilineText();

	/** Returns the type of the option's values. */
	Class<T> getValueType();

	/** Returns the value the option has when users do not set it. */
	T getDefaultValue();

	/** Sets the value of this option on the given check instance. */
	void setOption(CheckImplementationBase check, T value);
}
