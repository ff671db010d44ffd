package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.java.JavaTypeResolution;

import java.util.List;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * The context of one {@link SourceFile}, shared by the extraction phases and checks that run on it. The file is
 * scanned and parsed on first request. No content is filtered and no preprocessor runs, so all code views show the
 * same tokens and entities and all text views the same text.
 */
class TokenElementContext implements ITokenElementContext {

	/** The file. */
	private final SourceFile file;

	/** The tokens, once scanned. */
	private UnmodifiableList<IToken> tokens;

	/** The root entity, once parsed. */
	private DocumentRootShallowEntity rootEntity;

	/** The type resolution, once created. */
	private ITypeResolution typeResolution;

	/** Constructor. */
	TokenElementContext(SourceFile file) {
		this.file = file;
	}

	/** Returns whether the file is test code. */
	boolean isTestCode() {
		return file.testCode();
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
		return file.text();
	}

	@Override
	public UnmodifiableList<IToken> getTokens(ECodeViewOption codeViewOption) throws CheckException {
		if (tokens == null) {
			try {
				tokens = CollectionUtils.asUnmodifiable(ScannerUtils.getTokens(file.text(), file.language(),
						file.uniformPath()));
			} catch (UnsupportedOperationException e) {
				throw new CheckException("Cannot scan " + file.uniformPath() + ": " + e.getMessage(), e);
			}
		}
		return tokens;
	}

	@Override
	public UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption codeViewOption)
			throws CheckException {
		return getRootEntity(codeViewOption).getChildren();
	}

	@Override
	public DocumentRootShallowEntity getRootEntity(ECodeViewOption codeViewOption) throws CheckException {
		if (rootEntity == null) {
			List<ShallowEntity> topLevelEntities;
			try {
				topLevelEntities = ShallowParserFactory.parse(getTokens(codeViewOption), file.language());
			} catch (UnsupportedOperationException e) {
				throw new CheckException("Cannot parse " + file.uniformPath() + ": " + e.getMessage(), e);
			}
			// the parser drops comments, so the entities' token list may differ from the scanned tokens
			UnmodifiableList<IToken> parsedTokens = CollectionUtils.emptyList();
			if (!topLevelEntities.isEmpty()) {
				parsedTokens = topLevelEntities.getFirst().getAllTokensOfFile();
			}
			rootEntity = new DocumentRootShallowEntity(parsedTokens, topLevelEntities);
		}
		return rootEntity;
	}

	/**
	 * Returns the type resolution of the file (which exists for Java only).
	 *
	 * @throws CheckException
	 *             if there is no type resolution for the language of the file
	 */
	ITypeResolution getTypeResolution(ECodeViewOption codeViewOption) throws CheckException {
		if (file.language() != ELanguage.JAVA) {
			throw new CheckException("No type resolution for " + file.language() + " (" + file.uniformPath() + ")");
		}
		if (typeResolution == null) {
			typeResolution = new JavaTypeResolution(getRootEntity(codeViewOption));
		}
		return typeResolution;
	}
}
