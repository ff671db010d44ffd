/*
 * Implements IMacroProvider with no macros at all: each lookup returns null or false for any name.
 */
package eu.galriro.check.framework.preprocessor.c;

/** A macro provider that defines no macro. */
public class EmptyMacroProvider implements IMacroProvider {

	@Override
	public RawMacroDefinition getDefinition(String name) {
		return null;
	}

	@Override
	public boolean isDefined(String name) {
		return false;
	}

	@Override
	public boolean isExplicitylUndefined(String name) {
		return false;
	}
}
