package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.conqat.engine.commons.findings.location.ElementLocation;

/**
 * The context of one check execution on one file: access to the file, to the results of the extraction phases the
 * check declared, and the means to build locations and findings.
 */
public interface ICheckContext extends ITokenElementContext {

	/**
	 * Returns the type resolution of the file in the given view (for checks with the
	 * {@link ECheckParameter#TYPE_RESOLUTION} parameter).
	 *
	 * @throws CheckException
	 *             if there is no type resolution for the language of the file
	 */
	ITypeResolution getTypeResolution(ECodeViewOption codeViewOption) throws CheckException;

	/**
	 * Returns the replacements the C preprocessor made in the file, in order, with indices into the
	 * {@link ECodeViewOption#FILTERED} tokens (for checks with the {@link ECheckParameter#PREPROCESSOR_EXPANSIONS}
	 * parameter; empty for languages without preprocessor).
	 */
	List<PreprocessorTokenReplacement> getPreprocessorExpansions() throws CheckException;

	/**
	 * Returns the clang translation unit of the file (for checks with the {@link ECheckParameter#CLANG} parameter).
	 *
	 * @throws UnsupportedOperationException
	 *             if no translation unit can be created for the file
	 */
	ClangTranslationUnitWrapper getClangTranslationUnitWrapper();

	/** Returns whether the file is test code. */
	boolean isTestCode();

	/** Returns the work item that is analysed, if it is one of the given class. */
	<T> Optional<T> getWorkItem(Class<T> workItemClass) throws CheckException;

	/**
	 * Returns a function from a value to the values with that {@link IExtractedValue#getValue() value} that the given
	 * phase extracted from all files of the analysis (an empty list if there are none). The phase must be one of the
	 * check's {@link Check#phases()}.
	 */
	<V extends IExtractedValue<?>> Function<String, List<V>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<V, ?>> phaseClass);

	/** Returns a builder for locations in the file. */
	CheckLocationBuilder buildLocation();

	/** Returns a builder for a finding with the given message and location that stores it for this context. */
	CheckFindingBuilderBase createFindingBuilder(String message, ElementLocation location);
}
