package eu.galriro.check.framework.typetracker.cpp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

/**
 * Type resolution for a C/C++ file. At an entity, the visible variables are the fields of the enclosing types, the
 * parameters of the enclosing functions and the variables declared before the entity in the enclosing scopes, as well
 * as those the entity declares itself. The imported namespaces are those of the "using namespace" directives before
 * the entity in the enclosing scopes.
 */
public class CppTypeResolution implements ITypeResolution {

	/** The extractor of declared variables. */
	private final CppTypeInfoExtractor extractor = new CppTypeInfoExtractor(null);

	@Override
	public ScopedTypeLookup getTypeLookup(ShallowEntity entity) {
		List<ShallowEntity> path = new ArrayList<>();
		// The path runs from the root to the entity, so outer scopes are read first.
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			path.addFirst(current);
		}
		// A later put replaces an earlier one, so inner and later declarations shadow outer ones
		// of the same name.
		Map<String, TypedVariable> variables = new HashMap<>();
		Set<String> importedNamespaces = new LinkedHashSet<>();
		for (int i = 0; i < path.size(); i++) {
			ShallowEntity scope = path.get(i);
			// Fields of enclosing types are visible wherever they are declared in the type.
			if (scope.getType() == EShallowEntityType.TYPE) {
				for (ShallowEntity member : scope.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
					addAll(variables, extractor.extract(member));
				}
			}
			// The scope's own declarations, such as a function's parameters or the variables the
			// entity itself declares.
			addAll(variables, extractor.extract(scope));
			// The entity's own children are not visible at the entity.
			if (i + 1 == path.size()) {
				continue;
			}
			for (ShallowEntity sibling : scope.getChildren()) {
				// Only siblings before the next path element count; declarations after it are not
				// yet visible.
				if (sibling == path.get(i + 1)) {
					break;
				}
				// A preceding function's parameters must not leak into the enclosing scope.
				if (sibling.getType() != EShallowEntityType.METHOD) {
					addAll(variables, extractor.extract(sibling));
				}
				List<IToken> tokens = sibling.ownStartTokens();
				// The directive needs a third token for the namespace, and the trailing semicolon
				// is removed from the name.
				if ("using".equals(sibling.getSubtype()) && tokens.size() > 2
						&& tokens.get(1).getText().equals("namespace")) {
					importedNamespaces.add(TokenStreamTextUtils.concatTokenTexts(tokens.subList(2, tokens.size()))
							.replace(";", ""));
				}
			}
		}
		return new ScopedTypeLookup(variables, importedNamespaces);
	}

	/** Adds the variables by name, replacing outer ones of the same name. */
	private static void addAll(Map<String, TypedVariable> variables, List<TypedVariable> declared) {
		for (TypedVariable variable : declared) {
			variables.put(variable.getVariableName(), variable);
		}
	}
}
