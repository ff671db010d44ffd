/*
 * Reports Python token patterns found in statements, except for patterns whose required import is
 * present in the file. execute first fills the imports field from the filtered root entity, then
 * walks every statement and hands its start and end tokens to processTokens. processTokens asks
 * the subclass for its patterns, and each pattern checks the import set before matching. The
 * import set must therefore be filled before any tokens are processed.
 */
package eu.galriro.check.python.compatibility;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.python.PythonImportExtractor;

import java.util.Collections;
import java.util.List;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;

/**
 * Base class for all import-aware Python compatibility checks which will not report when a respective import statement
 * was detected
 * 
 */
public abstract class ImportAwarePythonCompatibiltiyCheckBase extends CheckImplementationBase {

	/** Extracted imports */
	private UnmodifiableSet<String> imports = CollectionUtils.asUnmodifiable(Collections.emptySet());

	/** Returns finding patterns */
	protected abstract List<PythonImportAwareFindingsPattern> getFindingPatterns();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Only the keys of the extractor result are kept. The set is replaced on each execute, so
		// findings never depend on imports from an earlier file.
		imports = CollectionUtils
				.asUnmodifiable(PythonImportExtractor.extractImports(context.getRootEntity(ECodeViewOption.FILTERED))
						.getKeys());

		// we apply all import-aware finding patterns to all statements of the AST
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		// Start and end tokens are scanned as separate lists, so no match can span the gap between
		// them.
		for (ShallowEntity statement : statements) {
			processTokens(statement.ownStartTokens());
			processTokens(statement.ownEndTokens());
		}
	}

	/** Processes the provided token sequence */
	private void processTokens(List<IToken> tokens) {
		// Fetched again for each token list, which means twice per statement.
		List<PythonImportAwareFindingsPattern> patterns = getFindingPatterns();
		for (PythonImportAwareFindingsPattern pattern : patterns) {
			// getMatches returns an empty list when the pattern's import is in the set, so an
			// imported name produces no findings at all.
			for (TokenPatternMatch match : pattern.getMatches(tokens, imports)) {
				// Only the tokens of group 0 locate the finding and feed the message, not the
				// whole match. For a call pattern this is just the method name.
				List<IToken> matchedTokens = match.groupTokens(0);

				String message = pattern.getFindingsMessage(matchedTokens);
				buildFinding(message, buildLocation().forTokens(matchedTokens)).createAndStore();
			}

		}
	}

}
