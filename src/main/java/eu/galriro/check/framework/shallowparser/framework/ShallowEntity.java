package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.scanner.IToken;

/**
 * An entity found by a shallow parser: a type, method, attribute, statement or meta information, with its subtype
 * (e.g. "class", "method", "if"), its name (if it has one) and the range of tokens it spans. Entities nest: the
 * children of an entity lie within its token range. Token indices refer to {@link #getAllTokensOfFile()}, the end
 * index is exclusive. Lines are 1-based, offsets 0-based with an inclusive end. Entities do not change once their
 * parent is built (building a parent sets the parent of its children).
 */
public class ShallowEntity {

	/** The type of the entity. */
	private final EShallowEntityType type;

	/** The subtype of the entity. */
	private final String subtype;

	/** The name of the entity (may be null). */
	private final String name;

	/** The tokens of the whole file, which the indices refer to. */
	private final UnmodifiableList<IToken> fileTokens;

	/** The index of the first token. */
	private final int startTokenIndex;

	/** The index after the last token. */
	private final int endTokenIndex;

	/** The children, ordered by position. */
	private final UnmodifiableList<ShallowEntity> children;

	/** Whether the entity was parsed up to its regular end. */
	private final boolean completed;

	/** Whether the entity is continued by the entity after it (e.g. an if by its else). */
	private final boolean continued;

	/** The parent, or null for the root. */
	private ShallowEntity parent;

