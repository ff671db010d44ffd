/*
 * Reports mismatches between the @parameter tags of an AbapDoc comment block and the parameters of
 * the method declaration that follows it. For a comment handed to processComment,
 * getCommentedEntity collects the run of consecutive documentation-comment tokens starting there.
 * It records them in processedComments, so later lines of the same block are skipped, and finds
 * the entity containing the first token after the block. When that entity is a method declaration,
 * the block is rescanned as AbapDoc and its tag names and the declared parameter names become two
 * sets. Each name found in only one set yields a finding on the whole block.
 */
package eu.galriro.check.abap;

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
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Check for incorrect AbapDocs if parameters were changed
 */

@Check(id = "cqse-incorrect-abap-doc-check", languages = { ELanguage.ABAP }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class IncorrectAbapDocCheck extends CommentCheckBase {

	// Only parameters carrying one of these modifiers are expected in the documentation; the
	// RETURNING value name is added separately by findReturnValue.
	private static final Set<ETokenType> DOCUMENTED_PARAMETER_KINDS = Set.of(ETokenType.IMPORTING, ETokenType.EXPORTING,
			ETokenType.CHANGING);

	/**
	 * Comments that have already been processed by this check. In order to avoid
	 * processing a documentation comment (block) twice, we keep track of which
	 * comments have already been processed ourselves.
	 */
	private final Set<IToken> processedComments = new java.util.HashSet<>();

	@Override
	public void execute() throws CheckException {
		// processedComments lives on the check instance, so it is emptied before each run;
		// otherwise tokens marked in an earlier run would still be skipped.
		this.processedComments.clear();
		super.execute();
	}

	/**
	 * {@inheritDoc}
	 *
	 * This must process the comment and create findings for incorrect usage of Abap
	 * Docs
	 */

	@Override
	protected void processComment(IToken firstAbapDocLine, int startLine, int endLine) throws CheckException {
		// only AbapDoc comments (starting with "!) are relevant
		if (firstAbapDocLine.getText().length() < 2
				|| firstAbapDocLine.getType() != ETokenType.DOCUMENTATION_COMMENT
				|| firstAbapDocLine.getText().charAt(1) != '!') { return; }

		// Lines after the first were added to processedComments when the first line was handled,
		// so the block yields its findings only once.
		if (processedComments.contains(firstAbapDocLine)) {
			return;
		}

		List<IToken> fpTokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);

		List<IToken> commentTokens = new ArrayList<>();

		ShallowEntity relatedEntity = this.getCommentedEntity(firstAbapDocLine, fpTokens, commentTokens)
				.orElse(null);
		// Non-method entities are not checked, but the block's tokens are already marked as
		// processed, so its other lines are not examined either.
		if (relatedEntity == null || !relatedEntity.getSubtype().equals("method declaration")) {
			return;
		}

		// Parse whole comment block to find abap doc parameters
		String completeAbapDocComment = commentTokens.stream().map(IToken::getText)
				.collect(Collectors.joining(System.lineSeparator()));
		// The joined lines still carry comment markers; getCommentContent strips them so the
		// AbapDoc scanner sees the tag text itself.
		String commentContent = LanguageProperties.of(context.getLanguage()).getCommentContent(completeAbapDocComment);
		List<IToken> abapDocParsed = ScannerUtils.getTokens(commentContent, ELanguage.ABAPDOC, context.getUniformPath());

		this.checkComment(abapDocParsed, relatedEntity, commentTokens);
	}

	private void checkComment(List<IToken> abapDocTokens, ShallowEntity entity, List<IToken> entireComment) {
		Set<String> abapDocParameter = findAbapDocParameter(abapDocTokens);
		Set<String> actualParameter = findActualParameters(entity);

		this.makeFindings(abapDocParameter, actualParameter, entireComment);
	}

	// Names are compared as exact strings. Example: tags {a, b} against parameters {b, c} give an
	// obsolete-tag finding for a and a missing-tag finding for c, both located on the whole
	// comment block.
	private void makeFindings(Set<String> parametersToRemove, Set<String> parametersToAdd, List<IToken> entireComment) {

		for (String removingParameter : parametersToRemove) {
			if (!parametersToAdd.contains(removingParameter)) {
				buildFinding("Obsolete AbapDoc Tag: `@parameter %s`".formatted(removingParameter),
						buildLocation().forTokens(entireComment)).createAndStore();
			}
		}
		for (String addingParameter : parametersToAdd) {
			if (!parametersToRemove.contains(addingParameter)) {
				buildFinding("Missing AbapDoc Tag for parameter: `%s`".formatted(addingParameter),
						buildLocation().forTokens(entireComment)).createAndStore();
			}
		}
	}

	private static Set<String> findActualParameters(ShallowEntity entity) {
		List<TypedVariable> paramList = LanguageFeatureParser.ABAP.getTypeInfoForMethodParameters(entity,
				entity.includedTokens());

		Set<String> actualParameters = new java.util.HashSet<>();
		for (TypedVariable var : paramList) {
			if (DOCUMENTED_PARAMETER_KINDS.stream().anyMatch(var::hasModifier)) {
				actualParameters.add(var.getVariableName());
			}
		}

		findReturnValue(entity).ifPresent(actualParameters::add);
		return actualParameters;
	}

	private static Set<String> findAbapDocParameter(List<IToken> commentTokens) {
		Set<String> parameterTokens = new java.util.HashSet<>();
		for (int i = 0; i < commentTokens.size(); i++) {
			// The token right after an @parameter tag is taken as the parameter name; a tag that
			// is the last token has no name and is skipped.
			if (commentTokens.get(i).getType() == ETokenType.ABAPDOC_TAG
					&& commentTokens.get(i).getText().equals("@parameter") && i + 1 < commentTokens.size()) {
				parameterTokens.add(commentTokens.get(i + 1).getText());
			}
		}
		return parameterTokens;
	}

	private static Optional<String> findReturnValue(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		// For each index where RETURNING VALUE ( starts, the name sits three tokens later, as in
		// RETURNING VALUE(rv_result), where offsets 0 to 3 are RETURNING, VALUE, the parenthesis
		// and rv_result; the first index with a token at that offset is used.
		for (int tokenIndex : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.RETURNING,
				ETokenType.VALUE, ETokenType.LPAREN)) {
			if (tokenIndex + 3 < tokens.size()) {
				return Optional.of(tokens.get(tokenIndex + 3).getText());
			}
		}
		return Optional.empty();
	}

	/**
	 * Determines the shallow entity that this comment describes. Also collects all
	 * comment tokens (for the comment block) to which the given token belongs.
	 */
	private Optional<ShallowEntity> getCommentedEntity(IToken commentToken, List<IToken> filteredPreprocessedTokens,
			List<IToken> commentTokens) throws CheckException {
		// Keeps the list size only if the comment run reaches the end of the stream; then no token
		// follows the block and no entity is returned.
		int indexOfEnd = filteredPreprocessedTokens.size();
		for (int i = filteredPreprocessedTokens.indexOf(commentToken); i < filteredPreprocessedTokens
				.size(); i++) {
			// The first token that is not a documentation comment ends the block and is the one
			// whose containing entity is looked up.
			if (filteredPreprocessedTokens.get(i).getType() != ETokenType.DOCUMENTATION_COMMENT) {
				indexOfEnd = i;
				break;
			}
			commentTokens.add(filteredPreprocessedTokens.get(i));
			this.processedComments.add(filteredPreprocessedTokens.get(i));
		}

		if (indexOfEnd == filteredPreprocessedTokens.size()) {
			return Optional.empty();
		}

		IToken nextToken = filteredPreprocessedTokens.get(indexOfEnd);
		return ShallowEntityTraversalUtils.findContainingEntityDepthFirst(nextToken,
				context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED));
	}
}
