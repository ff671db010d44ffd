/*
 * Reports statements that begin with the using keyword and construct an HttpClient, with or
 * without the System.Net.Http. qualifier. execute keeps statement entities of subtype "simple
 * statement" or "using", and processEntity tests each one's own start tokens against the pattern
 * and places the finding on the entity's first line.
 */
package eu.galriro.check.cs;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

/** Finds occurrences of {@code HttpClient} instantations in using blocks or statements. */
@Check(id = "cqse-httpclient-in-using-statements", languages = ELanguage.CS,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class HttpClientInUsingStatementCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE = "`HttpClient` should not be instantiated with `using`";

	/**
	 * Exact token sequence System . Net . Http . used only as an optional prefix before the type
	 * name.
	 */
	private static final TokenPattern CLIENT_NAMESPACE = new TokenPattern()
			.sequence(TokenPattern.text("System"), ETokenType.DOT, TokenPattern.text("Net"),
					ETokenType.DOT, TokenPattern.text("Http"), ETokenType.DOT);

	/**
	 * new, an optional namespace prefix, then HttpClient; the \b boundaries reject names that only
	 * contain it inside a longer word, such as HttpClientHandler.
	 */
	private static final TokenPattern NEW_HTTPCLIENT_PATTERN = new TokenPattern()
			.sequence(ETokenType.NEW)
			.optional(CLIENT_NAMESPACE)
			.regex("\\bHttpClient\\b");

	@Override
	public void execute() throws CheckException {

		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.STATEMENT);

		// Statements of any other subtype are skipped.
		for (ShallowEntity statement : statements) {
			// Ignore usages in using directive (e.g. using System.Net.Http;)
			if (!"simple statement".equals(statement.getSubtype()) && !"using".equals(statement.getSubtype())) {
				continue;
			}
			processEntity(statement);
		}
	}

	private void processEntity(ShallowEntity entity) {
		// The first-token test keeps a plain assignment such as var c = new HttpClient(); from
		// being reported; the pattern may match anywhere after it.
		List<IToken> tokens = entity.ownStartTokens();

		// Quick filter using for usage of `HttpClient` in statements which potentially use `using` directly
		if (tokens.get(0).getType().equals(ETokenType.USING)
				&& NEW_HTTPCLIENT_PATTERN.matchesAnywhere(tokens)) {
			// Only the first line is marked, so a using block spanning several lines gets a
			// one-line location.
			buildFinding(FINDING_MESSAGE, buildLocation().forEntityFirstLine(entity))
					.createAndStore();
		}
	}
}
