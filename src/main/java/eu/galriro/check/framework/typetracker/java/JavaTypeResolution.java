package eu.galriro.check.framework.typetracker.java;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

/**
 * Type resolution for a Java file. At an entity, the visible variables are the fields of the enclosing types, the
 * variables declared by the enclosing entities (parameters, for, try and catch variables) and the local variables
 * declared before the entity in the enclosing blocks, as well as the variables the entity declares itself. Inherited
 * fields are unknown. The imported namespaces are the packages and types of the on-demand imports.
 */
public class JavaTypeResolution implements ITypeResolution {

	/** The extractor of declared variables. */
	private final JavaTypeInfoExtractor extractor = new JavaTypeInfoExtractor();

	/** The packages and types imported on demand. */
	private final Set<String> importedNamespaces = new LinkedHashSet<>();

	/** Constructor for the root entity of a file (or a list of top-level entities' parent). */
	public JavaTypeResolution(ShallowEntity rootEntity) {
		for (ShallowEntity child : rootEntity.getChildren()) {
			if (child.getType() == EShallowEntityType.META && "import".equals(child.getSubtype())
					&& child.getName().endsWith(".*")) {
				// Strips the trailing ".*" of an on-demand import, e.g. "java.util.*" becomes
				// "java.util". Single-type imports are not recorded.
				importedNamespaces.add(child.getName().substring(0, child.getName().length() - 2));
			}
		}
	}

	@Override
	public ScopedTypeLookup getTypeLookup(ShallowEntity entity) {
		List<ShallowEntity> path = new ArrayList<>();
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			// Builds the path from the root down to the entity, so outer scopes are processed
			// before inner ones.
			path.addFirst(current);
		}
		Map<String, TypedVariable> variables = new HashMap<>();
		for (int i = 0; i < path.size(); i++) {
			ShallowEntity scope = path.get(i);
			if (scope.getType() == EShallowEntityType.TYPE) {
				for (ShallowEntity member : scope.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
					// Fields of every enclosing type are visible, including those declared after
					// the entity.
					addAll(variables, extractor.extract(member));
				}
			}
			// Adds what the scope declares itself (parameters, for, try and catch variables). At
			// the last index this is the entity's own declarations.
			addAll(variables, extractor.extract(scope));
			if (i + 1 < path.size()) {
				for (ShallowEntity sibling : scope.getChildren()) {
					// Stops at the child on the path, so only local variables declared before it
					// are visible.
					if (sibling == path.get(i + 1)) {
						break;
					}
					if (sibling.getType() == EShallowEntityType.STATEMENT
							&& "local variable".equals(sibling.getSubtype())) {
						addAll(variables, extractor.extract(sibling));
					}
				}
			}
		}
		return new ScopedTypeLookup(variables, importedNamespaces);
	}

	/** Adds the variables by name, replacing outer ones of the same name. */
	private static void addAll(Map<String, TypedVariable> variables, List<TypedVariable> declared) {
		for (TypedVariable variable : declared) {
			// A later, inner declaration replaces an outer one of the same name. This is how
			// shadowing follows from the root-first order.
			variables.put(variable.getVariableName(), variable);
		}
	}
}
