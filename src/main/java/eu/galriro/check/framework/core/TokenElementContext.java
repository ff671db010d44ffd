package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessingResult;
import eu.galriro.check.framework.preprocessor.c.EmptyMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.cpp.CppTypeResolution;
import eu.galriro.check.framework.typetracker.java.JavaTypeResolution;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * The context of one {@link SourceFile}, shared by the extraction phases and checks that run on it. The file is
 * scanned, preprocessed and parsed on first request. No content is filtered, so all text views show the same text
 * and filtered and unfiltered code views the same tokens and entities. For languages with a preprocessor, the
 * preprocessed views show the tokens the {@link CPreprocessor} produces (with no macros defined from outside); the
 * files it may include are the other files of the run.
 */
class TokenElementContext implements ITokenElementContext {

	/** The file. */
	private final SourceFile file;

	/** The texts of all files of the run by uniform path (this file's included). */
	private final Map<String, String> textsOfRun;

	/** The tokens, once scanned. */
	private UnmodifiableList<IToken> tokens;

	/** The result of preprocessing the tokens, once preprocessed. */
	private PreprocessingResult preprocessingResult;

	/** The root entities, once parsed, by whether they are of the preprocessed tokens. */
	private final Map<Boolean, DocumentRootShallowEntity> rootEntities = new LinkedHashMap<>(2);

	/** The type resolution, once created. */
	private ITypeResolution typeResolution;

	/**
	 * Constructor.
	 *
	 * @param textsOfRun
	 *            the texts of all files of the run by uniform path
	 */
	TokenElementContext(SourceFile file, Map<String, String> textsOfRun) {
		this.file = file;
		this.textsOfRun = textsOfRun;
	}

	/** Returns whether the file is test code. */
	boolean isTestCode() {
		return file.testCode();
	}

	/** Returns the work item whose text the file is, or null. */
	Object getWorkItem() {
		return file.workItem();
	}

	/** Returns the text of the file. */
	String getText() {
		return file.text();
	}

	@Override
	public String getUniformPath() {
		return file.uniformPath();
	}

	@Override
	public ELanguage getLanguage() {
		return file.language();
	}

	@Override
	public String getTextContent(ETextViewOption textViewOption) {
		// The option is ignored: no content is filtered, so every text view is the file's full
		// text.
		return file.text();
	}

	@Override
	public UnmodifiableList<IToken> getTokens(ECodeViewOption codeViewOption) throws CheckException {
		// Only preprocessed views of a language with a preprocessor take this branch; for other
		// languages those views fall through to the plain scanned tokens.
		if (isPreprocessed(codeViewOption)) {
			return CollectionUtils.asUnmodifiable(preprocess().tokens());
		}
		// Scanning happens once, and the cached list is returned for every view that is not
		// preprocessed.
		if (tokens == null) {
			try {
				tokens = CollectionUtils.asUnmodifiable(ScannerUtils.getTokens(file.text(), file.language(),
						file.uniformPath()));
			} catch (UnsupportedOperationException e) {
				// A scanner that cannot handle the language throws UnsupportedOperationException;
				// it is wrapped so callers see a CheckException that names the file.
				throw new CheckException("Cannot scan " + file.uniformPath() + ": " + e.getMessage(), e);
			}
		}
		return tokens;
	}

	/**
	 * Returns the replacements of the preprocessor, in order, with indices into the (filtered) tokens of the file;
	 * empty for languages without preprocessor.
	 */
	List<PreprocessorTokenReplacement> getPreprocessorExpansions() throws CheckException {
		if (!PreprocessorUtils.hasPreprocessor(file.language())) {
			return CollectionUtils.emptyList();
		}
		return CollectionUtils.asUnmodifiable(preprocess().replacements());
	}

	/** Returns whether the view shows tokens that differ from the scanned ones by preprocessing. */
	private boolean isPreprocessed(ECodeViewOption codeViewOption) {
		return (codeViewOption == ECodeViewOption.FILTERED_PREPROCESSED
				|| codeViewOption == ECodeViewOption.UNFILTERED_PREPROCESSED)
				&& PreprocessorUtils.hasPreprocessor(file.language());
	}

	/** Preprocesses the scanned tokens, with the other files of the run as includable files. */
	private PreprocessingResult preprocess() throws CheckException {
		if (preprocessingResult == null) {
			// Copies the run's map so that removing this file leaves textsOfRun unchanged and this
			// file is not among the files it can include.
			Map<String, String> includableFiles = new LinkedHashMap<>(textsOfRun);
			includableFiles.remove(file.uniformPath());
			// Runs at most once per context. It reads the FILTERED tokens, which are not a
			// preprocessed view, so getTokens does not call back into preprocess.
			preprocessingResult = new CPreprocessor(includableFiles, new EmptyMacroProvider())
					.preprocess(file.uniformPath(), file.language(), getTokens(ECodeViewOption.FILTERED));
		}
		return preprocessingResult;
	}

	@Override
	public UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption codeViewOption)
			throws CheckException {
		return getRootEntity(codeViewOption).getChildren();
	}

	@Override
	public DocumentRootShallowEntity getRootEntity(ECodeViewOption codeViewOption) throws CheckException {
		// Keyed by isPreprocessed, so there are at most two roots and all views that are not
		// preprocessed share one.
		DocumentRootShallowEntity rootEntity = rootEntities.get(isPreprocessed(codeViewOption));
		if (rootEntity == null) {
			List<ShallowEntity> topLevelEntities;
			try {
				topLevelEntities = ShallowParserFactory.parse(getTokens(codeViewOption), file.language());
			} catch (UnsupportedOperationException e) {
				throw new CheckException("Cannot parse " + file.uniformPath() + ": " + e.getMessage(), e);
			}
			// the parser drops comments, so the entities' token list may differ from the scanned tokens
			UnmodifiableList<IToken> parsedTokens = CollectionUtils.emptyList();
			// A file with no top-level entities gets a root with an empty token list.
			if (!topLevelEntities.isEmpty()) {
				parsedTokens = topLevelEntities.getFirst().getAllTokensOfFile();
			}
			rootEntity = new DocumentRootShallowEntity(parsedTokens, topLevelEntities);
			rootEntities.put(isPreprocessed(codeViewOption), rootEntity);
		}
		return rootEntity;
	}

	/**
	 * Returns the type resolution of the file (which exists for Java and the C/C++ languages).
	 *
	 * @throws CheckException
	 *             if there is no type resolution for the language of the file
	 */
	ITypeResolution getTypeResolution(ECodeViewOption codeViewOption) throws CheckException {
		// C/C++ and MS CLI files get a new CppTypeResolution on every call, and the view is not
		// used for them.
		if (LanguageGroups.C_CPP_AND_MS_CLI.contains(file.language())) {
			return new CppTypeResolution();
		}
		if (file.language() != ELanguage.JAVA) {
			throw new CheckException("No type resolution for " + file.language() + " (" + file.uniformPath() + ")");
		}
		// The Java resolution is built once from the view of the first call; later calls get the
		// same instance whatever view they pass.
		if (typeResolution == null) {
			typeResolution = new JavaTypeResolution(getRootEntity(codeViewOption));
		}
		return typeResolution;
	}
}
