package eu.galriro.check.framework.typetracker;

import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The variables visible at one place of a file, by name (an inner declaration hides an outer one of the same name),
 * and the namespaces the file imports.
 */
public class ScopedTypeLookup {

	/** The visible variables by name. */
	private final Map<String, TypedVariable> variables;

	/** The imported namespaces. */
	private final Set<String> importedNamespaces;

	/** Constructor. */
	public ScopedTypeLookup(Map<String, TypedVariable> variables, Set<String> importedNamespaces) {
		// The copies keep later changes by the caller from showing. Map.copyOf and Set.copyOf
		// reject null maps, keys, values and elements.
		this.variables = Map.copyOf(variables);
		this.importedNamespaces = Set.copyOf(importedNamespaces);
	}

	/** Returns whether a variable of the given name is visible. */
	public boolean containsVariable(String variableName) {
		return variables.containsKey(variableName);
	}

	/** Returns the visible variable of the given name, or null if there is none. */
	public TypedVariable getTypeInfo(String variableName) {
		return variables.get(variableName);
	}

	/** Returns the namespaces (for Java: the packages of on-demand imports) the file imports. */
	public Set<String> getImportedNamespaces() {
		return importedNamespaces;
	}

	/**
	 * Returns whether the visible variable of the given name is declared by another entity than the given one, i.e.
	 * whether a local variable or parameter hides the variable (usually a field) the given entity declares.
	 */
	public boolean isShadowingVariable(String variableName, ShallowEntity declaringEntity) {
		TypedVariable variable = variables.get(variableName);
		// The entities are compared by identity. A name that is not visible never counts as
		// shadowing.
		return variable != null && variable.getDeclaringEntity() != declaringEntity;
	}
}
