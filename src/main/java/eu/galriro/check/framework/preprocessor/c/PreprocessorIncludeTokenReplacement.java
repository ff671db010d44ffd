package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;

import java.util.Collections;

/**
 * The removal of an #include (#include_next, #import) directive. The included file is processed for its macros, but
 * its tokens are not inserted.
 */
public class PreprocessorIncludeTokenReplacement extends PreprocessorTokenReplacement {

	/** Whether the included file was found among the files known to the preprocessor. */
	public final boolean includedFileIsVisible;

	/** The uniform path of the included file, or null if it was not found. */
	public final String uniformPathOfIncludedFile;

	/** Constructor. */
	public PreprocessorIncludeTokenReplacement(int directiveIndex,
			PreprocessorUsageInformation preprocessorUsageInformation, String uniformPathOfIncludedFile) {
		// Removes exactly the one directive token; for example, index 12 replaces the range [12,
		// 13) with nothing.
		super(Collections.emptyList(), directiveIndex, directiveIndex + 1, preprocessorUsageInformation);
		this.uniformPathOfIncludedFile = uniformPathOfIncludedFile;
		// Visibility is derived from the path, so the two fields always agree.
		this.includedFileIsVisible = uniformPathOfIncludedFile != null;
	}
}
