package eu.galriro.check.clike;

import org.jspecify.annotations.Nullable;

/**
 * Check that catches a given set of Exceptions.
 */
public abstract class CatchUnwantedExceptionCheckBase extends CatchExceptionCheckBase {

	/** The default message template for unwanted Exceptions */
	public static final String FINDINGS_MESSAGE = "Catch of `%s`";

	/** The message of this Check when findings on unnamed Exceptions were reported */
	private static final String ANONYMOUS_FINDING_MESSAGE = "Catch clause catches anonymous exception";

	/** Name for the Check instances */
	protected static final String BASE_CHECK_NAME = "Unwanted catch of exception";

	/** The base name of subclass Check options */
	protected static final String BASE_OPTION_NAME = "Exception names";

	/** The base description of subclass Check options */
	protected static final String BASE_CHECK_OPTION_DESCRIPTION = "List of exception names for which a finding is generated.";

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(@Nullable String className) {
        // Unnamed catches get a fixed message; otherwise the class name fills the "%s" of
        // FINDINGS_MESSAGE.
        if (className == null) {
            return ANONYMOUS_FINDING_MESSAGE;
        }
        // FINDINGS_MESSAGE is public, so subclasses can reuse the same template.
        return String.format(FINDINGS_MESSAGE, className);
    }

}
