package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.abap.FunctionCallInfo;

/** Language features of ABAP. Names are compared case-insensitively, in their {@link #normalizeVariable} form. */
public class AbapLanguageFeatureParser extends LanguageFeatureParser {

	/** The root classes of the exception hierarchy, which are too general to be caught. */
	private static final Set<String> GENERIC_EXCEPTION_CLASSES = Set.of("cx_root", "cx_static_check",
			"cx_dynamic_check", "cx_no_check");

	/** The keywords that open a parameter section of a method declaration. */
	private static final Set<ETokenType> PARAMETER_SECTIONS = Set.of(ETokenType.IMPORTING, ETokenType.EXPORTING,
			ETokenType.CHANGING, ETokenType.RETURNING);

	/** The words that end the parameter sections of a method declaration. */
	private static final Set<String> SECTION_END_WORDS = Set.of("raising", "exceptions", "abstract", "final",
			"redefinition");

	/**
	 * Returns the normalized form of a variable or parameter name: lower case, without the '!' that escapes a name
	 * that is also a keyword.
	 */
	public String normalizeVariable(String name) {
		// Only a leading '!' is removed. Locale.ROOT keeps the lower-casing independent of the
		// default locale.
		return name.replaceFirst("^!", "").toLowerCase(Locale.ROOT);
	}

	/** Returns whether the exception class (case-insensitive) is a root class of the exception hierarchy. */
	public boolean isGenericExceptionClass(String className) {
		return GENERIC_EXCEPTION_CLASSES.contains(className.toLowerCase(Locale.ROOT));
	}

	/**
	 * Returns the "class definition" entity among the given entities (searched recursively) that declares the class
	 * of the given "class implementation" entity, or null if there is none.
	 */
	public ShallowEntity getClassDeclaration(List<ShallowEntity> rootEntities, ShallowEntity classImplementation) {
		String className = classImplementation.getName();
		// ABAP names are case-insensitive, so "LCL_A" implementation matches "lcl_a" definition.
		// Unnamed definitions are skipped.
		return ShallowEntityTraversalUtils.selectEntities(rootEntities,
				entity -> entity.getType() == EShallowEntityType.TYPE && "class definition".equals(entity.getSubtype())
						&& entity.getName() != null && entity.getName().equalsIgnoreCase(className))
				.stream().findFirst().orElse(null);
	}

	/**
	 * Returns the parameters of the (first) method declared by the given METHODS or CLASS-METHODS tokens, e.g.
	 * "METHODS m IMPORTING a TYPE i b TYPE i OPTIONAL RETURNING VALUE(r) TYPE i.", with their normalized names. The
	 * modifiers of a parameter are the keyword of its section (IMPORTING, EXPORTING, CHANGING or RETURNING), VALUE
	 * for a parameter passed by value, and its OPTIONAL or DEFAULT.
	 */
	public List<TypedVariable> getTypeInfoForMethodParameters(ShallowEntity entity, List<IToken> tokens) {
		List<TypedVariable> parameters = new ArrayList<>();
		IToken section = null;
		// For a chained "METHODS: a ..., b ...", only the first method up to the first comma or
		// dot is parsed.
		int end = endOfFirstChainPart(tokens);
		int i = 0;
		while (i < end) {
			IToken token = tokens.get(i);
			// Tokens before the first section keyword, such as the method name, are skipped
			// because section stays null.
			if (PARAMETER_SECTIONS.contains(token.getType())) {
				section = token;
				i++;
			} else if (isSectionEnd(token)) {
				section = null;
				i++;
			} else if (section != null && isParameterStart(tokens, i, end)) {
				// parseParameter returns at least start + 2, so the loop always advances.
				i = parseParameter(entity, tokens, i, end, section, parameters);
			} else {
				i++;
			}
		}
		return parameters;
	}

