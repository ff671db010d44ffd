package eu.galriro.check.framework.core.xpath;

import java.util.List;

import org.conqat.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The root of the entity tree of a file: a {@link EShallowEntityType#MODULE} spanning all tokens, whose children are
 * the top-level entities. The top-level entities have the root as parent.
 */
public class DocumentRootShallowEntity extends ShallowEntity {

	/** Subtype of the root. */
	private static final String SUBTYPE = "document root";

	/**
	 * Constructor. The root spans the tokens the top-level entities refer to (for parsers that drop comments, these
	 * are fewer than the given tokens of the file), or the given tokens if there are no entities.
	 */
	public DocumentRootShallowEntity(UnmodifiableList<IToken> fileTokens, List<ShallowEntity> topLevelEntities) {
		this(topLevelEntities, entityTokens(fileTokens, topLevelEntities));
	}

	/** Constructor for the tokens the entities refer to. */
	private DocumentRootShallowEntity(List<ShallowEntity> topLevelEntities, UnmodifiableList<IToken> entityTokens) {
		// Start 0 and end size() make the root cover the whole token list. The null parent is what
		// makes the root the top of the tree.
		super(EShallowEntityType.MODULE, SUBTYPE, null, entityTokens, 0, entityTokens.size(), topLevelEntities, true,
				false);
	}

	/** Returns the tokens the entities refer to, or the file tokens if there are no entities. */
	private static UnmodifiableList<IToken> entityTokens(UnmodifiableList<IToken> fileTokens,
			List<ShallowEntity> topLevelEntities) {
		if (topLevelEntities.isEmpty()) {
			return fileTokens;
		}
		// The first entity's token list stands for all top-level entities, so all of them must
		// refer to the same token list of the file.
		return topLevelEntities.getFirst().getAllTokensOfFile();
	}

	/** Returns whether the entity is a top-level entity, i.e. has no parent but the document root. */
	public static boolean isTopLevelEntity(ShallowEntity entity) {
		// A missing parent also counts as top-level, so this holds both for entities placed under
		// a root and for those that are not.
		return entity.getParent() == null || entity.getParent() instanceof DocumentRootShallowEntity;
	}
}
