package com.melnevo.service.resource.debug;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.js_export.ExportToTypeScript;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Provides a debug representation of a token element. Supports a variety of representations.
 */
@Path("api/projects/{project}/tokens/debug/content/{uniformPath}")
public class TokenElementDebugService extends ApiBase {

	/** Regular expression to identify characters that are anonymized. */
	private static final Pattern ANONYMIZATION_PATTERN = Pattern.compile("[\\p{L}\\d ]+");

	/** Returns a string representation of the token element at given uniform path. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@io.swagger.v3.oas.annotations.Operation(summary = "Get token element internals", description = "Returns a string representation of a token element, supporting various representations.", tags = {
			"Debugging"})
	public String getDebugContent(@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time" +
					" (in milliseconds since 1970) for which the data should be provided." +
					" This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("representation") @DefaultValue("TEXT") ERepresentation representation,
			@QueryParam("pre-commit-id") @Nullable String preCommitId)
			throws StorageException {
		UnresolvedCommitDescriptor resolvedCommit = commit;
		if (preCommitId != null) {
			// A pre-commit id replaces the given commit with the user's pre-commit branch at
			// Long.MAX_VALUE, which means the newest state on that branch.
			resolvedCommit = new UnresolvedCommitDescriptor(PreCommitUtils.createPrecommitBranchNameForCommitId(getUser().getUsername(), preCommitId), Long.MAX_VALUE);
		}
		TokenElementIndex index = TokenElementIndex.open(getProjectStorageSystem(),
				determineHistoryOption(resolvedCommit));
		TokenElementInfo tokenElement = index.getTokenElementByPath(uniformPath);

		if (tokenElement == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}

		return buildRepresentation(tokenElement, representation);
	}

	/** Anonymizes tokens by mapping identifiers to unique IDs and keeping all keywords */
	private static class TokenAnonymizer implements Function<IToken, String> {

		private final IdentifierAnonymizer anonymizer = new IdentifierAnonymizer();

