package eu.galriro.check.framework.typetracker;

import java.util.List;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A variable (field, local variable or parameter) with the type it is declared with. The type name is the declared
 * type as written in the code (e.g. "List&lt;String&gt;[]"); "var" stands for a type the compiler infers.
 */
public class TypedVariable {

	/** The name of the variable. */
	private final String variableName;

	/** The declared type as written. */
	private final String typeName;

	/** The modifier tokens of the declaration (e.g. "final" or ABAP's "importing"). */
	private final List<IToken> modifiers;

	/** The entity that declares the variable. */
	private final ShallowEntity declaringEntity;

	/** Constructor. */
	public TypedVariable(String variableName, String typeName, List<IToken> modifiers, ShallowEntity declaringEntity) {
		this.variableName = variableName;
		this.typeName = typeName;
		// Immutable copy; List.copyOf rejects null tokens.
		this.modifiers = List.copyOf(modifiers);
		this.declaringEntity = declaringEntity;
	}

	/** Returns the name of the variable. */
	public String getVariableName() {
		return variableName;
	}

	/** Returns the declared type without its generic type arguments, e.g. "Map.Entry[]" for "Map.Entry&lt;K, V&gt;[]". */
	public String getTypeNameWithoutGenericTypeParameter() {
		StringBuilder result = new StringBuilder();
		int nesting = 0;
		// The nesting depth makes nested arguments drop whole, so "Map<K, List<V>>" gives "Map".
		for (char character : typeName.toCharArray()) {
			if (character == '<') {
				nesting++;
			} else if (character == '>') {
				nesting--;
			} else if (nesting == 0) {
				result.append(character);
			}
		}
		// strip drops spaces left at the ends, so "List <String>" gives "List"; inner spaces stay.
		return result.toString().strip();
	}

	/** Returns the modifier tokens of the declaration. */
	public List<IToken> getModifiers() {
		return modifiers;
	}

	/** Returns whether the declaration has a modifier of the given token type. */
	public boolean hasModifier(ETokenType modifierType) {
		// Matches the token type, not its text.
		return modifiers.stream().anyMatch(modifier -> modifier.getType() == modifierType);
	}

	/** Returns the entity that declares the variable. */
	public ShallowEntity getDeclaringEntity() {
		return declaringEntity;
	}
}
