package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.concurrent.ConcurrentHashMap;

import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * This enumeration is used to store known compiler-defined macros (primarily of the GCC compiler) that are not
 * contained in the language or system header files or cannot be deduced from there.
 */
enum CompilerDefinedMacroNames {

	/** Time */
	TIME("__TIME__", " \"12:00:00\""),

	/** Date */
	DATE("__DATE__", " \"Jan  1 2020\""),

	/** Hosted */
	STDC_HOSTED("__STDC_HOSTED__", " 1"),

	/** Stdc */
	STDC("__STDC__", " 1"),

	/** Stdc iso 10646 */
	STDC_ISO_10646("__STDC_ISO_10646__", " 201706L"),

	/** Pragma 1 */
	PRAGMA1("_Pragma", "(x) x"),

	/** Pragma 2 */
	PRAGMA2("__pragma", "(x) x"),

	/** File */
	FILE("__FILE__"),

	/** Line */
	LINE("__LINE__"),

	/** Include level */
	INCLUDE_LEVEL("__INCLUDE_LEVEL__"),

	/** Counter */
	COUNTER("__COUNTER__", " 0"),

	/** Size type */
	SIZE_TYPE("__SIZE_TYPE__", " long unsigned int"),

	/** Ptrdiff type */
	PTRDIFF_TYPE("__PTRDIFF_TYPE__", " long int"),

	/** Wchar type */
	WCHAR_TYPE("__WCHAR_TYPE__", " int"),

	/** Wint type */
	WINT_TYPE("__WINT_TYPE__", " unsigned int"),

	/** Intmax type */
	INTMAX_TYPE("__INTMAX_TYPE__", " long int"),

	/** Uintmax type */
	UINTMAX_TYPE("__UINTMAX_TYPE__", " long unsigned int"),

	/** Sig atomic type */
	SIG_ATOMIC_TYPE("__SIG_ATOMIC_TYPE__", " int"),

	/** Int 8 type */
	INT8_TYPE("__INT8_TYPE__", " signed char"),

	/** Int 16 type */
	INT16_TYPE("__INT16_TYPE__", " short int"),

	/** Int 32 type */
	INT32_TYPE("__INT32_TYPE__", " int"),

	/** Int 64 type */
	INT64_TYPE("__INT64_TYPE__", " long int"),

	/** Uint 8 type */
	UINT8_TYPE("__UINT8_TYPE__", " unsigned char"),

	/** Uint 16 type */
	UINT16_TYPE("__UINT16_TYPE__", " short unsigned int"),

	/** Uint 32 type */
	UINT32_TYPE("__UINT32_TYPE__", " unsigned int"),

	/** Uint 64 type */
	UINT64_TYPE("__UINT64_TYPE__", " long unsigned int"),

	/** Int least 8 type */
	INT_LEAST8_TYPE("__INT_LEAST8_TYPE__", " signed char"),

	/** Int least 16 type */
	INT_LEAST16_TYPE("__INT_LEAST16_TYPE__", " short int"),

	/** Int least 32 type */
	INT_LEAST32_TYPE("__INT_LEAST32_TYPE__", " int"),

	/** Int least 64 type */
	INT_LEAST64_TYPE("__INT_LEAST64_TYPE__", " long int"),

	/** Uint least 8 type */
	UINT_LEAST8_TYPE("__UINT_LEAST8_TYPE__", " unsigned char"),

	/** Uint least 16 type */
	UINT_LEAST16_TYPE("__UINT_LEAST16_TYPE__", " short unsigned int"),

	/** Uint least 32 type */
	UINT_LEAST32_TYPE("__UINT_LEAST32_TYPE__", " unsigned int"),

	/** Uint least 64 type */
	UINT_LEAST64_TYPE("__UINT_LEAST64_TYPE__", " long unsigned int"),

	/** Int fast 8 type */
	INT_FAST8_TYPE("__INT_FAST8_TYPE__", " signed char"),

	/** Int fast 16 type */
	INT_FAST16_TYPE("__INT_FAST16_TYPE__", " long int"),

	/** Int fast 32 type */
	INT_FAST32_TYPE("__INT_FAST32_TYPE__", " long int"),

	/** Int fast 64 type */
	INT_FAST64_TYPE("__INT_FAST64_TYPE__", " long int"),

	/** Uint fast 8 type */
	UINT_FAST8_TYPE("__UINT_FAST8_TYPE__", " unsigned char"),

	/** Uint fast 16 type */
	UINT_FAST16_TYPE("__UINT_FAST16_TYPE__", " long unsigned int"),

	/** Uint fast 32 type */
	UINT_FAST32_TYPE("__UINT_FAST32_TYPE__", " long unsigned int"),

	/** Uint fast 64 type */
	UINT_FAST64_TYPE("__UINT_FAST64_TYPE__", " long unsigned int"),

	/** Intptr */
	INTPTR_TYPE("__INTPTR_TYPE__", " long int"),

	/** Uintptr */
	UINTPTR_TYPE("__UINTPTR_TYPE__", " long unsigned int"),

	/** User label prefix */
	USER_LABEL_PREFIX("__USER_LABEL_PREFIX__", ""),

