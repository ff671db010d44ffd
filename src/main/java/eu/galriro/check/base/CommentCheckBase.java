package eu.galriro.check.base;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.string.StringUtils;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

/**
 * Base class for checks on comments: each comment token of the file (in the
 * {@link ECodeViewOption#FILTERED_PREPROCESSED} view) is passed to {@link #processComment(IToken, int, int)}.
 */
public abstract class CommentCheckBase extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		for (IToken token : context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED)) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				int startLine = token.getLineNumber() + 1;
				processComment(token, startLine, startLine + StringUtils.countLines(token.getText()) - 1);
			}
		}
	}

	/**
	 * Processes a comment token.
	 *
	 * @param startLine
	 *            the 1-based line where the comment starts
	 * @param endLine
	 *            the 1-based line where the comment ends
	 */
	protected abstract void processComment(IToken comment, int startLine, int endLine) throws CheckException;

	/** A JavaDoc tag (block tag like "@param" or inline tag like "{@link") with the parameters it expects. */
	public interface IJavaDocTag {

		/** Returns the name of the tag with "@", e.g. "@param". */
		String getName();

		/** Returns the parameters the tag expects, in order. */
		List<EJavaDocParameter> getParameters();
	}

	/**
	 * The kinds of parameters of JavaDoc tags. Their patterns work on the tokens of the JavaDoc scanner (words,
	 * braces, tags and line ends) that follow the tag.
	 */
	public enum EJavaDocParameter {

		/** The name of a parameter or type parameter ("&lt;T&gt;") of the documented method or type. */
		PARAMETER_NAME(false),

		/** A reference to a program element, e.g. "Foo#bar(int)". */
		REFERENCE(false),

		/** Any non-empty text. */
		TEXT(false),

		/** Any text, possibly empty. */
		OPTIONAL_TEXT(true);

		/** The token types that open a nesting level within the content of an inline tag. */
		public static final List<ETokenType> OPENING_TOKEN_TYPES = List.of(ETokenType.LBRACE,
				ETokenType.JAVADOC_INLINE_TAG);

		/** The token types that close a nesting level within the content of an inline tag. */
		public static final List<ETokenType> CLOSING_TOKEN_TYPES = List.of(ETokenType.RBRACE);

		/** Whether the parameter may be missing. */
		private final boolean optional;

		EJavaDocParameter(boolean optional) {
			this.optional = optional;
		}

		/** Returns whether the parameter may be missing. */
		public boolean isOptional() {
			return optional;
		}

		/** Returns the pattern for the parameter in the JavaDoc of the given (documented) entity. */
		public TokenPattern getPattern(ShallowEntity documentedEntity) {
			// Matches every token; it is the building block for the text patterns.
			ITokenMatcher anyToken = token -> true;
			return switch (this) {
			case PARAMETER_NAME -> TokenPattern.of().sequence(ETokenType.WORD
					.and(ITokenMatcher.hasText(getParameterNames(documentedEntity).toArray(String[]::new))));
			case REFERENCE -> TokenPattern.of().sequence(ETokenType.WORD);
			// At least one token other than a line end must follow the tag. A tag directly
			// followed by a line end has no text.
			case TEXT -> TokenPattern.of().sequence(anyToken.except(ETokenType.EOL)).repeated(anyToken);
			case OPTIONAL_TEXT -> TokenPattern.of().repeated(anyToken);
			};
		}

		/**
		 * Returns the names that a "@param" of the entity may document: the parameter names of methods and records
		 * and the type parameters (in angle brackets) of methods and types.
		 */
		private static List<String> getParameterNames(ShallowEntity entity) {
			List<String> names = new ArrayList<>();
			// Record components are documented with "@param" like method parameters.
			if (entity.getType() == EShallowEntityType.METHOD || "record".equals(entity.getSubtype())) {
				ShallowParsingUtils.extractParameterNameTokens(entity).forEach(token -> names.add(token.getText()));
			}
			// Only methods and types declare type parameters; other entities return just the
			// parameter names.
			if (entity.getType() != EShallowEntityType.METHOD && entity.getType() != EShallowEntityType.TYPE) {
				return names;
			}
			List<IToken> tokens = entity.ownStartTokens();
			int index = 0;
			if (entity.getType() == EShallowEntityType.TYPE) {
				// For types the type parameters follow the name. If the name is not found, index
				// passes the end and no type parameters are read.
				while (index < tokens.size() && !tokens.get(index).getText().equals(entity.getName())) {
					index++;
				}
				index++;
			} else {
				// For methods only leading keyword modifiers are skipped, as in "public static <T>
				// void f()".
				while (index < tokens.size() && tokens.get(index).getType().isKeyword()) {
					index++;
				}
			}
			if (index >= tokens.size() || tokens.get(index).getType() != ETokenType.LT) {
				return names;
			}
			// Only identifiers at depth 1 directly after "<" or "," are names. "<K, V extends
			// List<K>>" gives "<K>" and "<V>".
			int nesting = 0;
			for (int i = index; i < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				if (type == ETokenType.LT) {
					nesting++;
				} else if (type == ETokenType.GT && --nesting == 0) {
					break;
				} else if (nesting == 1 && type == ETokenType.IDENTIFIER
						&& (tokens.get(i - 1).getType() == ETokenType.LT
								|| tokens.get(i - 1).getType() == ETokenType.COMMA)) {
					names.add("<" + tokens.get(i).getText() + ">");
				}
			}
			return names;
		}
	}
}
