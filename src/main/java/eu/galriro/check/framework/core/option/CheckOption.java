package eu.galriro.check.framework.core.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a check as an option that users can set. The field's initial value is the default. Supported field
 * types: boolean, int, String, Set&lt;String&gt; and List&lt;String&gt;.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckOption {

	/** The name of the option, unique among the options of all checks. */
	String name();

	/** The description of the option. */
	String description();

	/** Whether the value is edited as text of several lines. */
	boolean multilineText() default false;
}
