package com.melnevo.index.resource;

import java.io.Serial;
import java.util.List;
import java.util.Map;

import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.region.OffsetBasedRegion;

import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.EmptyMacroProvider;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A source file with its tokens and shallow-parsed entities. Only path, language and text are stored; the file is
 * scanned, preprocessed (for languages with a preprocessor, with no macros defined from outside and no other files to
 * include) and parsed on first request. Languages without scanner or shallow parser throw an
 * {@link UnsupportedOperationException} there. No content is filtered, so the tokens are the scanned ones.
 */
public class TokenElementInfo extends BasicTokenElementInfo {

	/**
	 * Only path, language, text and the language flag are serialized. The transient caches are
	 * null again after reading and get rebuilt on first request.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/** Whether the language of the file was chosen by a user rather than derived from its name. */
	private final boolean isFileLanguageSetByUser;

	/** The scanned tokens, once scanned. */
	private transient UnmodifiableList<IToken> rawTokens;

	/** The preprocessed tokens, once preprocessed. */
	private transient UnmodifiableList<IToken> preprocessedTokens;

	/** The top-level entities of the preprocessed tokens, once parsed. */
	private transient UnmodifiableList<ShallowEntity> shallowEntities;

	/** The top-level entities of the scanned tokens, once parsed. */
	private transient UnmodifiableList<ShallowEntity> rawShallowEntities;

	/** Constructor. */
	public TokenElementInfo(String uniformPath, ELanguage language, String text) {
		// Here no user set the language, and every derived list is computed on first request.
		this(uniformPath, language, false, text, null, null, null, null);
	}

	/**
	 * Constructor with the tokens and entities of the text where they are known already; those given as {@code null}
	 * are computed from the text on first request.
	 */
	public TokenElementInfo(String uniformPath, ELanguage language, boolean isFileLanguageSetByUser, String text,
			List<IToken> rawTokens, List<IToken> preprocessedTokens, List<ShallowEntity> shallowEntities,
			List<ShallowEntity> rawShallowEntities) {
		super(uniformPath, language, text);
		this.isFileLanguageSetByUser = isFileLanguageSetByUser;
		// Given lists are wrapped as unmodifiable so the getters can hand them out directly; null
		// keeps the lazy computation.
		this.rawTokens = asUnmodifiableOrNull(rawTokens);
		this.preprocessedTokens = asUnmodifiableOrNull(preprocessedTokens);
		this.shallowEntities = asUnmodifiableOrNull(shallowEntities);
		this.rawShallowEntities = asUnmodifiableOrNull(rawShallowEntities);
	}

	/** Returns the list as unmodifiable list, {@code null} for {@code null}. */
	private static <T> UnmodifiableList<T> asUnmodifiableOrNull(List<T> list) {
		if (list == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(list);
	}

	/** Returns whether the language of the file was chosen by a user rather than derived from its name. */
	public boolean getIsFileLanguageSetByUser() {
		return isFileLanguageSetByUser;
	}

	/** Returns the element of the file, whose preprocessing sees only the file itself. */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, String text) {
		return new TokenElementInfo(uniformPath, language, text);
	}

	/**
	 * Returns the regions (unfiltered offsets) that a text filter deleted from the text. None: the text filters of
	 * this server blank text instead of deleting it, so the filtered text is the text.
	 */
	public List<OffsetBasedRegion> getFilterDeletions() {
		// This is always empty, so an offset in the filtered text is the same offset in the raw
		// text.
		return List.of();
	}

	/** Returns the text without the regions of {@link #getFilterDeletions()}. */
	public String getFilteredText() {
		return getText();
	}

	/** Returns the scanned tokens, comments included. */
	public UnmodifiableList<IToken> getRawTokens() {
		if (rawTokens == null) {
			// The result is computed once and cached. Nothing is synchronized, so concurrent first
			// calls may each scan the text.
			rawTokens = CollectionUtils.asUnmodifiable(ScannerUtils.getTokens(getText(), getLanguage(),
					getUniformPath()));
		}
		return rawTokens;
	}

	/** Returns the tokens of the file, which are the {@link #getRawTokens() scanned ones} (nothing is filtered). */
	public UnmodifiableList<IToken> getTokens() {
		return getRawTokens();
	}

	/** Returns the tokens after preprocessing; for languages without preprocessor the {@link #getTokens() tokens}. */
	public UnmodifiableList<IToken> getPreprocessedTokens() {
		if (preprocessedTokens == null) {
			if (PreprocessorUtils.hasPreprocessor(getLanguage())) {
				// Both arguments are empty, so preprocessing works on this file's tokens alone.
				preprocessedTokens = CollectionUtils.asUnmodifiable(new CPreprocessor(Map.of(), new EmptyMacroProvider())
						.preprocess(getUniformPath(), getLanguage(), getTokens()).tokens());
			} else {
				// Without a preprocessor the same list instance is shared, so the preprocessed and
				// scanned tokens are identical.
				preprocessedTokens = getTokens();
			}
		}
		return preprocessedTokens;
	}

	/** Returns the top-level entities of the preprocessed code, in which the preprocessor directives are resolved. */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		if (shallowEntities == null) {
			// Parsing the preprocessed tokens first scans and preprocesses the text if those
			// results are not cached yet.
			shallowEntities = parse(getPreprocessedTokens());
		}
		return shallowEntities;
	}

	/** Returns the top-level entities of the scanned code, preprocessor directives included. */
	public UnmodifiableList<ShallowEntity> getRawShallowEntities() {
		if (rawShallowEntities == null) {
			// These entities are kept apart from shallowEntities because they are parsed from the
			// scanned tokens, directives included.
			rawShallowEntities = parse(getTokens());
		}
		return rawShallowEntities;
	}

	/** Parses the tokens in the language of the file. */
	private UnmodifiableList<ShallowEntity> parse(List<IToken> tokens) {
		return CollectionUtils.asUnmodifiable(ShallowParserFactory.parse(tokens, getLanguage()));
	}
}
