package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * Access to one source file (a token element) for checks and extraction phases: its path, language, text, tokens and
 * shallow-parsed entities. Scanning and parsing happen on first request.
 */
public interface ITokenElementContext {

	/** Returns the uniform path of the file. */
	String getUniformPath();

	/** Returns the language of the file. */
	ELanguage getLanguage();

	/** Returns the text of the file in the given view. */
	String getTextContent(ETextViewOption textViewOption) throws CheckException;

	/** Returns the tokens of the file in the given view. */
	List<IToken> getTokens(ECodeViewOption codeViewOption) throws CheckException;

	/** Returns the top-level shallow entities of the file in the given view. */
	UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption codeViewOption) throws CheckException;

	/** Returns an artificial root entity whose children are the top-level shallow entities of the file. */
	ShallowEntity getRootEntity(ECodeViewOption codeViewOption) throws CheckException;
}