	/**
	 * Constructor. The entity becomes the parent of the given children.
	 *
	 * @param fileTokens
	 *            the tokens of the whole file; all entities of a file share this list.
	 * @param completed
	 *            whether the entity was parsed up to its regular end (e.g. a closing brace or semicolon).
	 * @param continued
	 *            whether the entity is continued by its next sibling (e.g. an if by its else).
	 */
	public ShallowEntity(EShallowEntityType type, String subtype, String name, UnmodifiableList<IToken> fileTokens,
			int startTokenIndex, int endTokenIndex, List<ShallowEntity> children, boolean completed,
			boolean continued) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.fileTokens = fileTokens;
		this.startTokenIndex = startTokenIndex;
		this.endTokenIndex = endTokenIndex;
		// Copies the list, so later changes to the caller's list do not change the children.
		this.children = CollectionUtils.asUnmodifiable(new ArrayList<>(children));
		this.completed = completed;
		this.continued = continued;
		// Each constructor overwrites the child's parent, so an entity passed to several
		// constructors keeps the last one as its parent.
		for (ShallowEntity child : children) {
			child.parent = this;
		}
	}

	/** Returns the type. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the subtype, e.g. "class", "method", "local variable" or "if". */
	public String getSubtype() {
		return subtype;
	}

	/**
	 * Returns the name: of types, methods and attributes their identifier, of local variables the variable name, of
	 * other statements mostly their leading keyword (e.g. "return", "throw"), of imports the imported name. May be
	 * null.
	 */
	public String getName() {
		return name;
	}

	/** Returns the parent entity; top-level entities have the document root as parent, which has none. */
	public ShallowEntity getParent() {
		return parent;
	}

	/** Returns the children. */
	public UnmodifiableList<ShallowEntity> getChildren() {
		return children;
	}

	/** Returns the children of the given type. */
	public List<ShallowEntity> getChildrenOfType(EShallowEntityType childType) {
		return CollectionUtils.filter(children, child -> child.type == childType);
	}

	/** Returns whether the entity has children. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Returns whether the entity was parsed up to its regular end. */
	public boolean isCompleted() {
		return completed;
	}

	/** Returns whether the entity is continued by the next sibling (e.g. an if by its else). */
	public boolean isContinued() {
		return continued;
	}

	/** Returns whether the entity spans no tokens. */
	public boolean isEmpty() {
		// A start after the end also counts as empty, so such a range yields no tokens instead of
		// failing.
		return startTokenIndex >= endTokenIndex;
	}

	/** Returns all tokens of the file; the token indices of the entities refer to this list. */
	public UnmodifiableList<IToken> getAllTokensOfFile() {
		return fileTokens;
	}

	/** Returns the index of the first token in {@link #getAllTokensOfFile()}. */
	public int getStartTokenIndex() {
		return startTokenIndex;
	}

	/** Returns the index after the last token in {@link #getAllTokensOfFile()}. */
	public int getEndTokenIndex() {
		return endTokenIndex;
	}

	/** Returns the start token index relative to the start of the parent (or the file). */
	public int getRelativeStartTokenIndex() {
		// For example, start 12 under a parent starting at 10 gives 2. Only an entity without a
		// parent gets its absolute index.
		return startTokenIndex - parentStartTokenIndex();
	}

	/** Returns the (exclusive) end token index relative to the start of the parent (or the file). */
	public int getRelativeEndTokenIndex() {
		return endTokenIndex - parentStartTokenIndex();
	}

	/** Returns the start token index of the parent, or 0 without parent. */
	private int parentStartTokenIndex() {
		if (parent == null) {
			return 0;
		}
		return parent.startTokenIndex;
	}

	/** Returns the 1-based line of the first token. */
	public int getStartLine() {
		// Adds 1 because the token's line number counts from 0, while entities report lines from
		// 1.
		return firstToken().getLineNumber() + 1;
	}

	/** Returns the 1-based line of the last token. */
	public int getEndLine() {
		return lastToken().getLineNumber() + 1;
	}

	/** Returns the offset of the first character. */
	public int getStartOffset() {
		return firstToken().getOffset();
	}

	/** Returns the offset of the last character (inclusive). */
	public int getEndOffset() {
		return lastToken().getEndOffset();
	}

	/** Returns the first token, or for an empty entity the token at its position. */
	private IToken firstToken() {
		// Clamps to the last token, so an empty entity at the very end of the file still has a
		// position. For example, with 5 tokens, start 5 reads token 4.
		return fileTokens.get(Math.min(startTokenIndex, fileTokens.size() - 1));
	}

	/** Returns the last token, or for an empty entity the token at its position. */
	private IToken lastToken() {
		// An empty entity has no last token, and end minus 1 could lie before the start. It
		// therefore uses its start position for both ends.
		if (isEmpty()) {
			return firstToken();
		}
		return fileTokens.get(endTokenIndex - 1);
	}

	/** Returns all tokens of the entity, including those of its children. */
	public UnmodifiableList<IToken> includedTokens() {
		return tokens(startTokenIndex, endTokenIndex);
	}

	/** Returns the tokens before the first child (all tokens if there are no children). */
	public UnmodifiableList<IToken> ownStartTokens() {
		if (children.isEmpty()) {
			return includedTokens();
		}
		// Relies on the children lying inside the range in position order, so the first child's
		// start bounds the leading tokens.
		return tokens(startTokenIndex, children.getFirst().startTokenIndex);
	}

	/** Returns the tokens after the last child (none if there are no children). */
	public UnmodifiableList<IToken> ownEndTokens() {
		if (children.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		// The last child's end is where the trailing tokens begin.
		return tokens(children.getLast().endTokenIndex, endTokenIndex);
	}

	/**
	 * Returns the non-empty runs of tokens that belong to this entity but to none of its children: before the first
	 * child, between the children and after the last child.
	 */
	public List<UnmodifiableList<IToken>> ownTokens() {
		List<UnmodifiableList<IToken>> runs = new ArrayList<>();
		// For example, an entity over tokens 0 to 10 with children 2-4 and 4-7 yields the runs 0-2
		// and 7-10. addRun drops the empty gap between 4 and 4.
		int runStart = startTokenIndex;
		for (ShallowEntity child : children) {
			addRun(runs, runStart, child.startTokenIndex);
			runStart = child.endTokenIndex;
		}
		addRun(runs, runStart, endTokenIndex);
		return runs;
	}

	/** Adds the tokens between the indices to the runs if there are any. */
	private void addRun(List<UnmodifiableList<IToken>> runs, int start, int end) {
		if (start < end) {
			runs.add(tokens(start, end));
		}
	}

	/** Returns the file tokens between the indices. */
	private UnmodifiableList<IToken> tokens(int start, int end) {
		// Math.max turns a reversed range into an empty list, which subList would reject with an
		// exception.
		return CollectionUtils.asUnmodifiable(fileTokens.subList(start, Math.max(start, end)));
	}

	/**
	 * Traverses the entities depth-first in order. The children of an entity are visited only if the visitor returns
	 * true for it.
	 */
	public static void traverse(Collection<ShallowEntity> entities,
			ShallowEntityTraversalUtils.ShallowEntityVisitorBase visitor) {
		for (ShallowEntity entity : entities) {
			// Returning false skips only this entity's subtree; its siblings are still visited.
			if (visitor.visit(entity)) {
				traverse(entity.children, visitor);
			}
		}
	}

	/**
	 * Returns type, subtype, name and lines as a line, followed by the lines of the children indented, e.g. for debug
	 * output.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(
				type + ": " + subtype + ": " + name + " (lines " + getStartLine() + "-" + getEndLine() + ")\n");
		// String.indent adds two spaces to every line of the child's text, so each deeper level is
		// indented two more.
		children.forEach(child -> builder.append(child.toString().indent(2)));
		return builder.toString();
	}
}
