package eu.galriro.check.framework.core.phase;

/**
 * A value that an {@link IGlobalExtractionPhase} extracted from one file: the file's uniform path, the value by which
 * checks look it up and additional information of type I.
 */
public interface IExtractedValue<I> {

	/** Returns the uniform path of the file the value was extracted from. */
	String getUniformPath();

	/** Returns the value, the key under which checks find this entry. */
	String getValue();

	/** Returns the additional information stored with the value. */
	I getAdditionalInformation();
}