	/** Returns the index of the first comma or dot that ends the first part of a chained statement. */
	private static int endOfFirstChainPart(List<IToken> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.COMMA || tokens.get(i).getType() == ETokenType.DOT) {
				return i;
			}
		}
		return tokens.size();
	}

	/** Returns whether a parameter ("name TYPE", "VALUE( name ) TYPE" or "REFERENCE( name ) TYPE") starts at i. */
	private static boolean isParameterStart(List<IToken> tokens, int i, int end) {
		if (isTypingAt(tokens, i + 1, end)) {
			// Keywords are accepted as names because a parameter may be named like a keyword.
			return isName(tokens.get(i));
		}
		// Matches "VALUE ( name ) TYPE": "(" at i + 1, the name at i + 2, ")" at i + 3 and TYPE or
		// LIKE at i + 4.
		return isPassingKind(tokens.get(i)) && i + 4 < end && tokens.get(i + 1).getType() == ETokenType.LPAREN
				&& tokens.get(i + 3).getType() == ETokenType.RPAREN && isTypingAt(tokens, i + 4, end);
	}

	/**
	 * Parses the parameter starting at the given index, adds it to the parameters and returns the index after it.
	 */
	private int parseParameter(ShallowEntity entity, List<IToken> tokens, int start, int end, IToken section,
			List<TypedVariable> parameters) {
		List<IToken> modifiers = new ArrayList<>(List.of(section));
		IToken name = tokens.get(start);
		int typeStart = start + 2;
		if (!isTypingAt(tokens, start + 1, end)) {
			// In the parenthesized form the name is inside the parentheses and the type follows
			// the TYPE at start + 4.
			name = tokens.get(start + 2);
			typeStart = start + 5;
			// VALUE becomes a modifier; REFERENCE does not.
			if (tokens.get(start).getType() == ETokenType.VALUE) {
				modifiers.add(tokens.get(start));
			}
		}
		StringBuilder type = new StringBuilder();
		int i = typeStart;
		// The type runs until the next parameter, the next section keyword or a section end word.
		while (i < end && !isParameterStart(tokens, i, end) && !PARAMETER_SECTIONS.contains(tokens.get(i).getType())
				&& !isSectionEnd(tokens.get(i))) {
			IToken token = tokens.get(i);
			// A DEFAULT after "WITH" belongs to the type, as in "STANDARD TABLE WITH DEFAULT KEY".
			// i - 1 is valid because i is at least start + 2.
			if (token.getType() == ETokenType.OPTIONAL || (token.getType() == ETokenType.DEFAULT
					&& !"with".equalsIgnoreCase(tokens.get(i - 1).getText()))) {
				modifiers.add(token);
			} else if (modifiers.getLast().getType() != ETokenType.DEFAULT) {
				// Joins the words with single spaces, e.g. "a TYPE STANDARD TABLE OF i" gives the
				// type "STANDARD TABLE OF i".
				type.append(type.isEmpty() ? "" : " ").append(token.getText());
			}
			i++;
		}
		parameters.add(new TypedVariable(normalizeVariable(name.getText()), type.toString(), modifiers, entity));
		return i;
	}

	/** Returns whether the token ends the parameter sections (RAISING, EXCEPTIONS, ...). */
	private static boolean isSectionEnd(IToken token) {
		return SECTION_END_WORDS.contains(token.getText().toLowerCase(Locale.ROOT));
	}

	/** Returns whether the token at the index is TYPE or LIKE. */
	private static boolean isTypingAt(List<IToken> tokens, int index, int end) {
		return index < end
				&& (tokens.get(index).getType() == ETokenType.TYPE || tokens.get(index).getType() == ETokenType.LIKE);
	}

	/** Returns whether the token is VALUE or REFERENCE. */
	private static boolean isPassingKind(IToken token) {
		return token.getType() == ETokenType.VALUE || "reference".equalsIgnoreCase(token.getText());
	}

	/** Returns whether the token is a word that can name a parameter. */
	private static boolean isName(IToken token) {
		ETokenClass tokenClass = token.getType().getTokenClass();
		return tokenClass == ETokenClass.IDENTIFIER || tokenClass == ETokenClass.KEYWORD;
	}

	/**
	 * Returns the function module call of the given statement ("CALL FUNCTION name ..."), or an empty optional if it
	 * is no such call. The name of a function given as literal is unquoted and upper-case.
	 */
	public Optional<FunctionCallInfo> getFunctionCallInfo(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (tokens.size() < 3 || !"call".equalsIgnoreCase(tokens.get(0).getText())
				|| !"function".equalsIgnoreCase(tokens.get(1).getText())) {
			return Optional.empty();
		}
		String functionName = CheckUtils.getUnquotedTextForCharacterLiteral(tokens.get(2));
		// A literal such as 'z_foo' yields "Z_FOO". Otherwise the token text, e.g. a variable
		// holding the name, is kept as written.
		functionName = functionName == null ? tokens.get(2).getText() : functionName.toUpperCase(Locale.ROOT);
		Map<String, IToken> exporting = new HashMap<>();
		Map<String, IToken> exceptions = new HashMap<>();
		Map<String, IToken> section = null;
		for (int i = 3; i < tokens.size(); i++) {
			String word = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			if (tokens.get(i).getType() == ETokenType.EXPORTING) {
				section = exporting;
			} else if (word.equals("exceptions")) {
				section = exceptions;
			} else if (Set.of("importing", "changing", "tables", "destination").contains(word)) {
				section = null;
			} else if (section != null && i + 2 < tokens.size()
					&& tokens.get(i + 1).getType() == ETokenType.EQ) {
				section.put(normalizeVariable(word), tokens.get(i + 2));
				i += 2;
			}
		}
		return Optional.of(new FunctionCallInfo(functionName, exporting, exceptions));
	}
}
