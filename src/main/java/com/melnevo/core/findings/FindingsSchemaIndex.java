package com.melnevo.core.findings;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The finding types an analysis of a project knows, per code scope (key {@code <code scope>/<type id>}). Opened
 * without history.
 */
@Index(name = FindingsSchemaIndex.NAME)
public class FindingsSchemaIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "findings-schema";

	/** The descriptions by key. */
	private final ValueIndex<FindingTypeDescription> delegate;

	/** Constructor. */
	public FindingsSchemaIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the description of its finding type in the code scope. */
	public void setFindingTypeDescription(CodeScopeName codeScope, FindingTypeDescription description)
			throws StorageException {
		// The key is the code scope, "/" and the type id, so one type can have a different
		// description per code scope. Storing again for the same scope and type replaces the
		// description.
		delegate.setValue(codeScope + "/" + description.getTypeId(), description);
	}

	/** Returns the descriptions of those of the type ids that are known in the code scope. */
	public Map<String, FindingTypeDescription> getFindingTypeDescriptions(Collection<String> typeIds,
			CodeScopeName codeScope) throws StorageException {
		Map<String, FindingTypeDescription> descriptions = new HashMap<>();
		for (String typeId : typeIds) {
			FindingTypeDescription description = delegate.getValue(codeScope + "/" + typeId);
			// A type id unknown in the code scope is left out of the map instead of being mapped
			// to null, so the map may be smaller than the given ids.
			if (description != null) {
				descriptions.put(typeId, description);
			}
		}
		return descriptions;
	}

	/** Returns the finding types of the default code scope. */
	public FindingsSchema getFindingsSchema() throws StorageException {
		// Only keys of the default code scope count. Other code scopes do not add to the schema.
		String prefix = CodeScopeAware.DEFAULT_CODE_SCOPE + "/";
		// Only the prefix is cut off, so a type id that itself contains "/" stays whole. For
		// example, "<default scope>/a/b" yields "a/b".
		return new FindingsSchema(delegate.getAllKeys().stream().filter(key -> key.startsWith(prefix))
				.map(key -> key.substring(prefix.length())).toList());
	}
}
