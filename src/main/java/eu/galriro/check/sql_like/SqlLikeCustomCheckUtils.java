package eu.galriro.check.sql_like;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/** Helpers for checks of SQL-like languages (PL/SQL and embedded SQL) that inspect SQL statements. */
public final class SqlLikeCustomCheckUtils {

	/** Subtype of cursor declarations. */
	private static final String CURSOR_SUBTYPE = "cursor";

	/**
	 * Throws so the helper class is never instantiated, not even through reflection.
	 */
	private SqlLikeCustomCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the statements below the entity that are a SELECT (start with the SELECT keyword) and the cursor
	 * declarations whose query is a SELECT.
	 */
	public static List<ShallowEntity> selectStatementsOrCursorsPerformingSelect(ShallowEntity root) {
		return ShallowEntityTraversalUtils.selectEntities(root.getChildren(), entity -> {
			List<IToken> tokens = entity.ownStartTokens();
			// Cursors are tested first. Their declaration comes before the query, so SELECT may
			// appear anywhere in their start tokens. Every other entity must be a statement that
			// begins with SELECT.
			if (CURSOR_SUBTYPE.equals(entity.getSubtype())) {
				return TokenStreamUtils.contains(tokens, ETokenType.SELECT);
			}
			return entity.getType() == EShallowEntityType.STATEMENT
					&& TokenStreamUtils.startsWithToken(tokens, ETokenType.SELECT);
		});
	}

	/**
	 * Returns the tokens of the entity's query from its first SELECT keyword up to (excluding) the terminating
	 * semicolon; empty if the entity contains no SELECT.
	 */
	public static List<IToken> extractSelect(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// A result of -1 means no SELECT token is present.
		int start = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.SELECT);
		if (start == -1) {
			return new ArrayList<>();
		}
		int end = tokens.size();
		// Only a final semicolon is dropped. For example, 5 tokens with SELECT at index 1 and ';'
		// last give the tokens at indices 1 to 3.
		if (TokenStreamUtils.endsWith(tokens, ETokenType.SEMICOLON)) {
			end--;
		}
		// Copies the sublist view so the result stays independent of the entity's token list.
		return new ArrayList<>(tokens.subList(start, end));
	}
}