		@Override
		public String apply(IToken token) {
			// Every token of identifier class is anonymized here, not only the plain IDENTIFIER
			// type, so the IDENTIFIER case below is never reached.
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER) {
				return anonymizer.anonymize(token.getText());
			}
			return switch (token.getType()) {
				case IDENTIFIER -> anonymizer.anonymize(token.getText());
				case STRING_LITERAL -> applyAnonymizationPattern(token, "literal");
				case COMMENT -> applyAnonymizationPattern(token, "comment");
				case JSX -> applyAnonymizationPattern(token, "jsx");
				case TEMPLATE_LITERAL -> applyAnonymizationPattern(token, "template");
				case UNTERMINATED_TEMPLATE_LITERAL ->
						applyAnonymizationPattern(token, "unterminated_template");
				default -> token.getText();
			};
		}
	}

	/** Creates a representation of the {@link TokenElementInfo} specified by the {@link ERepresentation}. */
	public static String buildRepresentation(TokenElementInfo tokenElement, ERepresentation representation) {
		return switch (representation) {
			case TEXT -> tokenElement.getText();
			case TOKEN -> StringUtils.concat(tokenElement.getTokens(), "\n");
			case AST -> StringUtils.concat(tokenElement.getShallowEntitiesWithoutPreprocessorTokens(), "");
			case RAW_AST -> StringUtils.concat(tokenElement.getRawShallowEntities(), "");
			// Raw tokens are passed both as the tokens to print and as the originals, so spacing
			// always comes from the raw source offsets.
			case ANONYMIZED -> prettyPrint(tokenElement.getRawTokens(), tokenElement.getRawTokens(),
					new TokenAnonymizer());
			// Preprocessed tokens are printed, but spacing is looked up in the unpreprocessed
			// tokens so that expanded macros keep sensible gaps.
			case PREPROCESSED -> prettyPrint(tokenElement.getPreprocessedTokens(), tokenElement.getTokens(),
					IToken::getText);
			case PREPROCESSED_ANONYMIZED -> prettyPrint(tokenElement.getPreprocessedTokens(),
					tokenElement.getTokens(),
					new TokenAnonymizer());
			default -> throw new IllegalArgumentException("Unknown representation: " + representation);
		};
	}

	/**
	 * Generates a pretty-printed version of the token list, i.e. adds additional spaces and linebreaks so that
	 * the code is easy to read.
	 */
	private static String prettyPrint(List<IToken> tokens, List<IToken> originalTokens,
									  Function<IToken, String> tokenTextModifier) {
		Predicate<IToken> isNoMacro = Predicate.not(CPreprocessor.IS_MACRO_TOKEN);

		StringBuilder prettyPrintedText = new StringBuilder();
		int currentLine = 0;

		for (int tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex++) {
			int distanceToPrevious = calculateDistanceToPreviousToken(tokens, tokenIndex, originalTokens);
			IToken token = tokens.get(tokenIndex);
			// Macro tokens may carry line numbers from another place, so only non-macro tokens
			// move the output forward to their line.
			if (isNoMacro.test(token)) {
				while (token.getLineNumber() > currentLine) {
					prettyPrintedText.append("\n");
					currentLine++;
				}
			}
			// Negative distances, for example from out-of-order offsets, are clamped to zero
			// spaces.
			prettyPrintedText.append(" ".repeat(Math.max(0, distanceToPrevious)));
			String newTokenText = tokenTextModifier.apply(token);
			prettyPrintedText.append(newTokenText);
			if (isNoMacro.test(token)) {
				// Multi-line token text, such as a block comment, advances the line counter so
				// that later tokens are not pushed further down.
				currentLine += StringUtils.countCharacter(newTokenText, '\n');
			}
		}
		return prettyPrintedText.toString();
	}

	/** Calculates the distance from current token to previous token based on original token offset + line number */
	private static int calculateDistanceToPreviousToken(List<IToken> tokens, int tokenIndex, List<IToken> originalTokens) {
		if (tokenIndex == 0) {
			return 0;
		}
		Predicate<IToken> isNoMacro = Predicate.not(CPreprocessor.IS_MACRO_TOKEN);
		IToken token = tokens.get(tokenIndex);
		int originalIndex = CollectionUtils.indexOfFirstMatch(originalTokens, candidate -> tokensAreEqual(candidate, token));
		int distanceToPrevious;
		// When the previous printed token is not the original predecessor, the gap to the original
		// predecessor is used. Example: offset 20, previous end 14, same line, gives 20-15-0=5
		// spaces.
		if (originalIndex > 0 && !tokensAreEqual(originalTokens.get(originalIndex - 1), tokens.get(tokenIndex - 1))) {
			IToken previousToken = originalTokens.get(originalIndex - 1);
			int charsInBetween = token.getOffset() - (previousToken.getEndOffset() + 1);
			int linebreaksInBetween = token.getLineNumber() - previousToken.getLineNumber();
			// Each line break between the tokens is counted once in the offset gap, so it is
			// subtracted because newlines are emitted on their own.
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else if (isNoMacro.test(token) && isNoMacro.test(tokens.get(tokenIndex - 1))) {
			IToken previousToken = tokens.get(tokenIndex - 1);
			int charsInBetween = token.getOffset() - (previousToken.getEndOffset() + 1);
			int linebreaksInBetween = token.getLineNumber() - previousToken.getLineNumber();
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else {
			// When either token is a macro token, offsets are not comparable, so a single space is
			// used.
			distanceToPrevious = 1;
		}
		return distanceToPrevious;
	}

	/** Replaces all runs of letters, digits and spaces matched by {@link #ANONYMIZATION_PATTERN} with {@code replacement} */
	private static String applyAnonymizationPattern(IToken token, String replacement) {
		return ANONYMIZATION_PATTERN.matcher(token.getText())
				.replaceAll(replacement);
	}

	/** Checks whether two tokens are identical */
	private static boolean tokensAreEqual(IToken token1, IToken token2) {
		// Tokens are equal when they share offset and origin; text is not compared, so tokens from
		// different origins at the same offset stay distinct.
		return token1.getOffset() == token2.getOffset() && token1.getOriginId().equals(token2.getOriginId());
	}

	/**
	 * Different representations of the token element, for debugging purposes
	 */
	@ExportToTypeScript
	public enum ERepresentation {
		/** Complete text */
		TEXT,
		/** Representation via tokens */
		TOKEN,
		/** Representation via abstract syntax trees. For preprocessed elements (like C/C++) this
		 * is the abstract syntax tree of the preprocessed code after removing preprocessor tokens like #if. */
		AST,
		/** Like {@link #AST} but the abstract syntax tree includes preprocessor tokens */
		RAW_AST,
		/** Text where all keywords are retained and identifiers are anonymized uniquely. */
		ANONYMIZED,
		/** Pretty-printed text of the preprocessed tokens. */
		PREPROCESSED,
		/** Like {@link #PREPROCESSED} but with identifiers anonymized. */
		PREPROCESSED_ANONYMIZED
	}

}
