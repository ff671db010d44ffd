package eu.galriro.check.framework.scanner;

import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;

/** Collection of constants representing artificial token origins (e.g. macro). */
public class ArtificialTokenOriginIds {
	/**
	 * This constant is used as the {@link IToken#getOriginId()} value for defines defined in the analysis profile.
	 */
	public static final String DEFAULT_DEFINES_IN_ANALYSIS_PROFILE = "default defines (analysis profile)";

	/**
	 * This constant is used as the {@link IToken#getOriginId()} value for tokens that were inserted as platform
	 * specific defines.
	 */
	public static final String PLATFORM_SPECIFIC_DEFINES = "platform specific defines";

	/**
	 * This constant is used as {@link IToken#getOriginId()} for tokens created from define arguments that originate from
	 * the compile commands of a compilation database.
	 */
	public static final String DEFINE_FROM_COMPILE_COMMAND = "##compilation database compile command argument##";

	/**
	 * This constant is used as {@link IToken#getOriginId()} for tokens that originate from an internal Melnevo
	 * special macro.
	 */
	public static final String MELNEVO_SPECIAL_MACRO = "##melnevo special macro##";

	/**
	 * This constant is used as {@link IToken#getOriginId()} for all tokens that originate from macros.
	 */
	public static final String MACRO = "##macro##";

	/**
	 * This constant is used as {@link IToken#getOriginId()} for tokens that have been generated from code that has been
	 * commented out.
	 */
	public static final String COMMENTED_OUT_CODE = "##commented out code##";

	/**
	 * This constant is used as {@link IToken#getOriginId()} for tokens that were generated in the token stream by a
	 * token stream transformation pattern.
	 */
	public static final String TOKEN_STREAM_TRANSFORMATION_PATTERN = "##token stream transformation pattern##";

	/** Default origin for tokens in tests. */
	public static final String DEFAULT_TEST_ORIGIN = "##default test origin##";

	/**
	 * This set contains all origins that are directly from {@link ArtificialTokenOriginIds} -- origins with a composed
	 * id are not contained.
	 */
	public static final Set<String> ARTIFICIAL_ORIGINS = CollectionUtils
			.asUnmodifiableHashSet(DEFAULT_DEFINES_IN_ANALYSIS_PROFILE, PLATFORM_SPECIFIC_DEFINES,
					DEFINE_FROM_COMPILE_COMMAND, MELNEVO_SPECIAL_MACRO, MACRO, COMMENTED_OUT_CODE,
					TOKEN_STREAM_TRANSFORMATION_PATTERN, DEFAULT_TEST_ORIGIN);

}
