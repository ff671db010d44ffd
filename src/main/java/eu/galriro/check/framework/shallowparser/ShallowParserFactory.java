package eu.galriro.check.framework.shallowparser;

import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.java.JavaShallowParser;
import eu.galriro.check.framework.shallowparser.languages.python.PythonShallowParser;

/** Entry point for shallow parsing the tokens of a file. */
public final class ShallowParserFactory {

	private ShallowParserFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the tokens of a file of the given language and returns its top-level entities (to be wrapped in a
	 * {@link eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity}). Comment tokens are dropped: the
	 * entities refer to the remaining tokens. Languages without shallow parser so far (all except Java and Python) throw an
	 * {@link UnsupportedOperationException}.
	 */
	public static List<ShallowEntity> parse(List<IToken> tokens, ELanguage language) {
		if (language == ELanguage.JAVA) {
			return new JavaShallowParser(tokens).parse();
		}
		if (language == ELanguage.PYTHON) {
			return new PythonShallowParser(tokens).parse();
		}
		throw new UnsupportedOperationException("No shallow parser for " + language.getReadableName()
				+ " is available yet.");
	}
}
