package eu.galriro.check.java.comment;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.string.StringUtils;

/**
 * javadoc tags in code comments should appear correct. Offending code comments should be fixed.
 */
@Check(id = "cqse-java-doc-tag-completeness", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaDocTagCompletenessCheck extends CommentCheckBase {

	// Inline tags are keyed with a leading "{" because lookup uses the raw token text. This also
	// keeps a block tag and an inline tag of the same name from overwriting each other.
	private static final Map<String, IJavaDocTag> ALL_TAGS_BY_NAME = new HashMap<>();

	static {
		for (IJavaDocTag blockTag : EJavaDocBlockTag.values()) {
			ALL_TAGS_BY_NAME.put(blockTag.getName(), blockTag);
		}
		for (IJavaDocTag inlineTag : EJavaDocInlineTag.values()) {
			ALL_TAGS_BY_NAME.put("{" + inlineTag.getName(), inlineTag);
		}
	}

	@Override
	protected void processComment(IToken completeComment, int startLine, int endLine) throws CheckException {
		// Only documentation comments are checked. Line and block comments are ignored.
		if (completeComment.getType() != ETokenType.DOCUMENTATION_COMMENT) {
			return;
		}

		// The commented entity is the one containing the first token after the comment. A comment
		// at the very end of the token stream has no entity.
		Optional<ShallowEntity> commentedEntity = getCommentedEntity(completeComment,
				context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED));
		if (commentedEntity.isEmpty()) {
			return;
		}

		// A LinkedList is used because collectFindings consumes the tokens from the front with
		// removeFirst.
		List<IToken> commentTokens = ScannerUtils.getTokens(
				LanguageProperties.of(context.getLanguage()).getCommentContent(completeComment.getText()),
				ELanguage.JAVADOC, context.getUniformPath());
		checkComment(completeComment, new LinkedList<>(commentTokens), commentedEntity.get());
	}

	private void checkComment(IToken completeComment, List<IToken> commentTokens, ShallowEntity relatedEntity) {
		SetMap<IToken, String> findingMessages = collectFindings(completeComment, commentTokens, relatedEntity);
		// Every message is keyed by the whole comment, so each comment gets at most one finding
		// that lists all its messages. The set drops duplicate messages.
		for (Map.Entry<IToken, Set<String>> entry : findingMessages) {
			IToken comment = entry.getKey();
			Set<String> findings = entry.getValue();
			createJavaDocFinding(StringUtils.concat(findings, "\n"), comment);
		}
	}

	/**
	 * Compute the error messages for each incorrect JavaDoc tag in the given
	 * JavaDoc comment.
	 */

	private static SetMap<IToken, String> collectFindings(IToken completeComment, List<IToken> commentTokens,
			ShallowEntity relatedEntity) {
		SetMap<IToken, String> findingMessages = new SetMap<>();
		while (!commentTokens.isEmpty()) {
			// Removing the tag token here means computeEndIndex sees only the tokens after the
			// tag, which is the precondition it documents.
			IToken token = commentTokens.removeFirst();
			if (!isJavaDocTag(token)) {
				continue;
			}
			Optional<IJavaDocTag> optionalJavaDocTag = getByTagName(token);
			if (optionalJavaDocTag.isEmpty()) {
				/* Unknown tags are skipped */
				continue;
			}
			IJavaDocTag javaDocTag = optionalJavaDocTag.get();
			int endIndex = computeEndIndex(token, commentTokens);

			if (endIndex == -1) { /* inline tag unterminated */
				findingMessages.add(completeComment, "`" + javaDocTag.getName() + "` - " + "Unterminated inline tag");
				// The tag's tokens are not skipped here. Scanning resumes at the next token, so
				// later tags in the same comment are still checked.
				continue;
			}

			// tagTokens and the reassigned commentTokens are views of the same backing list.
			// tagTokens must be fully used before the next removeFirst changes that list, or the
			// old view becomes invalid.
			List<IToken> tagTokens = commentTokens.subList(0, endIndex);
			commentTokens = commentTokens.subList(tagTokens.size(), commentTokens.size());

			Optional<String> finding = createFindingMessage(token, tagTokens, relatedEntity);
			finding.ifPresent(
					s -> findingMessages.add(completeComment, "`" + javaDocTag.getName() + "` - " + s));
		}
		return findingMessages;
	}

	private void createJavaDocFinding(String findingMessage, IToken completeComment) {
		buildFinding("Incorrect JavaDoc Tags: " + findingMessage, buildLocation().forToken(completeComment))
				.createAndStore();
	}

	/**
	 * Returns the entity the given comment refers to or an empty optional if the
	 * comment is not linked to any entity.
	 */
	private Optional<ShallowEntity> getCommentedEntity(IToken commentToken, List<IToken> filteredPreprocessedTokens)
			throws CheckException {
		// indexOf gives the position of the comment, and adding one points at the token right
		// after it.
		int index = filteredPreprocessedTokens.indexOf(commentToken) + 1;
		if (index == filteredPreprocessedTokens.size()) {
			return Optional.empty();
		}
		IToken nextToken = filteredPreprocessedTokens.get(index);
		return ShallowEntityTraversalUtils.findContainingEntityDepthFirst(nextToken,
				context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED));
	}

	/** Returns the javadoc tag for the given tag name. */
	private static Optional<IJavaDocTag> getByTagName(IToken token) {
		return Optional.ofNullable(ALL_TAGS_BY_NAME.get(token.getText()));
	}

	/**
	 * Returns whether the given token is a JavaDoc Block or JavaDoc Inline tag.
	 */

	private static boolean isJavaDocTag(IToken token) {
		return EnumSet.of(ETokenType.JAVADOC_TAG, ETokenType.JAVADOC_INLINE_TAG).contains(token.getType());
	}

	/**
	 * Returns the index in the given comment tokens at which the content of the
	 * given tag ends, or -1 if an inline tag is not terminated. The comment tokens
	 * need to start after the tag token itself to correctly support multiline tag
	 * comment parts.
	 */

	private static int computeEndIndex(IToken tagToken, List<IToken> commentTokens) {
		if (tagToken.getType() == ETokenType.JAVADOC_INLINE_TAG) {
			return TokenStreamUtils.findMatchingClosingToken(commentTokens, 0,
					EJavaDocParameter.OPENING_TOKEN_TYPES, EJavaDocParameter.CLOSING_TOKEN_TYPES);
		} else {
			int index = TokenStreamUtils.firstTokenMatching(commentTokens, 0, ETokenType.JAVADOC_TAG);
			if (index == -1) {
				// A block tag with no later block tag owns every remaining token up to the end of
				// the comment.
				return commentTokens.size();
			} else {
				return index;
			}
		}
	}

	private static Optional<String> createFindingMessage(IToken token, List<IToken> commentTokens,
			ShallowEntity relatedEntity) {
		/*
		 * Nested inline tags like {@value {@link Test}} are not supported. Therefore we
		 * skip validation of the inline tag.
		 */
		if (token.getType() == ETokenType.JAVADOC_INLINE_TAG) {
			// An inline tag inside an inline tag's content is reported at once, before any pattern
			// check.
			int nextInlineTag = TokenStreamUtils.firstTokenMatching(commentTokens, 0, ETokenType.JAVADOC_INLINE_TAG);
			if (nextInlineTag != -1) {
				return Optional.of("Nesting inline JavaDoc tags");
			}
		}

		Optional<IJavaDocTag> optionalJavaDocTag = getByTagName(token);
		if (optionalJavaDocTag.isEmpty()) {
			/* Unknown tags are not validated */
			return Optional.empty();
		}

		IJavaDocTag javaDocTag = optionalJavaDocTag.get();
		// @return is only rejected for non-methods and void methods. For other methods it falls
		// through to the normal pattern check.
		if (javaDocTag == EJavaDocBlockTag.RETURN) {
			if (relatedEntity.getType() != EShallowEntityType.METHOD) {
				return Optional.of("Unnecessary " + javaDocTag.getName()
						+ " JavaDoc tag for non-method class element '" + relatedEntity.getName() + "'");
			} else if (LanguageFeatureParser.JAVA.hasVoidReturnType(relatedEntity)) {
				return Optional.of("Unnecessary " + javaDocTag.getName()
						+ " JavaDoc tag for the methods that has a signature '"
						+ ETokenType.VOID.toString().toLowerCase() + "'");
			}

		}

		if (conformsToExpectedPattern(javaDocTag, commentTokens, relatedEntity)) {
			return Optional.empty();
		}

		// Tokens that have the shape of a name plus a description but still fail the pattern are
		// taken to name an undeclared parameter.
		if (javaDocTag == EJavaDocBlockTag.PARAM && isValidParamSyntax(commentTokens)) {
			return Optional.of("Parameter " + commentTokens.getFirst().getText() + " is not declared");
		}

		// This uses the tag object's string form, not getName as the other messages do.
		return Optional.of("Pattern expected but not observed: " + javaDocTag);
	}

	/** Checks whether the tag comment matches the expected pattern. */

	private static boolean conformsToExpectedPattern(IJavaDocTag tag, List<IToken> tagTokens,
			ShallowEntity relatedEntity) {
		List<EJavaDocParameter> parameters = tag.getParameters();
		// A tag without parameters must have no content other than line breaks.
		if (parameters.isEmpty()) {
			return tagTokens.stream().allMatch(t -> t.getType() == ETokenType.EOL);
		} else if (allOptional(parameters) && tagTokens.isEmpty()) {
			return true;
		}
		// Each parameter may be preceded by any number of line breaks. Because the pattern is
		// anchored at both ends, matchesAnywhere must match the whole tag content.
		TokenPattern pattern = TokenPattern.of().beginningOfStream();
		for (EJavaDocParameter parameter : parameters) {
			pattern.repeated(ETokenType.EOL).sequence(parameter.getPattern(relatedEntity));
		}
		pattern.repeated(ETokenType.EOL).endOfStream();
		return pattern.matchesAnywhere(tagTokens);
	}

	/**
	 * Checks if all tag parameters are optional, e.g. match false for {@code @param
	 * unknown}
	 */
	private static boolean allOptional(List<EJavaDocParameter> parameters) {
		for (EJavaDocParameter parameter : parameters) {
			if (!parameter.isOptional()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the syntax of param tags. This is {@code "WORD WORD"} or
	 * {@code "WORD EOL WORD"}.
	 */
	private static boolean isValidParamSyntax(List<IToken> commentTokens) {
		// Only the start of the tokens is checked. Anything after the second word is not
		// inspected.
		return TokenStreamUtils.hasTokenTypeSequence(commentTokens, 0, ETokenType.WORD, ETokenType.WORD)
				|| TokenStreamUtils.hasTokenTypeSequence(commentTokens, 0,
						new ETokenType[] { ETokenType.WORD, ETokenType.EOL, ETokenType.WORD });
	}
}
