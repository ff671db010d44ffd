package eu.galriro.check.framework.preprocessor.c;

import com.google.common.collect.MoreCollectors;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NonNull;

/**
 * This enumeration is used to store known Apple Cocoa/Objective-C typically that are not hidden behind a #if or represented by #ifdef
 * or similar. This means that they are often specified with no definition, and the first name directly followed by another name
 * is actually a macro invocation with default arguments.
 */
enum AppleCocoaMacroNames {

	/**
	 * The definition text is appended directly to the name, so object-like entries begin with a
	 * space to keep name and body apart once parsed.
	 */
	NS_UNAVAILABLE("NS_UNAVAILABLE", " __attribute__((unavailable))"),

	UNAVAILABLE_ATTRIBUTE("UNAVAILABLE_ATTRIBUTE", " __attribute__((unavailable))"),

	NS_DESIGNATED_INITIALIZER("NS_DESIGNATED_INITIALIZER", " __attribute__((objc_designated_initializer))"),

	NS_REQUIRES_SUPER("NS_REQUIRES_SUPER", " __attribute__((objc_requires_super))"),

	NS_ROOT_CLASS("NS_ROOT_CLASS", " __attribute__((objc_root_class))"),

	DEPRECATED_ATTRIBUTE("DEPRECATED_ATTRIBUTE", " __attribute__((deprecated))"),

	NS_RETURNS_RETAINED("NS_RETURNS_RETAINED", " __attribute__((ns_returns_retained))"),

	NS_RETURNS_NOT_RETAINED("NS_RETURNS_NOT_RETAINED", " __attribute__((ns_returns_not_retained))"),

	NS_RETURNS_INNER_POINTER("NS_RETURNS_INNER_POINTER", " __attribute__((objc_returns_inner_pointer))"),

	CF_RETURNS_RETAINED("CF_RETURNS_RETAINED", " __attribute__((cf_returns_retained))"),

	CF_RETURNS_NOT_RETAINED("CF_RETURNS_NOT_RETAINED", " __attribute__((cf_returns_not_retained))"),

	NS_NOESCAPE("NS_NOESCAPE", " __attribute__((noescape))"),

	NS_REQUIRES_NIL_TERMINATION("NS_REQUIRES_NIL_TERMINATION", " __attribute__((sentinel(0,1)))"),

	FOUNDATION_EXTERN("FOUNDATION_EXTERN", " extern"),

	FOUNDATION_EXPORT("FOUNDATION_EXPORT", " extern"),

	NS_INLINE("NS_INLINE", " static __inline__ __attribute__((always_inline))"),

	CF_INLINE("CF_INLINE", " static __inline__ __attribute__((always_inline))"),

	/**
	 * An empty text makes the macro expand to nothing, so these markers vanish from the token
	 * stream.
	 */
	NS_ASSUME_NONNULL_BEGIN("NS_ASSUME_NONNULL_BEGIN", ""),

	NS_ASSUME_NONNULL_END("NS_ASSUME_NONNULL_END", ""),

	/**
	 * Function-like entries begin with "(" right after the name, which makes the parser read the
	 * parameter list; for example NS_AVAILABLE(10_5, 2_0) expands to an availability attribute
	 * with introduced=10_5.
	 */
	NS_AVAILABLE("NS_AVAILABLE",
			"(_mac, _ios) __attribute__((availability(macosx,introduced=_mac)))"),

	NS_AVAILABLE_MAC("NS_AVAILABLE_MAC",
			"(_mac) __attribute__((availability(macosx,introduced=_mac)))"),

	NS_AVAILABLE_IOS("NS_AVAILABLE_IOS",
			"(_ios) __attribute__((availability(ios,introduced=_ios)))"),

	NS_SWIFT_NAME("NS_SWIFT_NAME",
			"(_name) __attribute__((swift_name(_name)))"),

