package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * Provides access to parsed macro definitions on request. Definitions given as text are only parsed when they are
 * first requested.
 */
public class ParsedMacroProvider {

	/**
	 * The inner provider that is used to look up not-itself-defined macros
	 */
	private final IMacroProvider innerProvider;

	/** The already parsed macros */
	private final Map<String, MacroDefinition> parsedMacros = new HashMap<>();
	/** The macros, of which only the raw definition text is present */
	private final Map<String, UnparsedMacroDefinition> unparsedMacros = new HashMap<>();
	/** The names of macros that are explicitly undefined */
	private final Set<String> undefinedMacros = new HashSet<>();

	/** Constructor with an {@link IMacroProvider} that is used to look up not-itself-defined macros */
	public ParsedMacroProvider(IMacroProvider innerProvider) {
		CCSMAssert.isNotNull(innerProvider);
		this.innerProvider = innerProvider;
	}

	/** Default constructor without any macros */
	public ParsedMacroProvider() {
		this.innerProvider = new EmptyMacroProvider();
	}

	/** Constructor with a list of macro definitions that are already parsed */
	public ParsedMacroProvider(List<MacroDefinition> initialMacros) {
		this.innerProvider = new EmptyMacroProvider();
		for (MacroDefinition definition : initialMacros) {
			this.parsedMacros.put(definition.macroName, definition);
		}
	}

	/**
	 * Returns true, if a macro with the given name is defined
	 *
	 * @param name
	 *            the name of the macro (without '#define')
	 */
	public boolean isDefined(String name) {
		// An explicit undefine hides the name even when the inner provider defines it.
		if (undefinedMacros.contains(name))
			return false;
		return parsedMacros.containsKey(name) || unparsedMacros.containsKey(name) || innerProvider.isDefined(name);
	}

	/** @return true if the macro is explicitly undefined */
	public boolean isExplicitlyUndefined(String name) {
		return undefinedMacros.contains(name) || innerProvider.isExplicitylUndefined(name);
	}

	/**
	 * Returns the parsed definition of a macro with the given name. If the macro is not defined, null is returned.
	 *
	 * @param name
	 *            the name of the macro (without '#define')
	 */
	public MacroDefinition getDefinition(String name) {
		MacroDefinition definition = parsedMacros.get(name);
		if (definition != null)
			return definition;
		// An unparsed definition is parsed only once, on first request; after that only the parsed
		// cache is used.
		UnparsedMacroDefinition unparsed = unparsedMacros.remove(name);
		if (unparsed != null) {
			definition = MacroDefinition.parseMacroDefinition(unparsed.definitionText, unparsed.location,
					unparsed.language, unparsed.isImmutable);
			parsedMacros.put(definition.macroName, definition);
			return definition;
		}
		if (undefinedMacros.contains(name))
			return null;
		// Macros from the inner provider are parsed as mutable and cached locally, so later
		// lookups no longer reach the inner provider.
		IMacroProvider.RawMacroDefinition macro = innerProvider.getDefinition(name);
		if (macro != null) {
			String macroText = macro.macroText();
			TextRegionLocation definitionLocation = macro.location();
			definition = MacroDefinition.parseMacroDefinition(macroText, definitionLocation, macro.language());
			parsedMacros.put(definition.macroName, definition);
			return definition;
		}

		return null;
	}

	/**
	 * Defines the unparsed macro with the given name.
	 *
	 * @param definitionText
	 *            the text of the macro defined in a #define directive, e.g. "MySpecialMacro(first, second) quuux(a, b)"
	 */
	public void define(String definitionText, TextRegionLocation location, ELanguage language, boolean isImmutable) {
		// The name is read without parsing. Text whose name cannot be extracted, such as text
		// starting with an unterminated comment, is ignored.
		String macroName = extractMacroName(definitionText);
		if (macroName.isEmpty()) {
			return;
		}
		// Only local definitions can be immutable; a macro from the inner provider can always be
		// redefined.
		if (existsImmutableMacro(macroName)) {
			return;
		}
		// The parsed entry must be dropped, because getDefinition checks parsedMacros first and
		// would otherwise keep returning the old definition.
		unparsedMacros.put(macroName, new UnparsedMacroDefinition(definitionText, location, language, isImmutable));
		parsedMacros.remove(macroName);
		undefinedMacros.remove(macroName);
	}

