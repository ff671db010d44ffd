package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;

/**
 * A phase that runs on every file of an analysis before the checks do and extracts values from it. Checks that name
 * the phase in {@code @Check(phases = ...)} access the values extracted from all files through
 * {@link eu.galriro.check.framework.core.ICheckContext#accessPhaseInvertedResult(Class)}. Implementations need a
 * public no-argument constructor.
 *
 * @param <V> the type of the extracted values
 * @param <I> the type of the additional information of the values
 */
public interface IGlobalExtractionPhase<V extends IExtractedValue<I>, I> {

	/** Extracts the values of one file. */
	List<V> extract(ITokenElementContext context) throws CheckException;

	/** Creates a value from its parts, e.g. when values are read back from storage. */
	V createValue(String uniformPath, String value, I additionalInformation);

	/** Returns the languages of the files the phase extracts from. */
	EnumSet<ELanguage> getLanguages();

	/** Returns what the phase needs from the context of a file. */
	EnumSet<ECheckParameter> getRequiredContextParameters();

	/** Returns whether checks look the extracted values up by their {@link IExtractedValue#getValue() value}. */
	boolean needsAccessByValue();
}