	// Special definitions that should be defined during pre-processing/analysis of the source code.

	/** Melnevo file */
	MELNEVO_FILE("__MELNEVO_FILE_MATCHES",
			"(regex) Melnevo will match the regex to the current path and evaluate this to 0 or 1."),

	/** Melnevo is c */
	MELNEVO_IS_C("__MELNEVO_IS_C__"),

	/** Melnevo is cpp */
	MELNEVO_IS_CPP("__MELNEVO_IS_CPP__"),

	/** Melnevo is objective c */
	MELNEVO_IS_OBJECTIVE_C("__MELNEVO_IS_OBJECTIVE_C__"),

	/** Melnevo is objective cpp */
	MELNEVO_IS_OBJECTIVE_CPP("__MELNEVO_IS_OBJECTIVE_CPP__"),

	/** Has include */
	HAS_INCLUDE("__has_include", "(file) this text is never used (evaluation is implemented in a special function)"),

	/** Has include next */
	HAS_INCLUDE_NEXT("__has_include_next",
			"(file) this text is never used (evaluation is implemented in a special function)"),

	// MSVC Macros
	FASTCALL("__fastcall", ""),
	/**
	 * Empty bodies make these calling-convention and export keywords expand to nothing, so
	 * declarations that use them parse as plain declarations.
	 */
	EXPORT("__export", ""),
	FORCE_INLINE("__forceinline", ""),
	C_DECL("_cdecl", ""),
	STDCALL1("_stdcall", ""),
	STDCALL2("__stdcall", ""),

	// Microsoft Windows defines
	WINAPI("WINAPI", ""),
	APIENTRY("APIENTRY", ""),
	CALLBACK("CALLBACK", ""),
	STD_METHOD_CALL("STDMETHODCALLTYPE", ""),

	// Qt
	Q_EXPORT("Q_EXPORT", ""),

	DML_C("DML_c", ""),
	DML_CALLBACK("DM_CALLBACK", ""),
	/**
	 * Names such as __1 to __7 are likewise defined to vanish during preprocessing.
	 */
	ONE("__1", ""),
	TWO("__2", ""),
	THREE("__3", ""),
	FOUR("__4", ""),
	FIVE("__5", ""),
	SIX("__6", ""),
	SEVEN("__7", ""),

	DM_ENTRY("DM_ENTRY", ""),
	DM_PASCAL("DML_pascal", ""),
	DM_DEFAULT("DML_default", ""),

	IGVPWORD_API("IGVPWORD_API", "");

	/** The name of the compiler-defined macro. */
	public final String macroName;

	/** The default macro definition text, appended to the macro name when parsing the definition. */
	private final String macroDefinitionText;

	/**
	 * Stores macro definitions for a specific language. Lazily initialized.
	 *
	 * @see #getDefinition(ELanguage)
	 */
	private final ConcurrentHashMap<ELanguage, MacroDefinition> macroDefinitionByLanguage;

	/**
	 * Private constructor (internal factory).
	 */
	private CompilerDefinedMacroNames(String name) {
		// Constants built with only a name have no cache, so getDefinition returns null for them;
		// their values must be produced elsewhere.
		macroName = name;
		macroDefinitionText = null;
		macroDefinitionByLanguage = null;
	}

	/** Private constructor (internal factory). */
	private CompilerDefinedMacroNames(String name, String content) {
		macroName = name;
		macroDefinitionText = content;
		macroDefinitionByLanguage = new ConcurrentHashMap<>();
		CCSMAssert.isNotNull(macroDefinitionText, "Macro definition text must not be null.");
	}

	/**
	 * Returns the macro definition.
	 *
	 * @param language
	 *            the language for which the macro definition should be
	 *            retrieved. This method ensures that the definition is in the
	 *            same language as the file we analyze.
	 */
	public MacroDefinition getDefinition(ELanguage language) {
		// Null here marks a name-only constant such as __FILE__ or __LINE__, whose value cannot be
		// fixed in advance.
		if (macroDefinitionByLanguage == null) {
			return null;
		}

		// Not atomic with the later put; concurrent first calls may parse twice, which is harmless
		// as both produce the same definition.
		if (macroDefinitionByLanguage.containsKey(language)) {
			return macroDefinitionByLanguage.get(language);
		}

		// The text is appended to the name, so " 1" yields "__STDC__ 1" and "(x) x" yields the
		// function-like "_Pragma(x) x".
		MacroDefinition definition = MacroDefinition.parseMacroDefinition(
				macroName + macroDefinitionText, CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, language);
		CCSMAssert.isTrue(macroName.equals(definition.macroName), () -> "Name of compiler-defined macro "
				+ definition.macroName + " does not match expected name " + macroName);
		// An empty text must give an empty replacement list and a non-empty text a non-empty one;
		// for example "" for WINAPI yields no tokens, while " 0" for __COUNTER__ yields one.
		CCSMAssert.isTrue(definition.replacementList.isEmpty() == macroDefinitionText.isEmpty(), () -> 
				"Replacement list of compiler-defined macro " + definition.macroName + " must be empty.");
		// Caching is per language, so a definition parsed for C is never reused for C++.
		macroDefinitionByLanguage.put(language, definition);
		return definition;
	}

}