	CF_SWIFT_NAME("CF_SWIFT_NAME",
			"(_name) __attribute__((swift_name(_name)))"),

	NS_CLASS_AVAILABLE("NS_CLASS_AVAILABLE",
			"(_mac, _ios) __attribute__((visibility(\"default\"))) __attribute__((availability(macosx,introduced=_mac)))"),

	NS_ENUM_AVAILABLE_MAC("NS_ENUM_AVAILABLE_MAC",
			"(_mac) __attribute__((availability(macosx,introduced=_mac)))"),

	DEPRECATED_MSG_ATTRIBUTE("DEPRECATED_MSG_ATTRIBUTE",
			"(_msg) __attribute__((deprecated(_msg)))"),

	/**
	 * The expansion repeats the enum head around a semicolon, so the braces that follow the
	 * invocation attach to the second head.
	 */
	NS_ENUM("NS_ENUM", "(_type, _name) enum _name : _type _name ; enum _name : _type"),

	NS_OPTIONS("NS_OPTIONS", "(_type, _name) enum _name : _type _name ; enum _name : _type"),

	/**
	 * A variadic list with no body swallows every argument, so these annotations disappear
	 * whatever they contain.
	 */
	API_AVAILABLE("API_AVAILABLE", "(...)"),

	API_UNAVAILABLE("API_UNAVAILABLE", "(...)"),

	API_DEPRECATED("API_DEPRECATED", "(...)"),

	API_DEPRECATED_WITH_REPLACEMENT("API_DEPRECATED_WITH_REPLACEMENT", "(...)");

	/**
	 * Stores a map from macro names to instances of this
	 * enumeration.
	 */
	private static final Map<String, AppleCocoaMacroNames> NAMES;
	static {
		// onlyElement fails class initialization if two constants share a macro name, so each name
		// must stay unique.
		NAMES = Arrays.stream(AppleCocoaMacroNames.values())
				.collect(Collectors.groupingBy(e -> e.macroName, MoreCollectors.onlyElement()));
	}

	/** The name of the macro. */
	private final String macroName;

	/** The macro definition text, appended to the macro name when parsing the definition. */
	private final String macroDefinitionText;

	/**
	 * Stores macro definitions for a specific language. Lazily initialized.
	 *
	 * @see #getDefinition(ELanguage)
	 */
	private final ConcurrentHashMap<ELanguage, MacroDefinition> macroDefinitionByLanguage;

	/** Private constructor (internal factory). */
	private AppleCocoaMacroNames(String name, String content) {
		// Assigned before the null assertion, so a failing assertion reports the constant being
		// built.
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
	private MacroDefinition getDefinition(@NonNull ELanguage language) {
		// Check-then-put is not atomic; two threads may both parse, the later put wins, and both
		// results are equal definitions for the same language.
		if (macroDefinitionByLanguage.containsKey(language)) {
			return macroDefinitionByLanguage.get(language);
		}

		// The definition is parsed per language because parsing depends on it, so one constant can
		// hold several cached results.
		MacroDefinition definition = MacroDefinition.parseMacroDefinition(
				macroName + macroDefinitionText, CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, language);
		// Guards against a definition text that does not start with a space or "(", which would
		// fuse into the name and change it.
		CCSMAssert.isTrue(macroName.equals(definition.macroName), () -> "Name of compiler-defined macro "
				+ definition.macroName + " does not match expected name " + macroName);
		macroDefinitionByLanguage.put(language, definition);
		return definition;
	}

	/** Returns the {@link MacroDefinition} for this macro name if any. */
	public static Optional<MacroDefinition> getMacroForName(String macroName, ELanguage language) {
		// Lookup is exact and case-sensitive; unknown names give an empty Optional rather than an
		// error.
		AppleCocoaMacroNames macroNameElement = NAMES.get(macroName);
		if (macroNameElement == null) {
			return Optional.empty();
		}
		return Optional.of(macroNameElement.getDefinition(language));
	}

}