	/** {@link #define(String, TextRegionLocation, ELanguage, boolean)}, isImmutable=false */
	public void define(String macroText, TextRegionLocation location, ELanguage language) {
		this.define(macroText, location, language, false);
	}

	/**
	 * Defines the parsed macro with the given name.
	 *
	 * @param definition
	 *            the definition of the macro (without '#define')
	 */
	public void define(MacroDefinition definition) {
		// Unlike the text overload, this replaces a macro even if it is immutable.
		parsedMacros.put(definition.macroName, definition);
		unparsedMacros.remove(definition.macroName);
		undefinedMacros.remove(definition.macroName);
	}

	/**
	 * Undefines the macro with the given name, unless it is immutable.
	 *
	 * @param name
	 *            the name of the macro (without '#define')
	 */
	public void undefine(String name) {
		if (existsImmutableMacro(name)) {
			return;
		}
		// The name is recorded even if it was never defined, so it also hides definitions of the
		// inner provider.
		undefinedMacros.add(name);
		parsedMacros.remove(name);
		unparsedMacros.remove(name);
	}

	private boolean existsImmutableMacro(String macroName) {
		MacroDefinition parsed = parsedMacros.get(macroName);
		if (parsed != null) {
			return parsed.isImmutable;
		}
		UnparsedMacroDefinition unparsed = unparsedMacros.get(macroName);
		if (unparsed != null) {
			return unparsed.isImmutable;
		}
		// The inner provider is not checked
		return false;
	}

	/**
	 * Returns all defined macros.
	 *
	 * CAUTION: All returned macros will be parsed.
	 */
	public List<MacroDefinition> getAllDefines() {
		// Make sure all unparsed macros are parsed.
		for (Map.Entry<String, UnparsedMacroDefinition> entry : unparsedMacros.entrySet()) {
			UnparsedMacroDefinition unparsed = entry.getValue();
			// Parsing everything allows the unparsed map to be cleared. Macros of the inner
			// provider are included only if getDefinition has already fetched them.
			MacroDefinition definition = MacroDefinition.parseMacroDefinition(unparsed.definitionText, unparsed.location,
					unparsed.language, unparsed.isImmutable);
			parsedMacros.put(definition.macroName, definition);
		}
		unparsedMacros.clear();
		return new ArrayList<>(parsedMacros.values());
	}

	public int getDefinedMacroCount() {
		// Counts only local macros, including inner-provider macros already cached by
		// getDefinition.
		return parsedMacros.size() + unparsedMacros.size();
	}

	private static String extractMacroName(String definitionText) {
		int start = 0;
		while (start < definitionText.length()) {
			if (definitionText.startsWith("\\\n", start)) {
				start += 2;
			} else if (Character.isWhitespace(definitionText.charAt(start))) {
				start++;
			} else if (definitionText.startsWith("/*", start)) {
				int commentEnd = definitionText.indexOf("*/", start + 2);
				if (commentEnd == -1) {
					return "";
				}
				start = commentEnd + 2;
			} else {
				break;
			}
		}

		// Java identifier rules apply here, so a leading digit gives the empty name.
		if (start >= definitionText.length() || !Character.isJavaIdentifierStart(definitionText.charAt(start))) {
			return "";
		}
		int end = start + 1;
		while (end < definitionText.length() && Character.isJavaIdentifierPart(definitionText.charAt(end)))
			end++;
		return definitionText.substring(start, end);
	}

	private record UnparsedMacroDefinition(String definitionText, TextRegionLocation location,
										   ELanguage language, boolean isImmutable) {
	}
}
